/** Level state of the screen toolkit: piece queue, layout flags, progress and HUD values. */
public final class Level {
    public FrameQueue frames;
    public Frame frame;
    public Style theme;
    public byte mode;
    public byte direction;
    public byte savedDirection;
    public boolean needsLayout;
    public boolean needsRedraw;
    public boolean finished;
    public boolean completed;
    public ItemStore store;
    public Component[] components;
    public int phase;
    public boolean running;
    public boolean gameOver;
    public Profile profile;
    public int result;
    public Element view;
    public int ticks;
}
