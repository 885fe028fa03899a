package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.unity3d.player.util.FileIOUtil;
import com.unity3d.player.util.UNZip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipAndFileIOTest {

    @Test
    public void assetZipIsExtractedInsideTargetDir() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File target = new File(activity.getFilesDir(), "games");
        UNZip.runUnzip("game.zip", target.getPath());
        assertEquals("level 1\n", Files.readString(new File(target, "xunbaotanmi/levels/level1.txt").toPath()));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("kept.txt"));
            out.write(2);
        }
        UNZip.unzip(new ByteArrayInputStream(zip.toByteArray()), target.getPath());
        assertFalse(new File(activity.getFilesDir(), "escaped.txt").exists());
        assertArrayEquals(new byte[]{2}, FileIOUtil.readData(new File(target, "kept.txt")));
    }

    @Test(timeout = 10000)
    public void writeDataWritesOnceAndReturns() throws Exception {
        File file = File.createTempFile("data", ".bin");
        FileIOUtil.writeData(file, 3);
        assertArrayEquals(new byte[3], FileIOUtil.readData(file));
    }
}
