/*
 * Drives the whole MIDlet through the emulator host with key presses, then checks progress by
 * reading GAME_STATE and other canvas fields. launch writes a saved-settings record and restarts
 * the game. The helpers toMenu, newGame, resume and walkToTheEnd then move it between screens,
 * each waiting on a state code with a timeout. All tests share the "cfg_lq32" record and the
 * running MIDlet, so each test begins with launch and some check what the game itself saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MidletJobsTest
{
	/**
	 * Every wait polls this value; codes used here include 15 for the splash, 1 for the title, 2
	 * for the main menu, 0 for play and 7 for pause.
	 */
	static int state() throws Exception
	{
		return ((Byte)Host.get(GameCanvas.class, null, "GAME_STATE")).intValue();
	}

	static Object get(String name) throws Exception
	{
		return Host.get(GameCanvas.class, null, name);
	}

	static int cursorY() throws Exception
	{
		return ((AnimatedSprite)get("cursor")).getY();
	}

	/**
	 * Returns false if the state is not reached within ms, so callers wrap it in assertTrue.
	 */
	static boolean reach(int state, long ms) throws Exception
	{
		return Host.await(() -> state() == state, ms);
	}

	/**
	 * Starts the MIDlet with the given saved settings (level, lives, shots, health, score, worlds
	 * unlocked, sound), skips the splash and waits for the title.
	 */
	static void launch(int... saved) throws Exception
	{
		// The game is started once before the record is written and again after, so the run under
		// test begins from the values just written; with no arguments the record stays as the last
		// run saved it.
		Host.start("Midlet");
		if(saved.length > 0)
		{
			new GameSettings("cfg_lq32").updateSettings(saved[0], saved[1], saved[2], saved[3], saved[4], saved[5], saved[6]);
			Host.start("Midlet");
		}
		// Fire skips the splash once the canvas is shown.
		assertTrue(Host.await(() -> {
			Host.press(Host.FIRE);
			return state() != 15;
		}, 5000));
		// Leaving state 15 is not enough: the title, state 1, must follow.
		assertTrue(reach(1, 5000));
	}

	static void toMenu() throws Exception
	{
		Host.press(Host.FIRE);
		assertTrue(reach(2, 2000));
	}

	/** From the title: new game in world 1 up to the first frame of play. */
	static void newGame() throws Exception
	{
		// Relies on the cursor starting on the new-game entry, which holds when the saved level is
		// 1; FIRE opens the world list (10), FIRE picks world 1 and shows its intro (3), FIRE
		// starts play (0).
		toMenu();
		Host.press(Host.FIRE);
		assertTrue(reach(10, 2000));
		Host.press(Host.FIRE);
		assertTrue(reach(3, 10000));
		Host.press(Host.FIRE);
		assertTrue(reach(0, 2000));
	}

	@Test
	public void mainMenuCursorStepsWrapsAndSkipsContinueOnLevelOne() throws Exception
	{
		// With level 1 saved the cursor starts at 68, below the skipped continue entry, and steps
		// 30 pixels per entry down to 158.
		launch(1, 3, 3, 49, 0, 0, 1);
		toMenu();
		assertEquals(68, cursorY());
		Host.press(Host.DOWN);
		assertEquals(98, cursorY());
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		assertEquals(158, cursorY());
		// DOWN from 158 wraps to 68, and UP from 68 stays there because the entry at 38 is
		// skipped.
		Host.press(Host.DOWN);
		assertEquals(68, cursorY());
		Host.press(Host.UP);
		assertEquals(68, cursorY());

		// With level 5 saved continue is offered, so the cursor starts at 38 and UP wraps to 158.
		launch(5, 3, 3, 49, 0, 0, 1);
		toMenu();
		assertEquals(38, cursorY());
		Host.press(Host.UP);
		assertEquals(158, cursorY());
		Host.press(Host.DOWN);
		assertEquals(38, cursorY());
		// Two steps down from 38 reach 98, whose entry opens state 11.
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertTrue(reach(11, 2000));
	}

	@Test
	public void newGameListsTheWorldsWithLockedOnesThenTheIntroThenPlay() throws Exception
	{
		launch(1, 3, 3, 49, 0, 1, 1);
		toMenu();
		Host.press(Host.FIRE);
		assertTrue(reach(10, 2000));
		// Two steps down select the third world, which is locked with one world unlocked, so FIRE
		// leaves the list open.
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Thread.sleep(300);
		assertEquals(10, state());
		// An unlocked later world starts its first level without the intro.
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		assertTrue(reach(0, 10000));
		// The second world begins at level 7.
		assertEquals((byte)7, get("currentLevel"));
	}

	/** Lets the player land, walks right to the level's end and waits for the tally. */
	static void walkToTheEnd() throws Exception
	{
		// In the air only the tile at the player's middle is taken.
		Thread.sleep(1500);
		// keyPressed and keyReleased keep RIGHT held across frames, unlike press.
		Host.display().keyPressed(Host.RIGHT);
		// State 4 is the level-end tally; tallyDone turns true once it has finished counting.
		assertTrue(reach(4, 30000));
		Host.display().keyReleased(Host.RIGHT);
		assertTrue(Host.await(() -> (Boolean)get("tallyDone"), 3000));
	}

	@Test
	public void playingTheFirstLevelTakesItsItemsOpensTheDoorAndEndsIt() throws Exception
	{
		launch(1, 3, 3, 30, 0, 0, 1);
		newGame();
		Player2 player = (Player2)get("playerInstance");
		walkToTheEnd();
		// Taking the level's items raises score from 0 to 65, shots from 3 to 6 and health from 30
		// to 49, and the door cell at row 7, column 11 is cleared.
		assertEquals(65, get("score"));
		assertEquals(6, player.shots);
		assertEquals(49, player.health);
		assertTrue((Integer)get("mapPosX") > 0);
		assertEquals(0, TileMap.tiles[7][11]);
	}

	static GameSettings saved() throws Exception
	{
		// Reads the record back from storage, so it sees what the game saved.
		GameSettings settings = new GameSettings("cfg_lq32");
		settings.load();
		return settings;
	}

	/** From the title: continue the saved game. */
	static void resume() throws Exception
	{
		toMenu();
		// Continue is the first entry, at 38, when the saved level is above 1.
		assertEquals(38, cursorY());
		Host.press(Host.FIRE);
		assertTrue(reach(0, 10000));
	}

	@Test
	public void levelEndTalliesSavesAndLoadsTheNextLevelAndTheLastShowsTheFinalScreen() throws Exception
	{
		launch(17, 3, 3, 49, 990, 1, 1);
		resume();
		Player2 player = (Player2)get("playerInstance");
		walkToTheEnd();
		// The same walk adds 65 to 990 for 1055, and ending the level raises lives from 3 to 4.
		assertEquals(1055, get("score"));
		assertEquals(4, player.lives);
		// FIRE after the tally loads level 18, and the game saves level, lives, score and a second
		// unlocked world.
		Host.press(Host.FIRE);
		assertTrue(reach(0, 10000));
		assertEquals((byte)18, get("currentLevel"));
		GameSettings settings = saved();
		assertEquals(18, settings.getLevel());
		assertEquals(4, settings.getLives());
		assertEquals(1055, settings.getScore());
		assertEquals(2, settings.getWorldsUnlocked());

		// After the tally of level 18, FIRE shows the final screen (17) and FIRE again goes to
		// state 16.
		walkToTheEnd();
		Host.press(Host.FIRE);
		assertTrue(reach(17, 2000));
		Host.press(Host.FIRE);
		assertTrue(reach(16, 2000));
	}

	@Test
	public void deathReplaysTheLevelWithALifeLessOrEndsTheGame() throws Exception
	{
		// With health 0 and 3 lives, walking right leads to state 5, then the level replays with 2
		// lives and health 49.
		launch(2, 3, 3, 0, 0, 0, 1);
		resume();
		Host.display().keyPressed(Host.RIGHT);
		assertTrue(reach(5, 5000));
		Host.display().keyReleased(Host.RIGHT);
		assertTrue(reach(0, 10000));
		assertEquals((byte)2, get("currentLevel"));
		assertEquals(2, ((Player2)get("playerInstance")).lives);
		assertEquals(49, ((Player2)get("playerInstance")).health);

		// With no lives left the same walk ends in state 16.
		launch(2, 0, 3, 0, 0, 0, 1);
		resume();
		Host.hold(Host.RIGHT, 3000);
		assertTrue(reach(16, 5000));
	}

	@Test
	public void gameOverWithABeatenScoreTakesThreeLettersAndSavesTheTable() throws Exception
	{
		// Score 2000 beats the lowest default table score, 1800, so game over asks for a name.
		launch(2, 0, 3, 0, 2000, 0, 1);
		resume();
		Host.hold(Host.RIGHT, 3000);
		assertTrue(reach(16, 5000));
		// Holding UP moves the first letter past A, where letterIndex would be 0.
		Host.hold(Host.UP, 200);
		int letter = (Integer)get("letterIndex");
		assertTrue(letter > 0);
		// Three FIREs confirm the letters, the last two left at A, so letterIndex 2 gives "CAA"; a
		// fourth FIRE shows the table, state 14.
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		String name = (char)('A' + letter) + "AA";
		assertEquals(name, get("playerName"));
		Host.press(Host.FIRE);
		assertTrue(reach(14, 2000));
		HighScores table = new HighScores("his_lq32");
		table.load();
		// The new score takes the last row, index 4, and the saved game is reset to level 1.
		assertEquals(name, table.names[4]);
		assertEquals(2000, table.scores[4]);
		assertEquals(1, saved().getLevel());
	}

	@Test
	public void continueResumesTheSavedGameAndTheMenuEntriesOpenTheirScreens() throws Exception
	{
		launch(5, 2, 4, 20, 300, 0, 1);
		resume();
		Player2 player = (Player2)get("playerInstance");
		assertEquals((byte)5, get("currentLevel"));
		assertEquals(Arrays.asList(2, 4, 20, 300), Arrays.asList(player.lives, player.shots, player.health, get("score")));

		// launch() keeps the level-5 record, so continue is still offered and two DOWNs reach the
		// entry for state 11.
		launch();
		toMenu();
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertTrue(reach(11, 2000));
		// FIRE on that screen's first entry turns sound off, both in the canvas and in the saved
		// record.
		Host.press(Host.FIRE);
		Thread.sleep(200);
		assertEquals(0, get("soundEnabled"));
		assertEquals(0, saved().getSound());
		// The next entries open help (12), where DOWN and UP switch pages, then state 13, then one
		// back to the menu.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertTrue(reach(12, 2000));
		Host.press(Host.DOWN);
		assertTrue((Boolean)get("helpPageTwo"));
		Host.press(Host.UP);
		assertFalse((Boolean)get("helpPageTwo"));
		Host.press(Host.FIRE);
		assertTrue(reach(11, 2000));
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertTrue(reach(13, 2000));
		Host.press(Host.FIRE);
		assertTrue(reach(11, 2000));
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertTrue(reach(2, 2000));
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertTrue(reach(14, 2000));
		Host.press(Host.FIRE);
		assertTrue(reach(2, 2000));
	}

	@Test
	public void softKeysAndHidingPauseAGameThatResumesOrGoesToTheMenu() throws Exception
	{
		launch(3, 3, 3, 49, 0, 0, 1);
		resume();
		// SOFT1 pauses (7) and resumes (0) at once, with no wait needed.
		Host.press(Host.SOFT1);
		assertEquals(7, state());
		Host.press(Host.SOFT1);
		assertEquals(0, state());
		// SOFT2 pauses, and SOFT2 in the pause leaves for the menu with continue selected.
		Host.press(Host.SOFT2);
		assertEquals(7, state());
		Host.press(Host.SOFT2);
		assertTrue(reach(2, 3000));
		assertEquals(38, cursorY());

		Host.press(Host.FIRE);
		assertTrue(reach(0, 10000));
		// Showing another screen hides the canvas, which pauses the game; after the canvas
		// returns, SOFT1 resumes play.
		Displayable canvas = Host.current();
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("other"));
		assertTrue(reach(7, 2000));
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(canvas);
		Host.press(Host.SOFT1);
		assertEquals(0, state());
	}
}
