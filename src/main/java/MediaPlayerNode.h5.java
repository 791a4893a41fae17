import javax.microedition.media.PlayerListener;

public final class MediaPlayerNode implements PlayerListener {
	// Screen-toolkit sound state (GameUtil.8/9): pause flag, selection of the source to play.
	public boolean paused;
	public boolean enabled = true;
	public Source source;
	public Selection selection;
	public boolean playing;
	public int position;
	public byte mode;
}
