/**
 * Pairs an ActionProcessor state with a LinkedRange of options.
 */
public final class SaveData {
    public ActionProcessor state;
    public LinkedRange options;
}
