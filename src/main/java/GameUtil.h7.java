public final class GameUtil {
    /**
     * Asks the screen switcher for the unit of a command code (byCode). With no unit up or coming
     * up it becomes pending at once; otherwise it waits as target, which onResize takes over when
     * the current unit is torn down or the pending one is up.
     */
    public static void showUnit(int code, ActionProcessor processor) {
        Unit unit = byCode(code, null);
        // A code without a unit asks for nothing.
        if (unit == null) {
            return;
        }
        if (processor.current == null && processor.pending == null) {
            processor.pending = unit;
        } else {
            processor.target = unit;
        }
    }
}
