/*
 * Plays the game screen through the running MIDlet. The tests start games from the menu or the
 * level list and check movement, walls, presents, level advance and time running out. They check
 * that back, continue and a MIDlet pause keep the game without spending its time. They also check
 * that a qualifying score asks for a name and survives a restart. LevelScreen fields are read and
 * set by reflection to place the player and cut the clock short.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LevelScreenTest
{
	GameMIDlet midlet;
	MenuScreen menu;
	LevelScreen game;

	int field(String name) throws Exception
	{
		return (Integer)Host.get(LevelScreen.class, game, name);
	}

	@Before
	public void start() throws Exception
	{
		// With no levels unlocked, new game goes straight to the game screen.
		BaseScreen.settings[0] = 0;
		midlet = (GameMIDlet)Host.start("GameMIDlet");
		menu = (MenuScreen)Host.current();
		// The game screen is taken from the MIDlet's field, not from the display.
		game = (LevelScreen)Host.get(GameMIDlet.class, midlet, "gameScreen");
	}

	@After
	public void stop()
	{
		midlet.requestExit();
	}

	/** New game from the menu, then fire past the level's text. */
	void play() throws Exception
	{
		Host.command(BaseScreen.newGameCommand);
		assertTrue(Host.await(() -> Host.current() == game, 2000));
		// Fire clears the level's text so play begins.
		Host.press(Host.FIRE);
		assertFalse((Boolean)Host.get(LevelScreen.class, game, "intro"));
	}

	/** Puts the player on the cell; the next step of the loop takes what lies there. */
	void moveTo(int column, int row) throws Exception
	{
		// cell × 16 + 2 centres the 12-pixel square as startLevel does, so all four corners lie in
		// that cell.
		Host.set(LevelScreen.class, game, "x", column * 16 + 2);
		Host.set(LevelScreen.class, game, "y", row * 16 + 2);
	}

	@Test
	public void newGameStartsTheFirstLevelOrTheOneChosenFromTheList() throws Exception
	{
		Host.command(BaseScreen.newGameCommand);
		assertTrue(Host.await(() -> Host.current() == game, 2000));
		// The first game starts at index 0 and unlocks one level.
		assertEquals(0, field("level"));
		assertTrue(game.isRunning());
		assertEquals(1, game.getNextLevel());

		Host.command(BaseScreen.backCommand);
		assertTrue(Host.await(() -> Host.current() == menu, 2000));
		// With levels unlocked, new game shows a level list first.
		BaseScreen.settings[0] = 3;
		Host.command(BaseScreen.newGameCommand);
		assertTrue(Host.await(() -> Host.current() instanceof List, 2000));
		List list = (List)Host.current();
		assertEquals("Level 3", list.getString(0));
		Host.command(BaseScreen.backCommand);
		assertTrue(Host.await(() -> Host.current() == menu, 2000));

		Host.command(BaseScreen.newGameCommand);
		assertTrue(Host.await(() -> Host.current() instanceof List, 2000));
		((List)Host.current()).setSelectedIndex(1, true);
		Host.command(List.SELECT_COMMAND);
		assertTrue(Host.await(() -> Host.current() == game, 2000));
		assertEquals(1, field("level"));
		assertEquals(0, game.getScore());
	}

	@Test
	public void thePlayerMovesWallsStopItPresentsScoreAndTheLevelsFollowOn() throws Exception
	{
		play();
		// The player starts at 18 in level 0; the wall in column 6 begins at 96, so right stops at
		// 96 - 12 = 84, and left stops at 16, the end of column 0.
		Host.hold(Host.RIGHT, 600);
		assertEquals(84, field("x"));
		Host.hold(Host.LEFT, 600);
		assertEquals(16, field("x"));
		Host.hold(Host.DOWN, 600);
		// Down stops at the bottom wall: 128 - 12 = 116.
		assertEquals(116, field("y"));
		Host.hold(Host.UP, 600);
		assertEquals(16, field("y"));

		// Level 0's presents by column and row; the loop takes the first four, at 100 points each.
		int[][] presents = {{8, 2}, {3, 3}, {2, 6}, {8, 7}, {7, 7}};
		for(int n = 0; n < 4; ++n)
		{
			moveTo(presents[n][0], presents[n][1]);
			int score = 100 * (n + 1);
			assertTrue(Host.await(() -> game.getScore() == score, 2000));
		}
		moveTo(8, 4);
		// Taking the last present starts level index 1, raises nextLevel to 2 and shows the text
		// again.
		assertTrue(Host.await(() -> field("level") == 1, 2000));
		assertEquals(2, game.getNextLevel());
		assertTrue((Boolean)Host.get(LevelScreen.class, game, "intro"));

		Host.press(Host.FIRE);
		// 30 ms is used up by the next step, which ends the game and brings up a form.
		Host.set(LevelScreen.class, game, "timeLeft", 30);
		assertTrue(Host.await(() -> !game.isRunning(), 2000));
		assertTrue(Host.await(() -> Host.current() instanceof Form, 2000));
	}

	@Test
	public void backLeavesForTheMenuContinueResumesAndNewGameStartsAfresh() throws Exception
	{
		play();
		moveTo(3, 3);
		// One present gives 100.
		assertTrue(Host.await(() -> game.getScore() == 100, 2000));
		Host.command(BaseScreen.backCommand);
		assertTrue(Host.await(() -> Host.current() == menu, 2000));
		// The game stays running behind the menu, which then offers continue.
		assertTrue(game.isRunning());
		assertTrue(Host.commands(menu).contains("Continue"));
		int timeLeft = field("timeLeft");
		// Time spent in the menu that must not come off the clock.
		Thread.sleep(1500);

		Host.command(BaseScreen.continueCommand);
		assertTrue(Host.await(() -> Host.current() == game, 2000));
		assertEquals(100, game.getScore());
		// The position from before is kept: 3 × 16 + 2.
		assertEquals(3 * 16 + 2, field("x"));
		// Neither the time in the menu nor the time the phone kept the MIDlet paused counts.
		Thread.sleep(200);
		// Allows 500 ms of slack for the steps that did run.
		assertTrue(field("timeLeft") > timeLeft - 500);
		org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(midlet);
		access.pauseApp();
		timeLeft = field("timeLeft");
		Thread.sleep(1500);
		access.startApp();
		Thread.sleep(200);
		assertTrue(field("timeLeft") > timeLeft - 500);

		// Shows another screen; the menu is expected back with continue still offered.
		javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(new Form("other"));
		assertTrue(Host.await(() -> Host.current() == menu, 2000));
		assertTrue(Host.commands(menu).contains("Continue"));

		Host.command(BaseScreen.newGameCommand);
		assertTrue(Host.await(() -> Host.current() instanceof List, 2000));
		// Selects the default entry; score 0 and x 18 mean a new game at level 0's start cell.
		Host.command(List.SELECT_COMMAND);
		assertTrue(Host.await(() -> Host.current() == game, 2000));
		assertEquals(0, game.getScore());
		assertEquals(18, field("x"));
	}

	@Test
	public void aQualifyingScoreAsksForANameAndTheTableKeepsItAcrossARestart() throws Exception
	{
		play();
		moveTo(3, 3);
		assertTrue(Host.await(() -> game.getScore() == 100, 2000));
		// Time runs out with 100 points, beating the default table.
		Host.set(LevelScreen.class, game, "timeLeft", 30);
		assertTrue(Host.await(() -> Host.current() instanceof Form, 2000));
		assertFalse(game.isRunning());
		Form form = (Form)Host.current();
		((TextField)form.get(0)).setString("Ann");
		Host.command(BaseScreen.okCommand);
		assertTrue(Host.await(() -> Host.current() != form, 2000));
		// The scores form then lists the new name first.
		assertTrue(((javax.microedition.lcdui.StringItem)((Form)Host.current()).get(0)).getText().startsWith("1. Ann - 100\n"));

		midlet.requestExit();
		// A restart reads the table back from the record store files kept for this run.
		midlet = (GameMIDlet)Host.start("GameMIDlet");
		HighScoreTable table = (HighScoreTable)Host.get(GameMIDlet.class, midlet, "highScores");
		assertEquals(Arrays.asList("Ann", 100), Arrays.asList(table.getName(0, 0), table.getScore(0, 0)));
	}
}
