/*
 * Base canvas for the game's screens, turning key presses into a bit set of held game actions and
 * driving a tick, repaint and wait on each update call. Each update passes the milliseconds since
 * the previous call, and the held keys, to tick unless the screen is paused. Subclasses fill in
 * tick, paintSplash, handleInput and the show, hide and release hooks. The settings array, the
 * commands and the running flag are static, so every screen shares them. initResources must run
 * once before any command is used, because it is what creates them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class BaseScreen extends Canvas implements CommandListener
{
	// {number of levels unlocked, sound 1 on or 0 off}
	public static int[] settings = {0, 1};
	/**
	 * Null until the first initResources call, then shared by every screen; commandAction matches
	 * them by identity.
	 */
	public static Command newGameCommand, continueCommand, helpCommand, scoresCommand, aboutCommand,
		soundOnCommand, soundOffCommand, exitCommand, backCommand, okCommand;
	/**
	 * Read by onShow to decide whether the menu offers continue.
	 */
	private static boolean running;
	protected GameMIDlet midlet;
	protected boolean visible, finished;
	/**
	 * Set only by initResources, so onShow toggles continue only on a screen that carries the
	 * menu's commands.
	 */
	private boolean paused, menuCommands;
	/**
	 * Bit n is set while game action n is held.
	 */
	private int keys;
	private long lastUpdate = System.currentTimeMillis();

	public void setMidlet(GameMIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Whether a game is in progress; the menu shows continue only then.
	 */
	public static void setRunning(boolean b)
	{
		running = b;
	}

	public void unlockLevels(int levels)
	{
		// Only ever raises the count: unlocking 3 and then 1 leaves 3.
		if(levels > settings[0]) settings[0] = levels;
	}

	/**
	 * Makes the shared commands once and gives this screen the menu's set of them.
	 */
	public void initResources(Object o) throws Exception
	{
		// The commands are built once, and later screens reuse the same objects, which keeps the
		// identity checks in commandAction working across screens.
		if(newGameCommand == null)
		{
			newGameCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
			continueCommand = new Command(midlet.getString(3), Command.SCREEN, 2);
			helpCommand = new Command(midlet.getString(4), Command.SCREEN, 3);
			scoresCommand = new Command(midlet.getString(5), Command.SCREEN, 4);
			aboutCommand = new Command(midlet.getString(10), Command.SCREEN, 5);
			soundOnCommand = new Command(midlet.getString(12), Command.SCREEN, 6);
			// Sound on and off share priority 6, and only one of them is on a screen at a time.
			soundOffCommand = new Command(midlet.getString(13), Command.SCREEN, 6);
			exitCommand = new Command(midlet.getString(14), Command.EXIT, 7);
			backCommand = new Command(midlet.getString(15), Command.BACK, 1);
			okCommand = new Command(midlet.getString(16), Command.OK, 1);
		}
		menuCommands = true;
		addCommand(newGameCommand);
		addCommand(helpCommand);
		addCommand(scoresCommand);
		addCommand(aboutCommand);
		// With sound on (1) the menu offers "off", and with it off it offers "on".
		addCommand(settings[1] == 1 ? soundOffCommand : soundOnCommand);
		addCommand(exitCommand);
	}

	public void commandAction(Command c, Displayable d)
	{
		// Back ends the turn of the screen that showed it, not necessarily this one.
		if(c == backCommand && d instanceof BaseScreen)
		{
			((BaseScreen)d).skip();
		}
		else if(c == soundOnCommand || c == soundOffCommand)
		{
			// Only the command is swapped here; settings[1] is not touched by this method.
			removeCommand(c);
			addCommand(c == soundOnCommand ? soundOffCommand : soundOnCommand);
		}
	}

	/**
	 * One step of the update loop.
	 */
	public void update()
	{
		long now = System.currentTimeMillis();
		// lastUpdate moves on even while paused, so paused time never reaches tick as one large
		// dt.
		if(!paused) tick((int)(now - lastUpdate), keys);
		lastUpdate = now;
		repaint();
		// Blocks until the paint has run, so one step's frame is drawn before the next step
		// begins.
		serviceRepaints();
	}

	public void tick(int dt, int keyState) { }

	public void paintSplash(Graphics g) { }

	public void handleInput(int keyState, int action) { }

	protected void paint(Graphics g)
	{
		paintSplash(g);
	}

	protected void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		// For example, LEFT (2) sets bit 4; a key with no game action gives 0 and sets bit 0.
		keys |= 1 << action;
		handleInput(keys, action);
	}

	protected void keyReleased(int keyCode)
	{
		// Clears only the released action's bit, so other held keys keep moving.
		keys &= ~(1 << getGameAction(keyCode));
	}

	public void showNotify()
	{
		visible = true;
	}

	public void hideNotify()
	{
		visible = false;
	}

	public void pause()
	{
		paused = true;
		// A pause also clears a pending end of turn.
		finished = false;
	}

	public void resume()
	{
		paused = false;
		// The clock goes on from here; time spent paused does not count.
		lastUpdate = System.currentTimeMillis();
	}

	public boolean isBusy()
	{
		return paused;
	}

	/**
	 * Shows continue on the menu while a game is in progress.
	 */
	public void onShow()
	{
		paused = false;
		finished = false;
		// Held keys are dropped, so a key held when the screen was left is not still held when it
		// comes back.
		keys = 0;
		if(menuCommands)
		{
			if(running) addCommand(continueCommand);
			else removeCommand(continueCommand);
		}
	}

	public void onHide() { }

	/**
	 * Ends this screen's turn.
	 */
	public void skip()
	{
		finished = true;
	}

	public void release() { }

	public void pauseMusic()
	{
		SoundManager.stopSound();
	}

	public void resumeMusic()
	{
		// The title music plays again only when the sound flag is 1.
		if(settings[1] == 1) SoundManager.playTitle();
	}
}
