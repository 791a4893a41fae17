import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Sound node that listens for player state changes.
 */
public final class MediaPlayerNode implements PlayerListener {
	public Player player;
	public MediaPlayerNode[] children;
	public int[] placedAt;
	public String name;
	public MediaPlayerNode parent;
	public Row[] sounds;
	public Row sound;
	public short priority;
	public boolean loaded;
	public boolean looping;
	public Cursor clip;
	public int count;
	public MediaPlayerNode next;
	public boolean active;
	public byte kind;
	public short volume;

	public MediaPlayerNode(final int kind) {
		this.kind = (byte) kind;
		switch (kind) {
		case 1: {
			this.name = new String();
			this.sound = new Row(3);
			return;
		}
		case 0: {
			this.clip = new Cursor(1);
			this.sound = GameCore.soundRootNode().sounds[0];
			// The second assignment wins, so looping ends false.
			this.looping = (1 == 1);
			this.looping = false;
			GameCore.registerNode(this);
			return;
		}
		case 3: {
			this.priority = 255;
			return;
		}
		case 2: {
			this.sounds = null;
			this.priority = 255;
			// Kind 4 takes the default branch, so next gets children and placedAt sized by
			// GameCore.slotCount.
			this.next = new MediaPlayerNode(4);
			this.volume = GameUtil.initVolume(this);
			// This node becomes the owner of the input.
			GameCore.soundRoot = this;
			final Row[] sounds = new Row[1];
			for (int i = 0; i < 1; ++i) {
				sounds[i] = new Row(1);
			}
			this.sounds = sounds;
			return;
		}
		default: {
			this.children = new MediaPlayerNode[GameCore.slotCount];
			this.placedAt = new int[GameCore.slotCount];
		}
		}
	}

	@Override
	public final void playerUpdate(final Player player, final String event, final Object data) {
		final MediaPlayerNode[] children = this.children;

		// Strings are compared by reference, so only the interned constants match, such as
		// PlayerListener.END_OF_MEDIA and STOPPED.
		if (event == "endOfMedia" || event == "stopped") {
			// Pass 0 checks one slot of the current sounds; pass 1 checks slotCount children.
			final int[] counts = new int[2];
			counts[0] = 1;
			counts[1] = GameCore.slotCount;
			final int length = counts.length;
			GameUtil.enterLock();
			// 300 is Player.PREFETCHED. Only in that state is the owning node searched for.
			if (player.getState() == 300) {
				// Find the node that owns this player and stop it.
				for (int i = 0; i < length; ++i) {
					for (int slot = 0; slot < counts[i]; ++slot) {
						final MediaPlayerNode node;
						if (i == 0) {
							node = GameCore.soundRootNode().sounds[slot].parent;
						} else {
							node = children[slot];
						}

						if (node != null && node.player == player) {
							GameCore.stopNode(node);
							// In pass 1 too, the parent is read from soundRootNode().sounds[slot], so
							// slot must index that array as well.
							final MediaPlayerNode parent = GameCore.soundRootNode().sounds[slot].parent;
							GameUtil.enterLock();
							// loaded is read under its own enter/decrement pair and released only
							// when set.
							final boolean loaded = parent.loaded;
							GameUtil.decrementCounter();

							if (loaded) {
								GameUtil.releaseLock(GameCore.soundRootNode().sounds[slot].parent);
							}

							// Balances the outer enterLock before the early return, which skips
							// the pair at the end.
							GameUtil.decrementCounter();
							return;
						}
					}
				}
			}

			GameUtil.decrementCounter();
		}

		// Runs for every event unless an owner was found, keeping enterLock and decrementCounter
		// paired.
		GameUtil.enterLock();
		GameUtil.decrementCounter();
	}

	// Screen-toolkit sound state: pause flag, selection of the source to play.
	public boolean paused;
	public boolean enabled = true;
	public Source source;
	public Selection selection;
	public boolean playing;
	public int position;
	public byte mode;
}
