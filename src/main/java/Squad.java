/**
 * A group of members with one leader unit.
 */
public final class Squad {
    public Member[] members;
    public Unit leader;
}
