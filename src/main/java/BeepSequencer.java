/**
 * Plays a table of notes as timed pairs of events. Each onResize call subtracts the elapsed amount
 * from remaining. Once remaining drops below zero, the current note of track goes to the runtime's
 * target, first as event -119 and then as -121. The constructor links the SequencerTask timer back
 * to this sequencer. track starts at -1 and active at false, so nothing plays until both are set.
 */
public final class BeepSequencer extends EventHandler
{ public int index;
  public boolean active;
  public int[][] notes;
  public boolean phase;
  public SequencerTask timer;
  public int remaining;
  public int[] durations;
  public int track;

  public BeepSequencer()
  {
    notes = null;
    durations = null;
    track = -1;
    notes = new int[1][128];
    durations = new int[] { 1, 2, 3, 4, 5, 6 };
    timer = new SequencerTask();
    timer.sequencer = this;
  }

  public final void onResize(int id, int elapsed)
  {
    if (active)
    {
      remaining -= elapsed;

      if (remaining < 0)
      {
        Widget target = GameCore.app.runtime.target;
        int freq = notes[track][index];

        // Each note uses two expirations: -119 with the note value, then -121, after which index
        // moves on to the next note.
        if (phase)
        {
          GameUtil.dispatchEvent(target, -121, freq, target);
          phase = false;
          index++;
        }
        else
        {
          GameUtil.dispatchEvent(target, -119, freq, target);
          phase = true;
        }

        // Every expiration waits a new delay drawn from GameCore.random(0, 100) before the next
        // event.
        remaining = GameCore.random(0, 100);

        // After all 128 notes, track 0 starts over from index 0 through GameCore.replay. Any other
        // track stops, resets track to -1 and detaches the timer from the runtime's input list.
        if (index >= 128)
        {
          if (track == 0)
          {
            index = 0;
            remaining = GameCore.random(0, 100);
            GameCore.replay(this);
          }
          else
          {
            active = false;
            track = -1;
            GameUtil.removeListener(timer, GameCore.app.runtime.input);
          }
        }
      }
    }
  }
}
