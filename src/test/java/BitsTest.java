import static org.junit.Assert.*;

import org.junit.Test;

/** Bit-field helpers the counters and timers rest on: GameUtil.replaceBits / adjustBits, GameCore.extractBits. */
public class BitsTest {

    @Test
    public void fieldsAreReadReplacedAndAdjustedInPlace() {
        assertEquals(0x56, GameCore.extractBits(0x12345678, 0xFF00, 8));
        assertEquals("slot index of a pack id", 57, GameCore.extractBits(-2145484743, 0x7FFF, 0));
        assertEquals(0xFFFF1200, GameUtil.replaceBits(0xFFFF0000, 0x12, 0xFF00, 8));
        assertEquals(0x12345878, GameUtil.adjustBits(0x12345678, 2, 0xFF00, 8));
        assertEquals(0x00AB0004, GameUtil.adjustBits(0x00AB0005, -1, 0xFFFF, 0));
        assertEquals("tag in the high half comes back signed", (short) 0xABCD,
                (short) GameCore.extractBits(0xABCD4000, -65536, 16));
    }
}
