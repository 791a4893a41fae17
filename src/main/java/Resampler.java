/**
 * Samples a keyframe track at a given time and reports the result to the sink listener. onEvent
 * wraps the time into the period, then finds and loads the keyframe, interpolating to the next one
 * when p[5] is 1. It copies the channel values into history[0..]. It calls sink.onChange with
 * false once on first use, and with true whenever the first four values differ from the copy kept
 * in history[8..11].
 */
public final class Resampler extends Listener
{
  public byte relative;

  public byte kind;
  public int[] history;
  public int offset;
  public short[] params;
  public Listener sink;
  public byte reported;
  public byte initialized;

  public final void onEvent(int time, int sample)
  {
    if (sink == null)
    {
      return;
    }

    final short[] p = params;
    final int[] h = history;

    final int channels = p[1];
    // period is p[6] shifted left by p[4], and zero turns off wrapping. For example, p[6]=3 and
    // p[4]=4 give 48, so time 50 becomes 2 and time -1 becomes 47.
    final int period   = p[6] << p[4];
    final int[] out    = GameCore.scratch;

    int t = time;

    if (period != 0)
    {
      int m = t % period;

      if (m < 0)
      {
        m = m + period;
      }

      t = m;
    }

    final int i0 = GameCore.findKey(t, p);

    GameCore.loadKeyframe(i0, out, 0, p);

    if (p[5] == 1)
    {
      GameCore.loadKeyframe(i0 + 1, out, 4, p);

      final int k1 = GameCore.keyIndex(i0, p);
      final int k2 = GameCore.keyIndex(i0 + 1, p);

      int t1 = p[8 + k1];
      t1 = t1 << p[4];

      int t2 = p[8 + k2];
      t2 = t2 << p[4];

      // When the next keyframe index wraps below the current one, t2 and any t before it move one
      // period forward, so t lies between t1 and t2.
      if (k1 > k2)
      {
        if (t < t2)
        {
          t = t + period;
        }

        t2 = t2 + period;
      }

      int dt = t2 - t1;

      if (dt != 0)
      {
        int half = dt >> 1;

        if (half < 0)
        {
          half = 0 - half;
        }

        // Linear interpolation between the two keyframes, rounded to nearest.
        for (int i = 0; i < channels; i++)
        {
          // Example: t1=0, t2=10, t=3 and values 100 and 200 give w=700+600=1300; adding half (5)
          // gives 1305, and 1305/10 is 130. Negative sums subtract half-1 instead, since integer
          // division truncates toward zero.
          int w = (t2 - t) * out[i] + (t - t1) * out[4 + i];

          if (w < 0)
          {
            w = w - half + 1;
          }
          else
          {
            w = w + half;
          }

          out[i] = w / dt;
        }
      }
    }

    for (int i = 0; i < channels; i++)
    {
      h[i] = out[i];
    }

    if (sink == null)
    {
      return;
    }

    // onChange with false is sent once, before the first value report.
    if (initialized == 0)
    {
      sink.onChange(offset, false, this);
      initialized = (byte) 1;
    }

    boolean changed = false;

    // Only the first four channels are compared and stored, whatever the channel count.
    if (reported != 0)
    {
      for (int i = 0; i < 4; i++)
      {
        if (h[8 + i] != h[i])
        {
          changed = true;
          break;
        }
      }
    }
    else
    {
      changed = true;
    }

    if (changed)
    {
      sink.onChange(offset, true, this);

      for (int i = 0; i < 4; i++)
      {
        h[8 + i] = h[0 + i];
      }

      reported = (byte) 1;
    }
  }

  public Resampler(int kind)
  {
    this.kind = (byte) kind;

    if (kind != 1)
    {
      history = new int[12];

      return;
    }

    history = new int[12];
  }
}
