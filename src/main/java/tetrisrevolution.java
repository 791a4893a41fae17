import javax.microedition.midlet.MIDlet;

public final class tetrisrevolution extends MIDlet {
}
