/**
 * Score bank of a unit's data: balance, its animation table, clock and the step value/rate pair.
 */
public final class Owner {
    public AnimationState anim;
    public int balance;
    public int clock;
    public int value;
    public int rate;
}
