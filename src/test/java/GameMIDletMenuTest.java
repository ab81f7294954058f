/*
 * Runs GameMIDlet without a window through Host and checks the menu and its services. The tests
 * cover the splash, then the title with its commands and music, and the help, about and score
 * forms with back. They also cover sound toggling, exit, pausing the menu loop, each SoundManager
 * clip, HighScoreTable ranking and storage, and level unlocking. Each test resets the static
 * settings, starts a new MIDlet and asks it to exit afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.sound.Sound;

public class GameMIDletMenuTest
{
	GameMIDlet midlet;
	MenuScreen menu;

	static Sound sound(String name) throws Exception
	{
		// Reads a static SoundManager field by name, passing null as the object.
		return (Sound)Host.get(SoundManager.class, null, name);
	}

	@Before
	public void start() throws Exception
	{
		// The settings array is static and outlives a MIDlet, so each test starts with no levels
		// unlocked and sound on.
		BaseScreen.settings[0] = 0;
		BaseScreen.settings[1] = 1;
		midlet = (GameMIDlet)Host.start("GameMIDlet");
		// The first screen shown is expected to be the menu.
		menu = (MenuScreen)Host.current();
	}

	@After
	public void stop()
	{
		midlet.requestExit();
	}

	@Test
	public void startShowsTheSplashThenTheTitleWithItsCommandsAndMusic() throws Exception
	{
		assertTrue(Host.get(MenuScreen.class, menu, "splashImage") != null);
		// Commands appear in the order initResources adds them; the sound command reads "off"
		// because sound is on, and continue is absent without a game.
		assertEquals(Arrays.asList("New game", "Help", "High scores", "About", "Sound off", "Exit"), Host.commands(menu));
		// The splash image must be released within six seconds.
		assertTrue(Host.await(() -> Host.get(MenuScreen.class, menu, "splashImage") == null, 6000));
		assertTrue(Host.await(() -> sound("currentSound") == sound("titleSound"), 1000));
		assertTrue(sound("titleSound").isPlaying());
	}

	@Test
	public void helpAboutAndHighScoresOpenTheirFormAndBackReturnsToTheMenu() throws Exception
	{
		Command[] commands = {BaseScreen.helpCommand, BaseScreen.aboutCommand, BaseScreen.scoresCommand};
		String[] titles = {"Help", "About", "High scores"};
		// A fragment expected in each form's text; for scores this is the first row of the default
		// table.
		String[] texts = {"Walk with the arrow keys", "v1.0.0", "1. aaa - 0\n"};
		for(int n = 0; n < commands.length; ++n)
		{
			Host.command(commands[n]);
			assertTrue(Host.await(() -> Host.current() instanceof Form, 2000));
			Form form = (Form)Host.current();
			assertEquals(titles[n], form.getTitle());
			assertTrue(((StringItem)form.get(0)).getText().contains(texts[n]));
			Host.command(BaseScreen.backCommand);
			assertTrue(Host.await(() -> Host.current() == menu, 2000));
			// Going back is expected to leave the form empty.
			assertEquals(0, form.size());
		}
	}

	@Test
	public void soundOffStopsTheClipAndOnBringsItBack() throws Exception
	{
		// The title is started first, so the off command can be seen stopping it.
		SoundManager.playTitle();
		Host.command(BaseScreen.soundOffCommand);
		assertFalse(sound("titleSound").isPlaying());
		// The command also clears the sound flag, besides swapping its label.
		assertEquals(0, BaseScreen.settings[1]);
		assertTrue(Host.commands(menu).contains("Sound on"));
		assertFalse(Host.commands(menu).contains("Sound off"));
		SoundManager.playItemCollect();
		// With sound off, play calls start no clip.
		assertFalse(sound("itemSound").isPlaying());

		Host.command(BaseScreen.soundOnCommand);
		assertTrue(sound("titleSound").isPlaying());
		assertTrue(Host.commands(menu).contains("Sound off"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Host.command(BaseScreen.exitCommand);
		// Exit is seen when the emulator's current MIDlet changes.
		assertTrue(Host.await(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000));
	}

	@Test
	public void pauseStopsTheMenuAndResumeBringsItBackAsItWas() throws Exception
	{
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		// Gives the loop time to notice the pause before the frame count is taken.
		Thread.sleep(200);
		int paused = (Integer)Host.get(MenuScreen.class, menu, "frameCount");
		Thread.sleep(200);
		assertEquals(paused, Host.get(MenuScreen.class, menu, "frameCount"));
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertSame(menu, Host.current());
		assertEquals(Arrays.asList("New game", "Help", "High scores", "About", "Sound off", "Exit"), Host.commands(menu));
		// Frames must advance again once the MIDlet is started again.
		assertTrue(Host.await(() -> (Integer)Host.get(MenuScreen.class, menu, "frameCount") > paused, 2000));

		// A resume that comes before the loop has seen the pause still leaves one loop running.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		Thread.sleep(200);
		// Counts threads with GameMIDlet.run on their stack; only one may remain after a quick
		// pause and start.
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
			.anyMatch(f -> f.getClassName().equals("GameMIDlet") && f.getMethodName().equals("run"))).count());
	}

	@Test
	public void eachPlayMethodPlaysItsClipAndSoundOffStopsIt() throws Exception
	{
		// Paired by index with plays: two play methods share the item clip, and the alternate
		// game-over plays gameOverSound.
		String[] clips = {"jnrSavedSound", "itemSound", "hiddenLevelSound", "itemSound", "gameFinishedSound",
			"levelFinishedSound", "bonusSound", "damageSound", "gameOverSound", "titleSound"};
		Runnable[] plays = {SoundManager::playJnrSaved, SoundManager::playItemCollect, SoundManager::playHiddenLevel,
			SoundManager::playItemSound, SoundManager::playGameFinished, SoundManager::playLevelFinished,
			SoundManager::playBonus, SoundManager::playGameOver, SoundManager::playGameOverAlt, SoundManager::playTitle};
		for(int n = 0; n < plays.length; ++n)
		{
			plays[n].run();
			assertSame(sound(clips[n]), sound("currentSound"));
			assertTrue(clips[n], sound(clips[n]).isPlaying());
		}
		// Disabling stops the current clip; sound is enabled again for later tests.
		SoundManager.setSoundEnabled(false);
		assertFalse(sound("titleSound").isPlaying());
		SoundManager.setSoundEnabled(true);
	}

	@Test
	public void highScoreTableRanksSavesAndReloads() throws Exception
	{
		// One category of three entries, defaulting to "aaa" at 50, with higher scores first.
		HighScoreTable table = new HighScoreTable("rankTest", "aaa", 50, 1, 3, true);
		// A tie with the last entry does not qualify.
		assertFalse(table.qualifies(0, 50));
		assertTrue(table.qualifies(0, 51));
		table.addScore(0, "one", 70);
		table.addScore(0, "two", 90);
		// 80 lands between 90 and 70; all the default 50s have dropped out.
		table.addScore(0, "mid", 80);
		assertEquals("two", table.getName(0, 0));
		assertEquals("mid", table.getName(0, 1));
		assertEquals(70, table.getScore(0, 2));
		table.save();
		// Different defaults prove the values come from the saved record.
		HighScoreTable again = new HighScoreTable("rankTest", "x", 0, 1, 3, true);
		assertEquals("mid", again.getName(0, 1));
		assertEquals(90, again.getScore(0, 0));

		// With lower scores first, 10 beats 50 and goes to the top, pushing one default down.
		HighScoreTable lowFirst = new HighScoreTable("lowFirst", "aaa", 50, 1, 2, false);
		assertTrue(lowFirst.qualifies(0, 10));
		lowFirst.addScore(0, "low", 10);
		assertEquals("low", lowFirst.getName(0, 0));
		assertEquals(50, lowFirst.getScore(0, 1));
	}

	@Test
	public void finishedFlagOnlyRaisesTheUnlockedLevels()
	{
		// Unlocking is only ever raised, so the later 1 leaves 3.
		menu.unlockLevels(3);
		menu.unlockLevels(1);
		assertEquals(3, BaseScreen.settings[0]);
	}
}
