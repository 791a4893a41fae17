public final class Unit extends EventHandler{
    public ActionState backupBuffer;
}
