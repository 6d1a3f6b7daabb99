package com.zalvevik.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/** Drives the native core through Link, Console and CheatManager as the app does. */
@RunWith(RobolectricTestRunner.class)
public class NativeCoreTest {

    private static final int KEY_A = 1, KEY_START = 8;

    private final Link link = Link.getInstance();
    private File dir, rom;

    @Before
    public void setUp() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "roms");
        rom = TestRoms.make(dir, "Game", "AGME");
    }

    @After
    public void tearDown() {
        link.closeAllConsoles();
        link.current = null;
    }

    private Console open(File file) {
        Console console = link.openConsole(file.getAbsolutePath());
        console.setRomFile(file);
        return console;
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            link.runFrame(false);
        }
    }

    @Test
    public void openGivesTheFilesHashAndCode_unreadablePathGivesNull() throws Exception {
        byte[] bytes = Files.readAllBytes(rom.toPath());
        Console console = open(rom);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(bytes);
        assertEquals(String.format("%032x", new BigInteger(1, md5)), console.getRomHash());
        assertArrayEquals(Arrays.copyOfRange(bytes, 0xAC, 0xB0), console.getRomCode());
        assertNull(link.openConsole(new File(dir, "missing.gba").getAbsolutePath()));
    }

    @Test
    public void framesDrawIntoTheScreenBufferDifferentlyWithKeysPressed() {
        Console console = open(rom);
        ByteBuffer screen = ByteBuffer.allocateDirect(240 * 160 * 2);
        console.setScreenBuffer(screen);
        link.current = console;
        frames(1);
        byte[] idle = new byte[screen.capacity()];
        screen.get(0, idle);
        assertFalse(Arrays.equals(new byte[idle.length], idle));
        console.reset();
        console.setKeys(KEY_A);
        frames(1);
        byte[] pressed = new byte[screen.capacity()];
        screen.get(0, pressed);
        assertFalse(Arrays.equals(idle, pressed));
    }

    @Test
    public void savedStateLoadsBackFromFileAndFromMemory() {
        Console console = open(rom);
        console.setKeys(KEY_START);
        frames(3);
        File file = new File(dir, "Game.ss0");
        assertEquals(0, console.saveState(file.getAbsolutePath()));
        byte[] saved = console.saveStateToMemory();
        frames(5);
        assertEquals(0, console.loadState(file.getAbsolutePath()));
        assertArrayEquals(saved, console.saveStateToMemory());
        frames(5);
        assertEquals(0, console.loadStateFromMemory(saved));
        assertArrayEquals(saved, console.saveStateToMemory());
    }

    @Test
    public void foreignAndDamagedStatesAreRefusedAndChangeNothing() throws Exception {
        Console console = open(rom);
        Console other = open(TestRoms.make(dir, "Other", "AOTH"));
        console.setKeys(KEY_START);
        frames(2);
        byte[] before = console.saveStateToMemory();
        byte[] foreign = other.saveStateToMemory();
        byte[] damaged = before.clone();
        damaged[100] ^= 1;
        File file = new File(dir, "state.ss1");
        byte[][] states = { foreign, damaged };
        int[] codes = { -5, -2 };
        for (int i = 0; i < states.length; i++) {
            TestRoms.write(file, states[i]);
            assertEquals(codes[i], console.loadState(file.getAbsolutePath()));
            assertEquals(codes[i], console.loadStateFromMemory(states[i]));
            assertArrayEquals(before, console.saveStateToMemory());
        }
    }

    @Test
    public void batteryWrittenOnCloseComesBackInANewConsole() {
        Console console = open(rom);
        byte[] empty = console.saveStateToMemory();
        console.setKeys(KEY_START);
        frames(10);
        console.reset();
        byte[] played = console.saveStateToMemory();
        assertFalse(Arrays.equals(empty, played));
        console.saveBattery();
        link.closeConsole(console);
        assertTrue(new File(dir, "Game.sav").isFile());
        assertArrayEquals(played, open(rom).saveStateToMemory());
    }

    @Test
    public void duplicateOpenedByHashSavesToItsOwnSlot() throws Exception {
        Console console = open(rom);
        Console copy = console.duplicate();
        assertEquals(console.getRomHash(), copy.getRomHash());
        copy.setKeys(KEY_START);
        frames(4);
        console.saveBattery();
        copy.saveBattery();
        byte[] first = Files.readAllBytes(new File(dir, "Game.sav").toPath());
        byte[] second = Files.readAllBytes(new File(dir, "Game.sav2").toPath());
        assertFalse(Arrays.equals(first, second));
    }

    @Test
    public void cheatsReachTheConsoleAndFlagCodesOutsideWorkRam() {
        Console console = open(rom);
        CheatManager cheats = console.getCheats();
        cheats.attach(console);
        assertEquals(0, cheats.addCheat(cheat("02000010 7F")));
        assertEquals(1, cheats.addCheat(cheat("08000000 7F")) & 1);
    }

    private static Cheat cheat(String code) {
        Cheat cheat = new Cheat();
        cheat.type = "raw";
        cheat.enabled = true;
        cheat.codes = new String[] { code };
        return cheat;
    }
}
