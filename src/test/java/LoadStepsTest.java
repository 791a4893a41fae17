/*
 * Writes save copies into RMS record stores in the layout the start-up load script reads, runs
 * that script on a fresh runtime and checks which copy wins and how each block lands in the game
 * state. Each record holds a checksum over everything after its four-byte header, a sequence
 * number and five length-prefixed blocks. The stores and the locale property are cleared before
 * and after every test, so no save or locale carries over between tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Start-up load script of the phase-1 runtime: save copies, settings, progress and language. */
public class LoadStepsTest {

    @Before
    @After
    public void dropStores() throws Exception {
        Env.dropStores();
        System.getProperties().remove("microedition.locale");
    }

    /** Block bytes, built with a DataOutputStream. */
    private static final class Block {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
    }

    /**
     * The settings block is a sound byte followed by the primary and secondary language ints; the
     * first test shows sound 1 setting player.looping and the two codes landing in shapes.width
     * and shapes.height.
     */
    private static Block settings(int sound, int primary, int secondary) throws Exception {
        Block b = new Block();
        b.out.writeByte(sound);
        b.out.writeInt(primary);
        b.out.writeInt(secondary);
        return b;
    }

    /** Record 1 of the store: checksum header, sequence number, then per block a short length (-1 absent) and its bytes. */
    private static void store(String name, int pos, Block[] blocks) throws Exception {
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(rec);
        // Placeholder for the checksum, overwritten below once the rest of the record is written.
        out.writeInt(0);
        out.writeInt(pos);
        // Exactly five block slots are written; a missing or null block becomes length -1 with no
        // bytes.
        for (int i = 0; i < 5; i++) {
            byte[] data = i < blocks.length && blocks[i] != null ? blocks[i].bytes.toByteArray() : null;
            out.writeShort(data == null ? -1 : data.length);
            if (data != null)
                out.write(data);
        }
        RecordStore rs = RecordStore.openRecordStore(name, true);
        byte[] r = rec.toByteArray();
        // The checksum covers bytes 4 onward and is stored big-endian in the first four bytes.
        int sum = (int) Core.checksum(r, 4, r.length - 4);
        r[0] = (byte) (sum >> 24);
        r[1] = (byte) (sum >> 16);
        r[2] = (byte) (sum >> 8);
        r[3] = (byte) sum;
        // The store is new, so the record gets id 1.
        assertEquals(1, rs.addRecord(r, 0, r.length));
        rs.closeRecordStore();
    }

    @Test
    public void startUpRestoresSettingsAndProgress() throws Exception {
        Block b1 = new Block();
        // Flags block: bytes 1, 0, 1 read as pressed true, enabled false and dirty true, and 7
        // reads as repeat.
        b1.out.write(new byte[] { 1, 0, 1, 7 });
        Block b2 = new Block();
        b2.out.writeInt(12);
        for (int i = 0; i < 8; i++)
            b2.out.writeInt(65536 * (i + 1) + 5);
        Block b3 = new Block();
        for (int i = 0; i < 65; i++)
            b3.out.writeInt(100000 * i);
        Block b4 = new Block();
        // The assertions read 15 from counters[11] and 9 as waveState; the next seven bytes give
        // the six-byte sample and looping true, and the 17 bytes that follow alternate starting
        // with 0.
        b4.out.write(new byte[] { 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 9 });
        b4.out.write(new byte[] { 0, 1, 2, 3, 2, 1, 1 });
        for (int i = 0; i < 17; i++)
            b4.out.writeByte(i % 2);
        store("save0", 3, new Block[] { settings(1, 15, 1), b1, b2, b3, b4 });

        GameRuntime rt = Env.runtime();
        assertNotNull("the script starts with the runtime", rt.state.steps);
        Env.runLoadScript(rt);
        assertNull("the load script reaches its end", rt.state.steps);
        // The script runs until steps is null and then removes the runtime from the input
        // listeners.
        assertFalse("and the runtime leaves the loop's listeners", rt.input.children.contains(rt));
        GameState s = rt.state;

        assertTrue(s.player.looping);
        assertEquals(15, s.shapes.width);
        assertEquals(1, s.shapes.height);
        assertTrue(s.buttonState.pressed);
        assertFalse(s.buttonState.enabled);
        assertTrue(s.buttonState.dirty);
        assertEquals(7, s.buttonState.repeat);
        assertEquals(12, s.tally.ticks);
        assertEquals(65536 * 8 + 5, s.tally.table[7]);
        assertEquals(6400000, s.records.table[64]);
        assertEquals(15, s.progressTables[0].counters[11]);
        assertEquals("per-level bests are recomputed into the completion percent", 100, s.progressTables[0].wavePhase);
        assertEquals(9, s.progressTables[0].waveState);
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 2, 1 }, s.progressTables[1].sample);
        assertTrue(s.progressTables[1].looping);
        assertFalse(s.progressTables[1].fadeIn[0]);
        assertTrue(s.progressTables[1].fadeIn[11]);
        assertFalse(s.progressTables[1].fadeOut[4]);
    }

    @Test
    public void newerSaveCopyWinsAndAbsentBlocksKeepDefaults() throws Exception {
        store("save0", 4, new Block[] { settings(1, 10, 1) });
        // save1 has sequence 5 against 4, so its width 20 and sound 0 win.
        store("save1", 5, new Block[] { settings(0, 20, 1) });
        GameRuntime rt = Env.runtime();
        Env.runLoadScript(rt);
        assertEquals(20, rt.state.shapes.width);
        assertFalse(rt.state.player.looping);
        assertEquals("absent progress block: counters stay unset", -1, rt.state.progressTables[0].counters[0]);
        assertEquals(0, rt.state.tally.ticks);
    }

    @Test
    public void equalCopiesKeepTheFirst() throws Exception {
        store("save0", 4, new Block[] { settings(1, 10, 1) });
        store("save1", 4, new Block[] { settings(1, 20, 1) });
        GameRuntime rt = Env.runtime();
        Env.runLoadScript(rt);
        assertEquals(10, rt.state.shapes.width);
    }

    @Test
    public void languageCodes() throws Exception {
        // Unknown stored language falls back to the default.
        store("save0", 1, new Block[] { settings(1, 99, 1) });
        GameRuntime rt = Env.runtime();
        Env.runLoadScript(rt);
        assertEquals(12, rt.state.shapes.width);
        // A stored explicit language (secondary code) replaces the primary one.
        dropStores();
        store("save0", 1, new Block[] { settings(1, 10, 30) });
        rt = Env.runtime();
        Env.runLoadScript(rt);
        assertEquals(30, rt.state.shapes.width);
        // Secondary 2 = automatic: the device locale decides.
        dropStores();
        // With no save stored, the device locale picks the language: pt-BR gives 4126 and es-MX
        // gives 4109.
        System.setProperty("microedition.locale", "pt-BR");
        rt = Env.runtime();
        Env.runLoadScript(rt);
        assertEquals(4126, rt.state.shapes.width);
        System.setProperty("microedition.locale", "es-MX");
        rt = Env.runtime();
        Env.runLoadScript(rt);
        assertEquals(4109, rt.state.shapes.width);
    }
}
