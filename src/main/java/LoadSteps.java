/**
 * The phase-1 load script: wait for the loader (2), read the save (4), apply the language (5),
 * reset the action link (8), finish (9).
 */
public final class LoadSteps {
    public int[] codes = { 2, 4, 5, 8, 9 };
    public int index;
    public boolean started;
}
