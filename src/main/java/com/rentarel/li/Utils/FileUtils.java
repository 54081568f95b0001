package com.rentarel.li.Utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class FileUtils {
    /**
     * The type of the extension of the last path segment, or the wildcard type when it is
     * unknown, so the result is never null.
     */
    public static String getMimeType(Uri uri) {
        String name = uri.getLastPathSegment();
        String type = null;
        if (name != null && name.contains(".")) {
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type == null ? "*/*" : type;
    }

    /**
     * Copies src over dest, creating dest's folder; a file copied onto itself stays as it is.
     * Returns false when the copy failed.
     */
    public static boolean CopyFile(File src, File dest) {
        try (InputStream in = new FileInputStream(src)) {
            if (!src.getCanonicalFile().equals(dest.getCanonicalFile())) {
                copy(in, dest);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads a content or file URI through the ContentResolver into dest.
     */
    public static void downloadFromUri(Context context, Uri uri, File dest) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            copy(in, dest);
        }
    }

    private static void copy(InputStream in, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
