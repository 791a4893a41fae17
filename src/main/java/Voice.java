/**
 * Holds per-voice playback state in a layout chosen by kind. Kind 0 gets twelve counters, all set
 * to -1. Kind 1 gets the sample, flag and fade arrays and is then set up by initSampledVoice. Any
 * other kind leaves every array null. GameRuntime keeps a kind 0 and a kind 1 voice as
 * progressTables, which update fills from saved block 4.
 */
public final class Voice
{ public boolean enabled;
  public boolean[] muted;
  public boolean looping;
  public boolean[] gateOn;
  public int wavePhase;
  public boolean[] keyed;
  public int[] counters;
  public boolean[] fadeOut;
  public boolean[] fadeIn;
  public byte[] sample;
  public byte kind;
  public int waveState;
  public boolean[] holding;

  public Voice(int kind)
  {
    counters = null;
    muted = null;
    fadeOut = null;
    fadeIn = null;
    sample = null;
    gateOn = null;
    holding = null;
    keyed = null;
    this.kind = (byte) kind;
    if (kind != 1)
    {
      if (kind != 0) return;

      counters = new int[12];

      for (int i = 0; i < counters.length; i++)
      {
        counters[i] = -1;
      }

      return;
    }

    sample = new byte[6];
    fadeOut = new boolean[5];
    gateOn = new boolean[6];
    holding = new boolean[6];
    muted = new boolean[5];
    fadeIn = new boolean[12];
    keyed = new boolean[12];

    if (this.kind != 1)
    {
      GameCore.initToneVoice(this);

      return;
    }

    GameUtil.initSampledVoice(this);
  }

    /** Six flags; GameUtil.leadingFalseCount counts the false ones before the first true one. */
    public boolean[] flags;

    /** Per-row flags and values handed to the record screens (loadPresence, loadScores). */
    public boolean[] present;
    public int[] values;
}
