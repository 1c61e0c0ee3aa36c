package org.cytaren.carservice.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Flat ZIP archives for backups: files are stored by their own name, without folders.
 */
public class ZipUtils {

    private static final int BUFFER_SIZE = 8192;

    private ZipUtils() {
    }

    /**
     * Writes every file in paths into a new archive at zipPath, replacing any file already there.
     */
    public static void zip(String[] paths, String zipPath) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (String path : paths) {
                File file = new File(path);
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                try {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    copy(in, out, buffer);
                    out.closeEntry();
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Extracts every entry into dirPath.
     */
    public static void unzip(String zipPath, String dirPath) throws IOException {
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dirPath, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    copy(in, out, buffer);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
