/** Ten member places. */
public final class Roster {
    public Member[] members = new Member[10];
}
