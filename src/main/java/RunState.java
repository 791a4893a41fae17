/**
 * One finished run: its 29-entry stat block, start stamp (elapsed ms once prepared), score
 * bank and the detected/triggered end flags.
 */
public final class RunState {
    public AnimationState model;
    public int timerStart;
    public Owner bank;
    public boolean triggered;
    public boolean detected;
}
