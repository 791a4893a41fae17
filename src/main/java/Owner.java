/**
 * Score bank of a unit's data: balance (the score), its animation table, clock, the last posted
 * status and the step rate.
 */
public final class Owner {
    public AnimationState anim;
    public int balance;
    public int clock;
    public int status;
    public int rate;
}
