/*
 * Wraps the native "gba" library as a lazily created singleton and keeps the Java-side list of
 * open consoles. openConsole asks native code for a handle, wraps a nonzero one in a Console and
 * records it in the list. closeConsole and closeAllConsoles detach each console before handing it
 * to native code to close. The public current field is not set here, and getCurrentIndex looks it
 * up in the list.
 */
package com.zalvevik.gba;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Link {

    static {
        System.loadLibrary("gba");
    }

    public native boolean loadBios(String biosPath);
    public native String loadRom(String romPath, boolean debug);
    public native void runFrame(boolean useTransferMemory);
    public native void unloadRom(String romPath);

    public Console current;

    public List getConsoles() {
        return consoles;
    }

    public int getCurrentIndex() {
        // Returns -1 when current is null or not in the list.
        return consoles.indexOf(current);
    }

    public Console openConsole(String romPath) {
        Console console = openConsoleInSlot(romPath, -1);

        if (console != null) {
            consoles.add(console);
        }

        return console;
    }

    public Console openConsoleInSlot(String romPath, int biosSlot) {
        int handle = nativeOpenConsole(romPath, biosSlot);
        // A handle of 0 means native opening failed, so null is returned; this method never adds
        // to the list, only openConsole does.
        return handle == 0 ? null : new Console(handle, this);
    }

    private native int nativeOpenConsole(String romPath, int biosSlot);

    public void closeConsole(Console console) {
        consoles.remove(console);
        console.detach();
        nativeCloseConsole(console);
    }

    private native void nativeCloseConsole(Console console);

    public void closeAllConsoles() {
        Iterator itr = consoles.iterator();
        while (itr.hasNext()) {
            Console console = (Console) itr.next();
            console.detach();
            nativeCloseConsole(console);
        }
        // The list is cleared once after the loop instead of removing inside it, which keeps the
        // iterator valid.
        consoles.clear();
    }

    public static Link getInstance() {
        if (instance == null) {
            instance = new Link();
        }
        return instance;
    }

    private Link() {
        consoles = new ArrayList(4);
    }

    private final ArrayList consoles;
    private static Link instance;

    public static native int patchRom(String patchedRomPath, String baseRomPath);
}
