package com.zalvevik.gba;

import java.io.File;
import java.nio.Buffer;
import java.util.HashSet;

/**
 * The emulated GBA console.
 */
public final class Console {

    public final HashSet consoles = new HashSet();

    /**
     * ID of the console in the native interface.
     */
    private int nativeConsole;
        
    /**
     * ROM file associated with the console.
     */
    private File romFile;

    /**
     * Title of the game, derived from the ROM file name.
     */
    private String title;

    /** 
     * Link instance which owns this console.
     */
    private final Link link;

    /**
     * Index of the save slot used by this console.
     */
    private int saveSlot;

    /**
     * Cheats for the console.
     */
    private CheatManager cheatManager;

    static {
        // Runs once when the class loads, before any native method of this class can be called.
        nativeInitIds();
    }

    /**
     * Creates and initializes a console object.
     */
    Console(int nativeConsole, Link link) {
        this.nativeConsole = nativeConsole;
        this.link = link;
    }

    /**
     * Detaches the console from its cheats.
     */
    void detach() {
        if (cheatManager != null)
            cheatManager.detach(this);
    }

    /**
     * Returns the ROM file associated with the console.
     */
    public File getRomFile() {
        return romFile;
    }

    /**
     * Assigns an associated ROM file to the console.
     */
    public void setRomFile(File file) {
        romFile = file;
        // The title is the file name with its last extension removed. For example, "game.v2.gba"
        // gives "game.v2", and a name without a dot is kept whole.
        title = romFile.getName();
        int pos = title.lastIndexOf('.');
        if (pos >= 0)
            title = title.substring(0, pos);
        // The title must be set before initBattery, because the save file name is built from it.
        // Every call creates a fresh cheat manager.
        cheatManager = new CheatManager(title);
        initBattery();
    }

    /**
     * Opens another console for the same ROM, sharing its file, title
     * and cheats.
     */
    public Console duplicate() {
        // The new console is opened by ROM hash. It shares this console's cheat manager, so cheat
        // edits affect both.
        Console other = link.openConsole(getRomHash());
        other.romFile = romFile;
        other.title = title;
        other.cheatManager = cheatManager;
        // This console still holds its slot, so the duplicate is given a different save file.
        other.initBattery();
        return other;
    }

    /**
     * Returns the title of the game.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the ROM code.
     */
    public native byte[] getRomCode();

    /**
     * Returns the ROM hash.
     */
    public native String getRomHash();

    /**
     * Sends an option to the emulator.
     */
    public native void setOption(String name, String value);

    /**
     * Sends a boolean option to the emulator.
     */
    public void setBooleanOption(String name, boolean value) {
        // Boolean options are sent as the strings "true" and "false".
        setOption(name, value ? "true" : "false");
    }

    /**
     * Sends an integer option to the emulator.
     */
    public void setIntOption(String name, int value) {
        setOption(name, Integer.toString(value));
    }

    /**
     * Sets the screen buffer to fill.
     */
    public native void setScreenBuffer(Buffer buffer);

    /**
     * Enables or disables sound generation.
     */
    public native void enableSound(boolean value);

    /**
     * Sets the state of the configurable keys.
     */
    public native void setKeys(int keys);

    /**
     * Sets the analog values for the tilt and roll axes.
     */
    public native void setTiltValue(int tiltValue, int rollValue);

    /**
     * Sets the value returned for gyro register reads.
     */
    public native void setGyroValue(int gyroValue);

    /**
     * Sets the level of the solar sensor.
     */
    public native void setSolarValue(int solarValue);

    /**
     * Enables or disables rumble.
     */
    public native void enableRumble(boolean value);

    /**
     * Gets the current rumble pattern.
     */
    public native boolean getRumblePattern(long[] pattern);

    /**
     * Resets the console.
     */
    public native void reset();

    /**
     * Gets raw audio samples.
     */
    public native int getAudioSamples(short[] buffer, int chunkSize);

    /**
     * Loads the battery file.
     */
    public native void loadBattery(String file, String backupDir);

    /**
     * Initializes the battery.
     */
    private void initBattery() {
        // Slot 0 uses "title.sav", and slot n > 0 uses "title.sav" followed by n+1. For example,
        // slot 1 gives "title.sav2". With all four slots taken, slot 4 gives "title.sav5".
        String baseName = title + ".sav";
        saveSlot = findFreeSaveSlot();
        String savFile;
        if (saveSlot > 0)
            savFile = baseName + (saveSlot + 1);
        else
            savFile = baseName;
        // The battery file is placed in the same directory as the ROM.
        loadBattery(
            new File(romFile.getParentFile(), savFile).getAbsolutePath(),
            GbaStorage.getBackupDir().getAbsolutePath()
        );
    }

    /**
     * Finds a free save slot for the current game.
     */
    private int findFreeSaveSlot() {
        // Get a bitmask of used save slots for the current game
        int mask = 0;
        // Builds a bitmask of the slots held by other consoles for the same ROM. Files count as
        // the same if they are the same object or compare equal as paths.
        for (int index=0; index<link.getConsoles().size(); index++) {
            Console console = (Console)link.getConsoles().get(index);
            if (console != this && (console.romFile == romFile ||
                    console.romFile.compareTo(romFile) == 0))
                mask |= 1 << console.saveSlot;
        }

        // Search for a free slot
        int slot;
        // Stops at the first clear bit among bits 0 to 3. It returns 4 when all four are taken.
        for (slot=0; slot<4 && ((mask >> slot) & 1) != 0; slot++) {
        }

        // Return the first free slot found
        return slot;
    }

    /**
     * Saves the battery file.
     */
    public native void saveBattery();

    /**
     * Loads an emulator save state from a file.
     */
    public native int loadState(String file);

    /**
     * Loads an emulator save state value from a byte array.
     */
    public native int loadStateFromMemory(byte[] buffer);

    /**
     * Saves an emulator save state to a file.
     */
    public native int saveState(String file);

    /**
     * Saves an emulator save state to a byte array.
     */
    public native byte[] saveStateToMemory();

    /**
     * Initializes the native IDs.
     */
    private static native void nativeInitIds();

    /**
     * Returns the cheat manager.
     */
    public CheatManager getCheatManager() {
        return cheatManager;
    }

    /**
     * Adds a cheat.
     */
    public native int addCheat(String code, String type, boolean enabled);

    /**
     * Clears the cheat list.
     */
    public native void clearCheats();

    /**
     * Enable or disabled a cheat.
     */
    public native void enableCheat(int index, boolean enabled);

    @Override
    public String toString() {
        // Unlike the title, this keeps the file extension.
        return romFile.getName();
    }
}
