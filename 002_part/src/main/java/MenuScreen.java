/*
 * Runs the splash, title and menu screen and the forms reached from its commands: level choice,
 * help, about, high scores and name entry. tick adds elapsed time to idleTimer, shows the splash
 * until 4000, starts the title music once and calls skip when the count crosses 5000; paintSplash
 * draws only when needsRedraw is set. Commands pick a level, call the midlet's requestGame and set
 * levelDone, which the midlet's update loop reads through isLevelDone. helpForm is shared by help,
 * about and scores and is emptied when its back command returns to returnScreen.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class MenuScreen extends BaseScreen
{
	// 0 - no level selected
	// 1 - new game level select
	// 2 - continue level select
	private int level, levelMode;
	private List levelList;
	private HighScoreTable scores;
	private TextField nameField;
	private Form nameForm, helpForm;
	private boolean levelDone;
	private Command selectCommand;
	/**
	 * idleTimer is set to 100000 to park it past the 4000 and 5000 thresholds.
	 */
	private int finalScore, finalLevel, idleTimer = 0;
	private String helpText;
	private FormattingScreen formatter;
	/**
	 * Screen to return to when the help, score or level list is closed.
	 */
	private Displayable returnScreen;
	private Image splashImage, titleImage;
	/**
	 * frameCount steps once the summed dt exceeds 20.
	 */
	private int frameCount, tickCounter;
	private boolean needsRedraw = true;
	/**
	 * Lets tick start the title music only once.
	 */
	private boolean firstTick = true;
	private boolean exiting = false;

	public void setHelpText(String helpText)
	{
		this.helpText = helpText;
	}

	public void setFormatter(FormattingScreen formatter)
	{
		this.formatter = formatter;
	}

	public int getLevel()
	{
		return level;
	}

	private void showLevelChooser()
	{
		// The list appears only for a new game with at least one unlocked level in settings[0];
		// otherwise the game is requested at once at level 0, new if levelMode was 1, continued if
		// 2.
		if(levelMode == 1 && BaseScreen.settings[0] >= 1)
		{
			levelMode = 0;
			levelList = new List(midlet.getString(6), Choice.IMPLICIT);
			if(selectCommand == null) selectCommand = new Command(midlet.getString(19), Command.OK, 1);
			levelList.addCommand(selectCommand);
			levelList.addCommand(BaseScreen.backCommand);

			levelList.setCommandListener(this);
			// Levels are listed highest first: with settings[0] = 3 the entries read 3, 2, 1.
			for(int n = BaseScreen.settings[0]; n > 0; --n)
			{
				levelList.append(midlet.getString(9) + " " + n, null);
			}

			Display display = Display.getDisplay(midlet);
			// Remembered so the list's back command can return to the screen it was opened from.
			returnScreen = display.getCurrent();
			display.setCurrent(levelList);
		}
		else
		{
			level = 0;
			midlet.requestGame(levelMode == 1);
			levelDone = true;
			levelMode = 0;
		}
	}

	public void resetIdleTimer()
	{
		idleTimer = 0;
	}

	/**
	 * BaseScreen sees each command first; synchronized on this screen.
	 */
	public synchronized void commandAction(Command c, Displayable d)
	{
		super.commandAction(c, d);

		if(c == BaseScreen.exitCommand)
		{
			midlet.requestExit();
		}
		else
		if(d == helpForm && c == BaseScreen.backCommand)
		{
			Display display = Display.getDisplay(midlet);
			// Returning to the menu resets the idle count so skip is not called right away.
			if(returnScreen == this) idleTimer = 0;
			display.setCurrent(returnScreen);
			returnScreen = null;
			// Emptied so the next help, about or score text does not append to this one.
			while(helpForm.size() > 0)
			{
				helpForm.delete(0);
			}
		}
		else
		if(c == BaseScreen.newGameCommand)
		{
			levelMode = 1;
			showLevelChooser();
		}
		else
		if(c == BaseScreen.continueCommand)
		{
			levelMode = 2;
			showLevelChooser();
		}
		else
		if(c == BaseScreen.helpCommand)
		{
			helpForm.setTitle(midlet.getString(1));
			helpForm.append(helpText);
			Display display = Display.getDisplay(midlet);
			returnScreen = display.getCurrent();
			display.setCurrent(helpForm);
		}
		else
		if(c == BaseScreen.scoresCommand)
		{
			showHighScores(Display.getDisplay(midlet).getCurrent());
		}
		else
		if(c == BaseScreen.aboutCommand)
		{
			helpForm.setTitle(midlet.getString(11));
			helpForm.append("Santa's Rush Hour v1.0.0\nCopyright 2003 Example Games\nwww.games.example");
			Display display = Display.getDisplay(midlet);
			returnScreen = display.getCurrent();
			display.setCurrent(helpForm);
		}
		else
		if(c == BaseScreen.soundOnCommand || c == BaseScreen.soundOffCommand)
		{
			// Toggles settings[1] between 0 and 1, where 1 enables sound; music on both screens is
			// paused around the change.
			BaseScreen.settings[1] = (BaseScreen.settings[1] + 1) % 2;
			pauseMusic();
			formatter.pauseMusic();
			SoundManager.setSoundEnabled(BaseScreen.settings[1] == 1);
			resumeMusic();
		}
		else
		if(c == BaseScreen.okCommand)
		{
			if(scores != null)
			{
				// Stored under the category given to showNameEntry; a failing save is ignored.
				scores.addScore(finalLevel, nameField.getString(), finalScore);
				try
				{
					scores.save();
				}
				catch(Exception e){};
			}

			// Closing this list returns to the menu screen.
			showHighScores(this);
		}
		else
		if(d == levelList)
		{
			Display display = Display.getDisplay(midlet);
			if(c == BaseScreen.backCommand)
			{
				level = 0;
				if(returnScreen != null)
				{
					display.setCurrent(returnScreen);
				}
				else
				{
					display.setCurrent(this);
				}
				returnScreen = null;
			}
			else
			{
				// The list is reversed: with settings[0] = 3, index 0 gives level 2 and index 2
				// gives level 0.
				level = BaseScreen.settings[0] - levelList.getSelectedIndex() - 1;
				display.setCurrent(this);
			}

			// The list is dismantled either way; only a selection marks the level done and
			// requests a new game.
			levelList.removeCommand(selectCommand);
			levelList.removeCommand(BaseScreen.backCommand);
			levelList.setCommandListener(null);
			levelList = null;

			if(c != BaseScreen.backCommand)
			{
				levelDone = true;
				midlet.requestGame(true);
			}
		}
	}

	private void showHighScores(Displayable returnTo)
	{
		helpForm.setTitle(midlet.getString(2));
		String buf = "";
		if(scores != null)
		{
			int ch = 0;
			// Only category 0 is shown, each line as rank, name and the formatter's text for the
			// score.
			for(int n = 0; n < scores.count(); ++n)
			{
				buf += "" + (n + 1) + ". ";
				buf += scores.getName(ch, n);
				buf += " - ";
				buf += formatter.formatNumber(scores.getScore(ch, n));
				buf += "\n";
			}
		}

		helpForm.append(buf);
		returnScreen = returnTo;
		Display.getDisplay(midlet).setCurrent(helpForm);
	}

	public void initResources(Object o) throws Exception
	{
		super.initResources(o);
		// load splash image
		try
		{
			splashImage = Image.createImage("/splash.png");
		}
		catch(Exception e)
		{
			splashImage = null;
		}

		// One form serves help, about and scores; its back command is handled in commandAction.
		helpForm = new Form("");
		helpForm.addCommand(BaseScreen.backCommand);
		helpForm.setCommandListener(this);

		// Player names are limited to 8 characters.
		nameField = new TextField(midlet.getString(8), "", 8, TextField.ANY);
		nameField.setMaxSize(8);

		nameForm = new Form(midlet.getString(7));
		nameForm.addCommand(BaseScreen.okCommand);
		nameForm.setCommandListener(this);
		nameForm.append(nameField);
	}

	public void setScores(HighScoreTable scores)
	{
		this.scores = scores;
	}

	public void onShow()
	{
		try
		{
			if(titleImage == null) titleImage = Image.createImage("/title.png");
		}
		catch(Exception e){};
		// Cleared so isLevelDone reports false until a new level choice.
		levelMode = 0;
		levelDone = false;
		needsRedraw = true;
		super.onShow();
	}

	public void resetCounter()
	{
		idleTimer = 0;
	}

	public void tick(int dt, int keyState)
	{
		try
		{
			tickCounter += dt;
			if(tickCounter > 20)
			{
				tickCounter = 0;
				++frameCount;
			}

			idleTimer += dt;

			// if splash screen shown, no interaction allowed
			if(splashImage != null)
			{
				// The splash is redrawn on every tick until idleTimer reaches 4000, then dropped
				// and the count restarted for the title.
				needsRedraw = true;
				if(idleTimer < 4000) return;

				splashImage = null;
				idleTimer = 0;
			}

			// Fires only on the tick that crosses 5000: with dt = 30 and idleTimer going from 4980
			// to 5010, 5010 - 30 = 4980 is below 5000, and later ticks fail that test.
			if(idleTimer >= 5000 && idleTimer - dt < 5000 && !exiting)
			{
				skip();
			}

			// start playing title music
			if(firstTick)
			{
				firstTick = false;
				SoundManager.playTitle();
			}

			// Without an open level choice the thread sleeps 10 ms after each tick.
			switch(levelMode)
			{
				case 1:
				case 2:
				{
					break;
				}
				default:
				{
					Thread.sleep(10);
				}
			}
		}
		catch(Exception e) {};
	}

	public void paintSplash(Graphics g)
	{
		// Clears to black on colour displays and white on others, then draws once per redraw
		// request.
		if(needsRedraw)
		{
			if(Display.getDisplay(midlet).isColor())
			{
				g.setColor(0, 0, 0);
			}
			else
			{
				g.setColor(255, 255, 255);
			}

			g.fillRect(0, 0, getWidth(), getHeight());
		}

		if(needsRedraw)
		{
			needsRedraw = false;
			drawSplash(g);
		}
	}

	private void drawSplash(Graphics g)
	{
		if(titleImage == null) return;

		int xStart, yStart;

		// compute drawing position
		xStart = (getWidth() - 176) / 2;
		yStart = (getHeight() - 208) / 2;

		if(splashImage != null)
		{
			// Splash timing by idleTimer: background only below 1000, the image from 1000 to 2999,
			// blank from 3000 until tick drops it at 4000.
			if(idleTimer >= 3000)
			{
				if(Display.getDisplay(midlet).isColor())
				{
					g.setColor(0, 0, 0);
				}
				else
				{
					g.setColor(255, 255, 255);
				}

				g.fillRect(0, 0, getWidth(), getHeight());
			}
			else
			if(idleTimer >= 1000)
			{
				int x2, y2;
				x2 = (176 - splashImage.getWidth()) / 2;
				y2 = (208 - splashImage.getHeight()) / 2;
				g.drawImage(
					splashImage,
					xStart + x2,
					yStart + y2,
					Graphics.LEFT | Graphics.TOP);
			}
		}
		else
		{
			int x = xStart + (176 - titleImage.getWidth()) / 2;
			int y = yStart + (208 - titleImage.getHeight()) / 2;
			g.drawImage(titleImage, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void handleInput(int keyState, int action)
	{
		// Any key input calls skip.
		skip();
	}

	public void showNotify()
	{
		super.showNotify();
		needsRedraw = true;
	}

	public void onHide()
	{
		super.onHide();
		SoundManager.stopSound();
		// Parks the idle count past both thresholds and drops the splash, so neither fires again
		// while hidden.
		idleTimer = 100000;
		splashImage = null;
	}

	/**
	 * level is the score category that the OK command stores under.
	 */
	public void showNameEntry(int level, int score)
	{
		finalScore = score;
		finalLevel = level;
		Display.getDisplay(midlet).setCurrent(nameForm);
		idleTimer = 100000;
	}

	public boolean isLevelDone()
	{
		return levelDone;
	}
}
