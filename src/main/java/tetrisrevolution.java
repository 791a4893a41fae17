import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: startApp builds the runtime once and starts the loop thread; pauseApp and destroyApp
 * raise their flag, and the loop ends itself at the end of its frame. pauseApp pauses the game's
 * sounds and startApp lets them go on.
 */
public final class tetrisrevolution extends MIDlet implements Runnable {
    public GameRuntime runtime;

    public Thread thread;

    public long startTime = -1L;

    public boolean paused;

    public boolean exiting;

    public boolean inMenu;

    public boolean loading;

    protected void startApp() {
        if (GameCore.app == null) {
            GameCore.app = this;
            Core.canvas = new MainCanvas();
            runtime = new GameRuntime(1);
        }
        Display.getDisplay(this).setCurrent(Core.canvas);
        // A loop stopped by pauseApp may still be finishing its frame; it holds the lock slot of
        // the MIDlet thread until it ends, so the new loop starts only after it.
        Thread old = thread;
        if (old != null) {
            if (!paused) {
                return;
            }
            try {
                old.join();
            } catch (InterruptedException e) {
            }
        }
        // The game's sounds paused by pauseApp go on with it, unless its dialog holds the run.
        Unit shown = runtime.state.actions.finished;
        if (paused && (shown == null || shown.kind != 0 || shown.goal == null)) {
            GameUtil.enterLock();
            GameCore.pauseSounds(false, runtime.state.sounds);
            GameUtil.decrementCounter();
        }
        paused = false;
        thread = new Thread(this);
        thread.start();
    }

    protected void pauseApp() {
        paused = true;
        GameUtil.enterLock();
        GameCore.pauseSounds(true, runtime.state.sounds);
        GameUtil.decrementCounter();
    }

    protected void destroyApp(boolean unconditional) {
        exiting = true;
        if (runtime != null) {
            GameUtil.enterLock();
            GameCore.saveProgress(runtime.state);
            GameUtil.decrementCounter();
        }
    }

    /**
     * One frame: the screen switcher, the runtime's input listeners (running time, time since the
     * last frame), then the start check; all under the lock. The repaint follows outside it.
     */
    public void run() {
        Canvas canvas = Core.canvas;
        long last = System.currentTimeMillis();
        int time = 0;
        while (!paused && !exiting) {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - last);
            last = now;
            time += elapsed;
            GameUtil.enterLock();
            runtime.state.actions.onResize(canvas.getWidth(), canvas.getHeight());
            GameUtil.broadcastEvent(time, elapsed, runtime.input);
            GameUtil.checkStart(this);
            GameUtil.decrementCounter();
            canvas.repaint();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
        thread = null;
    }
}
