import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The save copies through the record code: openStore's write mode and checksum header, written on exit, read at start-up. */
public class StoreTest {

    @Before
    @After
    public void dropStores() throws Exception {
        Env.dropStores();
    }

    /** A runtime whose start-up load script has run. */
    private static GameRuntime started() throws Exception {
        GameRuntime rt = Env.runtime();
        Env.runLoadScript(rt);
        return rt;
    }

    @Test
    public void settingAndRecordsKeptAcrossTheExitCommand() throws Exception {
        GameRuntime rt = started();
        GameUtil.setEnabled(true, rt.state.player);
        rt.state.buttonState.pressed = true;
        rt.state.buttonState.repeat = 5;
        rt.state.tally.ticks = 42;
        rt.state.records.table[19] = 3;
        rt.state.progressTables[0].counters[3] = 7;
        rt.state.progressTables[1].fadeOut[4] = true;
        GameUtil.exitApp(rt);

        rt = started();
        assertTrue(rt.state.player.looping);
        assertTrue(rt.state.buttonState.pressed);
        assertEquals(5, rt.state.buttonState.repeat);
        assertEquals(42, rt.state.tally.ticks);
        assertEquals(3, rt.state.records.table[19]);
        assertEquals(7, rt.state.progressTables[0].counters[3]);
        assertTrue(rt.state.progressTables[1].fadeOut[4]);
    }

    @Test
    public void copyWithAChangedByteIsRefusedAndTheOtherLoads() throws Exception {
        GameRuntime rt = started();
        rt.state.records.table[19] = 1;
        GameUtil.exitApp(rt);
        rt = started();
        rt.state.records.table[19] = 2;
        GameUtil.exitApp(rt);
        assertEquals(2, started().state.records.table[19]);

        // The newer copy is the one the second exit wrote; change one byte of its body.
        RecordStore rs = RecordStore.openRecordStore("save0", false);
        byte[] rec = rs.getRecord(1);
        rec[rec.length - 1] ^= 1;
        rs.setRecord(1, rec, 0, rec.length);
        rs.closeRecordStore();

        assertEquals(1, started().state.records.table[19]);
    }
}
