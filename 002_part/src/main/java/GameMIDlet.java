/*
 * Drives the application lifecycle: the constructor loads locale strings, help text and the
 * high-score table and wires the menu and level screens together, then one update thread started
 * in startApp alternates between the menu (state 0) and the game (state 1). Requests reach the
 * loop through pendingAction, which run consumes via processPending, switching screens with
 * showMenu or showGame. Pausing sets a flag that ends the loop after its current pass, and
 * startApp joins that thread before starting a new one. An exit or destroy request ends the loop
 * with stopped set, which releases both screens.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
	private Display display;
	private LevelScreen gameScreen;
	private MenuScreen menuScreen;
	private boolean firstRun = true;
	private int state = -1;
	private boolean exitRequested = false;
	private boolean stopped = false, newGame;
	private Thread thread;
	private HighScoreTable highScores;
	/**
	 * Filled by the constructor from the locale resource; getAltString reads it statically, so the
	 * constructor must have run first.
	 */
	private static String[] strings;
	/**
	 * -1 means nothing queued, 0 asks for the menu and 1 for the game; set by requestGame and by
	 * run, taken and cleared in processPending.
	 */
	private int pendingAction = -1;
	/**
	 * Set while the platform is destroying the MIDlet, so run skips notifyDestroyed.
	 */
	private boolean destroyPending = false;
	/**
	 * Set by pauseApp; ends the run loop, which then pauses the current screen.
	 */
	private boolean paused = false;
	
	public String getString(int index)
	{
		return strings[index];
	}

	public static String getAltString(int index)
	{
		// Alternate strings start at index 20, so index 0 reads strings[20] and the resource must
		// hold at least 21 entries for it.
		return strings[20 + index];
	}

	public GameMIDlet()
	{
		DataInputStream stream;
		InputStream in;
		String lang, filename = null;
		try
		{
			// Load localized strings
			try
			{
				// The locale is cut to its two-letter language code, which names the string
				// resource: en-US loads /en.
				lang = System.getProperty("microedition.locale");
				if(lang.length() > 2)
				{
					lang = lang.substring(0, 2);
				}
			}
			catch(Exception e2)
			{
				// A missing property makes lang.length() throw, which lands here and falls back to
				// English.
				lang = null;
			}

			if(lang != null)
			{
				filename = "/" + lang.toLowerCase();
			}
			else
			{
				filename = "/en";
			}

			in = getClass().getResourceAsStream(filename);

			// Default to English if not found
			if(in == null)
			{
				in = getClass().getResourceAsStream("/en");
			}

			stream = new DataInputStream(in);
			// The resource starts with a count byte followed by that many UTF strings.
			strings = new String[stream.readByte()];
			for(int n = 0; n < strings.length; ++n)
			{
				strings[n] = stream.readUTF();
			}

			in.close();

			// Load help text
			in = getClass().getResourceAsStream(filename + ".hlp");
			// Help text uses the same language prefix with .hlp, is a single UTF string and also
			// falls back to English.
			if(in == null)
			{
				in = getClass().getResourceAsStream("/en.hlp");
			}

			stream = new DataInputStream(in);
			String helpText = stream.readUTF();
			in.close();

			// Try to create highscore table
			try
			{
				// A failure leaves highScores null, which showMenu, showGame and the menu screen
				// check before use.
				highScores = new HighScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
			}
			catch(Throwable t)
			{
				highScores = null;
			}

			display = Display.getDisplay(this);
			menuScreen = new MenuScreen();
			menuScreen.setMidlet(this);
			menuScreen.setHelpText(helpText);
			menuScreen.setScores(highScores);
			// initResources reads strings through the midlet, so setMidlet must come before it.
			menuScreen.initResources(null);
			menuScreen.setCommandListener(menuScreen);
			GameLevels levels = new GameLevels();
			gameScreen = new LevelScreen();
			gameScreen.setMidlet(this);
			gameScreen.setGameLevels(levels);
			// The menu screen handles commands for both screens.
			gameScreen.setCommandListener(menuScreen);

			SoundManager.loadSounds(this);

			// The level screen also serves as the number formatter for the score list.
			menuScreen.setFormatter(gameScreen);
			BaseScreen.setRunning(gameScreen.isRunning());
			menuScreen.unlockLevels(gameScreen.getNextLevel());

		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure while loading ends the MIDlet.
			notifyDestroyed();
		}
	}

	/**
	 * Called on first launch and on every resume; the update thread is recreated only after
	 * the loop that pauseApp stopped has ended.
	 */
	public void startApp()
	{
		try
		{
			if(thread != null && paused)
			{
				thread.join();
				thread = null;
			}
			// Cleared before the new thread starts, otherwise its loop would end at once.
			destroyPending = false;
			paused = false;
			stopped = false;
			// firstRun stays true until showGame runs, so a resume before any game shows the menu
			// afresh.
			if(firstRun)
			{
				menuScreen.onShow();
				GameStartup.init();
				display.setCurrent(menuScreen);
				pendingAction = -1;
				state = 0;
			}
			else
			{
				if(state == 0)
				{
					menuScreen.resume();
				}
				else
				{
					gameScreen.resume();
				}
			}
			if(thread == null)
			{
				thread = new Thread(this);
				thread.start();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public void pauseApp()
	{
		// Only sets the flag; run finishes its pass, leaves the loop and pauses the current screen
		// on its own thread.
		paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
		// Tells run() not to call notifyDestroyed, since the platform is already destroying the
		// MIDlet; set before the exit request that run() may see at once.
		destroyPending = true;
		exitRequested = true;
		try
		{
			if(thread != null)
			{
				// join waits for release().
				thread.join();
			}
			// A loop that ended on pause released nothing.
			if(!stopped)
			{
				// run already released both screens if it ended with stopped set, so this covers
				// only a loop that ended otherwise.
				gameScreen.release();
				menuScreen.release();
			}
		}
		catch(Exception e) {};
	}

	/**
	 * newGame tells showGame whether to start fresh at the chosen level or continue.
	 */
	public synchronized void requestGame(boolean newGame)
	{
		this.newGame = newGame;
		pendingAction = 1;
	}

	private void showMenu()
	{
		if(state == 0)
			return;

		state = 0;
		menuScreen.unlockLevels(gameScreen.getNextLevel());

		boolean qualifies = false;
		// A finished game that has stopped is hidden, and its score is offered to the table under
		// category 0.
		if(gameScreen.isFinished() && !gameScreen.isRunning())
		{
			gameScreen.onHide();
			BaseScreen.setRunning(gameScreen.isRunning());
			if(highScores != null && highScores.qualifies(0, gameScreen.getScore()))
			{
				qualifies = true;
			}
		}
		else
		{
			// not yet busy, pause game
			if(!gameScreen.isBusy())
			{
				// Pausing is skipped while the game is busy; either way the shared running flag
				// follows the game screen.
				gameScreen.pause();
				BaseScreen.setRunning(gameScreen.isRunning());
			}
			else
			{
				BaseScreen.setRunning(gameScreen.isRunning());
			}
		}

		menuScreen.onShow();
		menuScreen.resetCounter();

		// A qualifying score opens the name form instead of the menu; its OK command stores the
		// score and shows the list.
		if(qualifies)
		{
			menuScreen.showNameEntry(0, gameScreen.getScore());
		}
		else
		{
			display.setCurrent(menuScreen);
		}
	}

	private void processPending()
	{
		int action;
		// Taken and cleared at once, so an action queued meanwhile waits for the next pass.
		synchronized(this)
		{
			action = pendingAction;
			pendingAction = -1;
		}
		switch(action)
		{
			case 0:
				{
					showMenu();
					break;
				}
			case 1:
				{
					showGame();
					break;
				}
		}
	}

	public void requestExit()
	{
		exitRequested = true;
	}

	private void showGame()
	{
		BaseScreen.setRunning(true);
		menuScreen.onHide();
		state = 1;
		// A new game starts at the menu's chosen level, seeded with the best stored score
		// (category 0, rank 0) or 0 without a table; continuing resumes a paused game or, if the
		// last one finished, starts the chosen level.
		if(newGame)
		{
			// unfinished, new game
			if(!gameScreen.isFinished() && !firstRun)
			{
				// A game still in progress is hidden before the new one starts; on first run there
				// is none.
				gameScreen.onHide();
			}

			gameScreen.repaint();

			gameScreen.setLevel(menuScreen.getLevel());
			if(highScores != null)
			{
				gameScreen.onScoreChanged(highScores.getScore(0, 0));
			}
			else
			{
				gameScreen.onScoreChanged(0);
			}

			gameScreen.onShow();

			display.setCurrent(gameScreen);
		}
		else
		{
			// continue
			if(gameScreen.isFinished())
			{
				// finished, but continue - start new level
				gameScreen.setLevel(menuScreen.getLevel());
				gameScreen.onShow();
			}
			else
			{
				// paused game
				gameScreen.resume();
			}
			display.setCurrent(gameScreen);
		}

		// Later startApp calls resume the current screen instead of reinitialising the menu.
		firstRun = false;
	}

	public void run()
	{
		// Kept so BaseScreen is told only when the game's running flag changes.
		boolean showState = gameScreen.isRunning();
		while(!stopped && !paused)
		{
			boolean done = false;
			// A chosen level on the menu queues the game, and a finished game queues the menu,
			// unless another action is already queued.
			if(state == 0)
			{
				menuScreen.update();
				done = menuScreen.isLevelDone();
				if(done && pendingAction == -1) pendingAction = 1;

			}
			else if(state == 1)
			{
				gameScreen.update();
				done = gameScreen.isFinished();
				if(done && pendingAction == -1) pendingAction = 0;
			}

			if(done || pendingAction != -1)
			{
				// processPending switches state, so the next pass updates the other screen.
				processPending();
			}
			else
			{
				// is showstate changed
				if(showState != gameScreen.isRunning())
				{
					showState = gameScreen.isRunning();
					BaseScreen.setRunning(showState);
				}
			}

			// Exit hides the current screen and ends the loop after this pass.
			if(exitRequested)
			{
				if(state == 0)
				{
					menuScreen.onHide();
				}
				else
				{
					gameScreen.onHide();
				}
				stopped = true;
			}
		}
		// Release both screens and, unless destroyApp is already running, tell the platform the
		// MIDlet is done.
		if(stopped)
		{
			gameScreen.release();
			menuScreen.release();
			if(!destroyPending)
				notifyDestroyed();
		}
		// Ended by pause: the current screen is paused here, on the update thread.
		if(paused)
		{
			if(state == 0)
			{
				menuScreen.pause();
			}
			else
			{
				gameScreen.pause();
			}
		}
	}
}
