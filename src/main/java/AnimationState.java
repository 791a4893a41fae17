/**
 * Holds animation state built by one of two constructors. The one-argument form stores kind as a
 * byte: kind 1 gets a 65-entry table and three visited flags, while other kinds get an 8-entry
 * zeroed table and are passed on to GameUtil. The three-argument form takes phase from the game
 * runtime, stores speed and ticks, allocates 29 table entries, four flags and two offsets, and
 * sets total to 100 and visited[2].
 */
public final class AnimationState
{
	public int total;
	public AnimationState
	(
		int kind
	)
	{
		this.kind = (byte)kind;
		if (kind != 1)
		{
			this.table = null;
			int[] table = new int[8];
			for (int i = 0; i < 8; i++)
			{
				table[i] = 0;
			}
			this.table = table;
			if (this.kind != 1)
			{
				GameUtil.initAnimation(this);
				return;
			}
			GameUtil.resetAnimation(this);
			return;
		}
		this.visited = null;
		this.table = null;
		this.table = new int[65];
		this.visited = new boolean[3];
	}

	public AnimationState
	(
		int speed,
		int ticks,
		int kind
	)
	{
		this.kind = (byte)kind;
		this.table = null;
		this.visited = null;
		this.offsets = null;
		this.phase = GameCore.app.runtime.state.phase;
		this.speed = speed;
		this.ticks = ticks;
		this.total = -1;
		this.table = new int[29];
		this.visited = new boolean[4];
		this.offsets = new int[2];
		this.total = 100;
		this.visited[2] = true;
		this.loop = false;
		this.active = false;
		this.frame = 0;
	}

	public byte phase;
	public int speed;
	public byte kind;
	public int frame;
	public int ticks;
	public boolean loop;
	public boolean active;
	public int table[];
	public boolean paused;
	public boolean visited[];
	public int offsets[];
}
