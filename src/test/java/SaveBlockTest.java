import static org.junit.Assert.*;

import org.junit.Test;

/** Save blocks in memory: bytes written with GameUtil.writeByte / writeSequence, read back with readInt and readAnimation. */
public class SaveBlockTest {

    @Test
    public void bytesWrittenAreReadBackBigEndian() {
        BlockReader b = new BlockReader(new byte[9], true);
        for (int v : new int[] { 0x12, 0x34, 0x56, 0x78, 0xFF, 0xFF, 0xFF, 0xFE, 1 })
            GameUtil.writeByte((byte) v, b);
        assertEquals(9, b.position);
        b.position = 0;
        assertEquals(0x12345678, GameCore.readInt(b));
        assertEquals(-2, GameCore.readInt(b));
        assertEquals(8, b.position);
    }

    @Test
    public void blockIsModifiedOnlyByAChangedByte() {
        BlockReader b = new BlockReader(new byte[] { 5, 6 }, true);
        GameUtil.writeByte((byte) 5, b);
        assertFalse(b.modified);
        GameUtil.writeByte((byte) 7, b);
        assertTrue(b.modified);
        assertArrayEquals(new byte[] { 5, 7 }, b.bytes);
    }

    @Test
    public void blockWithoutDataLeavesTheTableAlone() {
        AnimationState a = new AnimationState(1);
        a.table[3] = 42;
        GameUtil.readAnimation(new BlockReader(new byte[0], false), a);
        assertEquals(42, a.table[3]);
    }

    @Test
    public void tallyAndRecordsSurviveWriteAndRead() {
        AnimationState tally = new AnimationState(2);
        tally.total = 12;
        tally.table[0] = 3 * 65536 + 1;
        AnimationState records = new AnimationState(1);
        records.table[64] = 5400000;
        BlockReader b2 = new BlockReader(new byte[64], true);
        BlockReader b3 = new BlockReader(new byte[400], true);
        GameUtil.writeSequence(b2, tally);
        GameUtil.writeSequence(b3, records);
        b2.position = b3.position = 0;
        AnimationState t2 = new AnimationState(2);
        AnimationState r2 = new AnimationState(1);
        GameUtil.readAnimation(b2, t2);
        GameUtil.readAnimation(b3, r2);
        assertEquals(12, t2.total);
        assertEquals(3 * 65536 + 1, t2.table[0]);
        assertEquals(5400000, r2.table[64]);
    }
}
