/*
 * Runs the maze game: each level's tiles come from GameLevels, held direction keys move a square
 * player, and TileCollider clips it against the walls. Touching a present scores and clears it.
 * Once none are left, the next level starts, or the game ends after the last one. The game also
 * ends when the level's time runs out. Before each level its text is paged with TextPager until
 * fire is pressed. tick advances play, handleInput serves the text, and paintSplash draws the map,
 * the player and the score lines.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LevelScreen extends FormattingScreen
{
	/**
	 * Cell size in pixels, player square size, pixels moved per tick on each axis, and points per
	 * present.
	 */
	private static final int TILE = 16, SIZE = 12, SPEED = 2, POINTS = 100;
	private GameLevels levels;
	private TileCollider collider = new TileCollider();
	private TextPager pager;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private byte[] tiles;
	/**
	 * timeLeft is in milliseconds; nextLevel is one past the furthest level index started.
	 */
	private int startLevel, level, columns, score, best, nextLevel, presents, timeLeft, x, y;
	/**
	 * intro is true while the level's text shows, and play waits until it is cleared.
	 */
	private boolean running, intro;

	public LevelScreen()
	{
		addCommand(BaseScreen.backCommand);
	}

	public void setGameLevels(GameLevels levels)
	{
		this.levels = levels;
	}

	/**
	 * The level (0 the first) at which the next new game starts.
	 */
	public void setLevel(int level)
	{
		startLevel = level;
	}

	public void onScoreChanged(int best)
	{
		this.best = best;
	}

	/**
	 * Starts a new game when none is in progress.
	 */
	public void onShow()
	{
		super.onShow();
		// Shows the screen without resetting the game while one is running, so play carries on.
		if(!running)
		{
			running = true;
			score = 0;
			// Score is reset only here, so it carries over from level to level.
			startLevel(startLevel);
		}
	}

	public void onHide()
	{
		super.onHide();
		// Once hidden, the next onShow starts a new game.
		running = false;
	}

	public boolean isRunning()
	{
		return running;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public int getScore()
	{
		return score;
	}

	/**
	 * How many levels are unlocked: the 1-based number of the furthest level reached.
	 */
	public int getNextLevel()
	{
		return nextLevel;
	}

	public void release()
	{
		collider.clearTiles();
		tiles = null;
	}

	private void startLevel(int n)
	{
		level = n;
		// Only rises: starting at index 1 makes it 2.
		if(n + 1 > nextLevel) nextLevel = n + 1;
		// A fresh copy, so clearing a present here leaves the stored map whole.
		tiles = levels.getTiles(n);
		columns = levels.getColumns(n);
		collider.setTileMap(tiles, columns, levels.getRows(n), TILE, TILE, levels.getTileFlags());
		presents = 0;
		// The count tells move when the level is cleared.
		for(int i = 0; i < tiles.length; ++i)
		{
			if(tiles[i] == GameLevels.PRESENT) ++presents;
		}
		int start = levels.getStart(n);
		// Centres the 12-pixel square in the start cell: an offset of (16 - 12) / 2 = 2. For
		// example, start 12 with 11 columns is column 1, row 1, giving x = y = 18.
		x = start % columns * TILE + (TILE - SIZE) / 2;
		y = start / columns * TILE + (TILE - SIZE) / 2;
		timeLeft = levels.getTimeLimit(n);
		// Built once, at the first level start, and sized by the canvas at that moment.
		if(pager == null) pager = new TextPager(font, getWidth() - 8, getHeight() / 2);
		// Level n uses text 3 + n.
		pager.wrapText(GameMIDlet.getAltString(3 + n));
		intro = true;
	}

	private void endGame()
	{
		running = false;
		skip();
	}

	public void tick(int dt, int keyState)
	{
		try
		{
			if(running && !intro && !finished)
			{
				move(keyState);
				// move may have ended the game or started a new level with its text, so both are
				// checked again before time counts. The time is then clamped at 0.
				if(running && !intro && (timeLeft -= dt) <= 0)
				{
					timeLeft = 0;
					SoundManager.playGameOverAlt();
					endGame();
				}
			}
			// Waits 10 ms on every tick, even when nothing plays; any exception here is swallowed.
			Thread.sleep(10);
		}
		catch(Exception e) {};
	}

	/**
	 * Moves the player by the direction keys held, clipped against the walls, and takes a
	 * present it touches.
	 */
	private void move(int keyState)
	{
		int dx = 0, dy = 0;
		// Reads the bits set by keyPressed; two keys together move diagonally.
		if((keyState & (1 << LEFT)) != 0) dx -= SPEED;
		if((keyState & (1 << RIGHT)) != 0) dx += SPEED;
		if((keyState & (1 << UP)) != 0) dy -= SPEED;
		if((keyState & (1 << DOWN)) != 0) dy += SPEED;
		collider.checkMove(x, y, SIZE, SIZE, dx, dy);
		x += collider.getAdjustedX();
		y += collider.getAdjustedY();
		// Checks the four corners: bit 0 of n picks the right edge (x + 11) and bit 1 the bottom
		// edge (y + 11). For example, x = y = 18 with n = 3 gives (29, 29), cell 1, 1.
		for(int n = 0; n < 4; ++n)
		{
			int index = (y + (n >> 1) * (SIZE - 1)) / TILE * columns + (x + (n & 1) * (SIZE - 1)) / TILE;
			if(tiles[index] == GameLevels.PRESENT)
			{
				tiles[index] = GameLevels.FLOOR;
				score += POINTS;
				SoundManager.playItemCollect();
				if(--presents == 0)
				{
					SoundManager.playLevelFinished();
					if(level + 1 < levels.count())
					{
						startLevel(level + 1);
					}
					else
					{
						SoundManager.playGameFinished();
						endGame();
					}
				}
				// At most one present per step; after startLevel the tiles belong to the new
				// level, so the remaining corners are not checked.
				return;
			}
		}
	}

	/**
	 * Before a level its text shows: down pages on, fire starts the level.
	 */
	public void handleInput(int keyState, int action)
	{
		if(intro)
		{
			// Outside the intro keys do nothing here, and inside it only down and fire act.
			if(action == DOWN) pager.scrollDown();
			else if(action == FIRE) intro = false;
		}
	}

	public void paintSplash(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Tiles are null before the first level and after release.
		if(tiles == null) return;
		if(intro)
		{
			pager.drawText(g, 4, 4);
			return;
		}
		for(int n = 0; n < tiles.length; ++n)
		{
			if(tiles[n] == GameLevels.WALL) g.setColor(96, 96, 160);
			else if(tiles[n] == GameLevels.PRESENT) g.setColor(224, 32, 32);
			else continue;
			// Floor is not drawn, so the black fill shows through.
			g.fillRect(n % columns * TILE, n / columns * TILE, TILE, TILE);
		}
		g.setColor(255, 224, 0);
		g.fillRect(x, y, SIZE, SIZE);
		g.setColor(255, 255, 255);
		g.setFont(font);
		// The text lines start just under the map: 9 rows × 16 gives 144.
		int top = tiles.length / columns * TILE;
		g.drawString(GameMIDlet.getAltString(0) + " " + formatNumber(score), 2, top, Graphics.LEFT | Graphics.TOP);
		g.drawString(GameMIDlet.getAltString(1) + " " + formatNumber(best), getWidth() - 2, top, Graphics.RIGHT | Graphics.TOP);
		// Whole seconds, truncated.
		g.drawString(GameMIDlet.getAltString(2) + " " + formatNumber(timeLeft / 1000), 2, top + font.getHeight(), Graphics.LEFT | Graphics.TOP);
	}
}
