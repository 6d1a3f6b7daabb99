/*
 * Reads on-screen control rectangles from per-size XML files in the shared layouts directory, and
 * uses another OverlayLayout when no usable file exists. getLayout always delegates straight to
 * the fallback. getLayoutWithCache tries a keyboard-open file, then the plain file for the same
 * size, then the fallback. The returned maps key control type strings such as video to Rect
 * bounds.
 */
package com.zalvevik.gba.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Xml;

import com.zalvevik.gba.GbaStorage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

public class CachedOverlayLayout implements OverlayLayout {

    private final String baseName;
    private final OverlayLayout fallback;

    public CachedOverlayLayout(String baseName, OverlayLayout fallback) {
        this.baseName = baseName;
        this.fallback = fallback;
    }

    public CachedOverlayLayout(String baseName, Context context) {
        this(baseName, new DefaultOverlayLayout(context));
    }

    @Override
    public Map getLayout(int canvasWidth, int canvasHeight, boolean isKeyboardOpen) {
        return fallback.getLayout(canvasWidth, canvasHeight, isKeyboardOpen);
    }

    @Override
    public Map getLayoutWithCache(int canvasWidth, int canvasHeight, boolean isKeyboardOpen) {
        File cacheFile = cacheFile(canvasWidth, canvasHeight, isKeyboardOpen);
        // Without a keyboard-open file, use the normal one.
        if (isKeyboardOpen && !cacheFile.exists()) {
            cacheFile = cacheFile(canvasWidth, canvasHeight, false);
        }
        Map map = readLayoutFile(cacheFile);
        // A file counts only if it parsed and names a video control; an empty, unreadable or
        // malformed file falls through to the fallback.
        return (map != null && map.containsKey("video"))?
            map :
            fallback.getLayoutWithCache(canvasWidth, canvasHeight, isKeyboardOpen);
    }

    public File cacheFile(int canvasWidth, int canvasHeight, boolean isKeyboardOpen) {
        // Example: base name "my game" at 800x480 with the keyboard open gives
        // my%20game-800x480-kbopen.xml; Locale.US keeps the digits ASCII.
        String name = String.format(
            Locale.US, "%s-%dx%d", Uri.encode(baseName), canvasWidth, canvasHeight);
        if (isKeyboardOpen) {
            name = name + "-kbopen";
        }
        name = name + ".xml";
        return new File(GbaStorage.getLayoutsDir(), name);
    }

    /**
     * Returns null on any exception, including a missing file. It also returns null when closing
     * the stream fails, because the finally block's return replaces the map.
     */
    private static Map readLayoutFile(File file) {
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            Map map = new HashMap();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("control")) {
                    String type = parser.getAttributeValue(null, "type");
                    if (type != null) {
                        String bounds = parser.getAttributeValue(null, "bounds");
                        // A repeated type overwrites the earlier entry. A control without bounds,
                        // or with bad numbers, throws, and the whole file then reads as null.
                        map.put(type, parseRect(bounds));
                    }
                }
                eventType = parser.next();
            }
            return map;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Expects four comma-separated integers in left, top, right, bottom order, e.g. "0,0,120,120";
     * fewer tokens or spaces around a number throw, and extra tokens are ignored.
     */
    private static Rect parseRect(String s) {
        StringTokenizer tok = new StringTokenizer(s, ",");
        return new Rect(
            Integer.parseInt(tok.nextToken()),
            Integer.parseInt(tok.nextToken()),
            Integer.parseInt(tok.nextToken()),
            Integer.parseInt(tok.nextToken()));
    }

}
