public final class UnitData {
    // Unit driving this data; null while none does (pause and banner changes need one).
    public Unit controller;
    public boolean paused;
    public int speed;
    public int baseSpeed;
    public int slowSpeed;
    public byte mode;
    public ImageLoader loader;
    public FrameData handlers;
    public int[] layout;
    public boolean special;
}
