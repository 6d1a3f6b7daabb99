package com.zalvevik.gba.settings;

import android.net.Uri;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Matches the layout files of one profile, named as CachedOverlayLayout.cacheFile names them:
 * the encoded profile name, "-WxH", an optional "-kbopen" and ".xml". E.g. for "main" it takes
 * "main-800x480.xml" and "main-800x480-kbopen.xml", but not "main-2-800x480.xml" of profile
 * "main-2".
 */
class ProfileFileFilter implements FileFilter {

    /**
     * Digits on both sides of "x", so "main-2-800x480.xml" leaves "2-800x480.xml" after "main-"
     * and fails.
     */
    private static final Pattern SIZE_SUFFIX = Pattern.compile("\\d+x\\d+(-kbopen)?\\.xml");

    private final String prefix;

    ProfileFileFilter(String profile) {
        // Encoded like the file names; the "-" stops "main" from matching "mainx-…".
        prefix = Uri.encode(profile) + "-";
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        // matches needs the whole rest of the name to fit, not just a part.
        return name.startsWith(prefix)
                && SIZE_SUFFIX.matcher(name.substring(prefix.length())).matches();
    }
}
