package com.zalvevik.gba;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes small files shaped like GBA ROMs (a title at 0xA0 and a game code at 0xAC); tests
 * never use a real game.
 */
final class TestRoms {

    /**
     * Fills every byte from the index and the name's length, so names of different lengths give
     * different contents outside the header.
     */
    static File make(File dir, String name, String code) throws IOException {
        byte[] rom = new byte[0x400];
        for (int i = 0; i < rom.length; i++) {
            rom[i] = (byte) (i * 7 + name.length());
        }
        System.arraycopy(name.toUpperCase().getBytes(), 0, rom, 0xA0, Math.min(12, name.length()));
        // The code needs at least four bytes, or arraycopy throws; the title is cut to 12 bytes.
        System.arraycopy(code.getBytes(), 0, rom, 0xAC, 4);
        dir.mkdirs();
        File file = new File(dir, name + ".gba");
        write(file, rom);
        return file;
    }

    static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
