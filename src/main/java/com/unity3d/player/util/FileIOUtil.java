/*
 * Provides static helpers that write and read a whole file through stream fields shared by the
 * class. Each call opens a fresh stream and closes it in finally.
 */
package com.unity3d.player.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileIOUtil {
    private static String TAG = FileIOUtil.class.getSimpleName();
    private static FileOutputStream fos;
    private static FileInputStream fis;

    public static void writeData(File file, int len) throws IOException {
        try {
            fos = new FileOutputStream(file);
            byte[] buff = new byte[1024];
            // Opening the stream already creates or truncates the file, so a len of -1 leaves it
            // empty. A len above 1024 throws inside the try and is only logged.
            if (len != -1) {
                fos.write(buff, 0, len);
            }
        } catch (Exception e) {
            Log.i(TAG, "Write: err,msg=" + e.getMessage());
        } finally {
            if (fos != null) fos.close();
        }


    }

    public static byte[] readData(File file) {
        byte[] bytes;
        try {
            fis = new FileInputStream(file);
            // The array is sized from file.length() cast to int and receives a single read call.
            // Any failure returns null.
            bytes = new byte[(int) file.length()];
            fis.read(bytes);

        } catch (Exception e) {
            Log.i(TAG, "readData: err,msg=" + e.getMessage());
            return null;
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                Log.i(TAG, "readData: err,msg=" + e.getMessage());

            }
        }
        return bytes;
    }
}
