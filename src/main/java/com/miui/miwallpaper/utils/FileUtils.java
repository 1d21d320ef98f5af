/*
 * Static helpers for files and streams: checking that a content Uri opens, MD5-hashing files to
 * compare their contents, adding a trailing separator to directory names, reading a text file into
 * one string and closing streams quietly. I/O failures are logged and turned into false or null,
 * except in readFileAsString, which passes IOException on to the caller.
 */
package com.miui.miwallpaper.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

import miuix.util.Log;

public class FileUtils {

    public static final String TAG = "FileUtils";

    public static boolean isUriFileExists(Context context, Uri uri) {
        // Opening the stream does blocking I/O, so a call on the main looper throws
        // IllegalStateException before anything is opened.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("function cannot run no UI thread!");
        }
        if (uri == null) return false;
        InputStream inputStream = null;
        try {
            // The Uri counts as existing when this open throws nothing; the stream is only closed,
            // never read.
            inputStream = context.getContentResolver().openInputStream(uri);
            return true;
        } catch (Exception e) {
            Log.getLogcatLogger().error(TAG, "isUriFileExists", e);
        } finally {
            closeStream(inputStream);
        }
        return false;
    }

    public static String getFileHash(String path) {
        InputStream inStream;
        try {
            inStream = new FileInputStream(path);
            // Try-with-resources on the existing variable closes the stream on every path,
            // including when the digest fails.
            try (inStream) {
                byte[] buffer = new byte[1024];
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                int numRead;
                // read returns -1 at end of file, which ends the loop.
                while ((numRead = inStream.read(buffer)) > 0) {
                    md5.update(buffer, 0, numRead);
                }
                byte[] digest = md5.digest();
                // A 16-byte MD5 digest becomes 32 lowercase hex characters.
                return toHexString(digest);
            }
        } catch (Exception e) {
            Log.getLogcatLogger().error(TAG, "Get Hash fail : ", e);
            // Any failure, such as a missing file, gives null instead of an exception.
            return null;
        }
    }

    /**
     * True when both files can be read and have the same content (same MD5).
     */
    public static boolean isSameFile(String path1, String path2) {
        String hash = getFileHash(path1);
        // Two unreadable files are never the same, because a null first hash returns false before
        // the second file is hashed.
        return hash != null && hash.equals(getFileHash(path2));
    }

    public static String normalizeDirectoryName(String name) {
        // An empty name throws StringIndexOutOfBoundsException here; with "/" as separator, "a/b"
        // becomes "a/b/".
        char end = name.charAt(name.length() - 1);
        if (end != File.separatorChar) {
            name += File.separator;
        }

        return name;
    }

    public static String readFileAsString(File file) throws IOException {
        final StringBuilder builder = new StringBuilder();

        BufferedReader br = null;
        try {
            // No charset is given, so the platform default decodes the bytes.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 1024);
            String s = br.readLine();
            while (s != null) {
                // readLine drops line terminators, so "a\nb\n" comes back as "ab".
                builder.append(s);
                s = br.readLine();
            }
        } finally {
            if (br != null) {
                br.close(); // Also closes any underlying stream.
            }
        }

        return builder.toString();
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // A failed close is logged and swallowed, so the caller's finally block keeps
                // running.
                Log.getLogcatLogger().error(TAG, "closeStream fail", e);
            }
        }
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder buf = new StringBuilder();

        for (byte b : bytes) {
            // Masking to 0-255 with two-digit padding turns byte 0x0A into "0a" and 0xFF into
            // "ff".
            buf.append(String.format("%02x", b & 0xFF));
        }
        return buf.toString();
    }
}
