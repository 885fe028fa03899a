/*
 * Tests zip extraction and FileIOUtil's byte reads and writes. A zip from the app's assets unpacks
 * under the target folder. An entry whose name climbs out with .. is dropped while the entry after
 * it is still written. A missing file reads as null, writing into an absent folder creates
 * nothing, and writeData with 3 then a read returns three zero bytes.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.unity3d.player.util.FileIOUtil;
import com.unity3d.player.util.UNZip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// FileIOUtil keeps its streams in statics that outlive a test method; the name order runs the
// absent-file test before any other FileIOUtil call in this process.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnzipAndFileIOTest {

    @Test
    public void absentFileReadsNullAndWriteIntoAbsentFolderReturns() throws Exception {
        // A fresh temp folder makes sure both paths below are absent.
        File dir = Files.createTempDirectory("io").toFile();
        assertNull(FileIOUtil.readData(new File(dir, "no_such_save.bin")));
        // The parent no_dir does not exist, and the call must return without creating it.
        FileIOUtil.writeData(new File(dir, "no_dir/x.bin"), 5);
        assertFalse(new File(dir, "no_dir").exists());
    }

    @Test
    public void assetZipIsExtractedInsideTargetDir() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File target = new File(activity.getFilesDir(), "games");
        // runUnzip takes an asset name and a destination path.
        UNZip.runUnzip("game.zip", target.getPath());
        assertEquals("level 1\n", Files.readString(new File(target, "xunbaotanmi/levels/level1.txt").toPath()));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // This name would land one level above target, in the files folder, which the assert
            // after unzip checks stays empty.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("kept.txt"));
            out.write(2);
        }
        // unzip takes any input stream, so the archive built above is fed from memory.
        UNZip.unzip(new ByteArrayInputStream(zip.toByteArray()), target.getPath());
        assertFalse(new File(activity.getFilesDir(), "escaped.txt").exists());
        // The entry after the bad one still comes through, so the bad entry is skipped rather than
        // ending the extraction.
        assertArrayEquals(new byte[]{2}, FileIOUtil.readData(new File(target, "kept.txt")));
    }

    /**
     * The timeout turns a hang in writeData or readData into a failure instead of a stuck run.
     */
    @Test(timeout = 10000)
    public void writeDataWritesOnceAndReturns() throws Exception {
        File file = File.createTempFile("data", ".bin");
        FileIOUtil.writeData(file, 3);
        assertArrayEquals(new byte[3], FileIOUtil.readData(file));
    }
}
