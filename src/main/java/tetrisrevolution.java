import javax.microedition.midlet.MIDlet;

public final class tetrisrevolution extends MIDlet {
    public GameRuntime runtime;

    public Thread thread;

    public long startTime = -1L;

    public boolean paused;

    public boolean exiting;

    public boolean inMenu;

    public boolean loading;

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
