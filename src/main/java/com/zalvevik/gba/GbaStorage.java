package com.zalvevik.gba;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage. Each getter creates its folder when it is missing.
 */
public final class GbaStorage {

    /**
     * Static helpers only; no instances.
     */
    private GbaStorage() {
    }

    /**
     * Gives <external storage>/gba/<name>. The result of mkdirs is ignored, so callers get the
     * path even when creating it failed.
     */
    private static File folder(String name) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), "gba"), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Save states and their thumbnails; battery saves are also looked for here.
     */
    public static File getSaveDir() {
        return folder("saves");
    }

    public static File cheatDirectory() {
        return folder("cheats");
    }

    /**
     * Layout profiles (layouts.xml) and the layout files of each profile and screen size.
     */
    public static File getLayoutsDir() {
        return folder("layouts");
    }

    public static File getBackupDir() {
        return folder("backup");
    }
}
