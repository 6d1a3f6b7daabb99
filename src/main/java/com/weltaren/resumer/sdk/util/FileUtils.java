package com.weltaren.resumer.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers.
 */
public final class FileUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private FileUtils() {
    }

    /**
     * Returns the lowercase hex MD5 of the file's bytes, or null when the file can't be read.
     */
    public static String md5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buff = new byte[0x10000];
            int read;
            while ((read = in.read(buff)) != -1) {
                digest.update(buff, 0, read);
            }
            byte[] hash = digest.digest();
            char[] hex = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                hex[i * 2] = HEX[(hash[i] >> 4) & 0xf];
                hex[i * 2 + 1] = HEX[hash[i] & 0xf];
            }
            return new String(hex);
        } catch (IOException ex) {
            return null;
        } catch (NoSuchAlgorithmException ex) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
