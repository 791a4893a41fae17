/**
 * Player profile: unlock and hint flags, a difficulty, and saved progress records.
 */
public final class Profile {
    public boolean unlocked;
    public boolean hintsOn;
    public int difficulty;
    public Progress progress;
}
