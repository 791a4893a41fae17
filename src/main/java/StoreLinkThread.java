/*
 * Background thread that waits 100 ms, asks the MIDlet platform to open a fixed web page, then
 * sleeps one second. Any exception, interruption included, is swallowed.
 */
import javax.microedition.midlet.MIDlet;

public final class StoreLinkThread extends Thread {
    public final tetrisrevolution app;

    public StoreLinkThread(tetrisrevolution app) {
        super();
        this.app = app;
    }

    public final void run() {
        try {
            Thread.sleep(100);
            System.out.println("threaddddddddddddddd");
            ((MIDlet) this.app).platformRequest("http://store.example/catalog");
            Thread.sleep(1000);
        }
        catch(Exception e) {
        }
    }
}
