// Small working replacement for aFileChooser's FileUtils, which no registry here serves.
package com.ipaulpro.afilechooser.utils;

import android.net.Uri;

import java.io.File;

public class FileUtils {

    /**
     * The File behind a file: URI, or behind a content URI whose path is a local file; else null.
     */
    public static File getFile(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return null;
        }
        File file = new File(uri.getPath());
        return "file".equals(uri.getScheme()) || file.isFile() ? file : null;
    }
}
