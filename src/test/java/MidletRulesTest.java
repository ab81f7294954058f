/*
 * Checks single rules of the game classes directly, outside play: level parsing, the settings and
 * high-score records, player and actor movement and damage, and text layout. The class setup
 * launches the MIDlet once, with no saved settings, before all tests. Each test then builds its
 * own objects. The record tests use their own store names, apart from the game's "cfg_lq32" and
 * "his_lq32".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MidletRulesTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		MidletJobsTest.launch();
	}

	@Test
	public void tileMapParsesTheLevelFileIntoStoredPlusOneCells() throws Exception
	{
		// Level 1 is 20 by 10 cells, and tiles[7][11] holds 11 here, the cell that play later
		// clears to 0.
		new TileMap((byte)1);
		assertEquals(20, TileMap.mapWidth);
		assertEquals(10, TileMap.mapHeight);
		assertEquals(28, TileMap.tiles[0][0]);
		assertEquals(0, TileMap.tiles[1][1]);
		assertArrayEquals(new byte[] {0, 0, 5, 6, 7, 2, 10, 0, 8, 0, 11}, java.util.Arrays.copyOfRange(TileMap.tiles[7], 1, 12));
		assertEquals(9, TileMap.tiles[7][18]);
		// A spawn marker outside the first window stays in the map until it scrolls into view.
		assertEquals(56, TileMap.tiles[4][10]);
		// tilesetFor maps 1 and 6 to 1, 7 and 12 to 2, 13 and 18 to 3, and both 0 and 19 to 0.
		assertArrayEquals(new byte[] {0, 1, 1, 2, 2, 3, 3, 0},
			new byte[] {TileMap.tilesetFor((byte)0), TileMap.tilesetFor((byte)1), TileMap.tilesetFor((byte)6), TileMap.tilesetFor((byte)7),
				TileMap.tilesetFor((byte)12), TileMap.tilesetFor((byte)13), TileMap.tilesetFor((byte)18), TileMap.tilesetFor((byte)19)});
	}

	@Test
	public void settingsRecordStartsWithTheDefaultsAndKeepsAnUpdate() throws Exception
	{
		// A store name with no record loads the defaults: level 1, 3 lives, 3 shots, health 49,
		// score 0, 0 worlds unlocked, sound 1.
		GameSettings settings = new GameSettings("cfg_rules");
		settings.load();
		assertArrayEquals(new int[] {1, 3, 3, 49, 0, 0, 1}, new int[] {settings.getLevel(), settings.getLives(),
			settings.getShots(), settings.getHealth(), settings.getScore(), settings.getWorldsUnlocked(), settings.getSound()});
		// updateSettings writes through to the store, so a fresh object loads the new values.
		settings.updateSettings(7, 2, 5, 20, 1234, 1, 0);
		GameSettings again = new GameSettings("cfg_rules");
		again.load();
		assertArrayEquals(new int[] {7, 2, 5, 20, 1234, 1, 0}, new int[] {again.getLevel(), again.getLives(),
			again.getShots(), again.getHealth(), again.getScore(), again.getWorldsUnlocked(), again.getSound()});
	}

	@Test
	public void highScoresStartWithStepsDownAndAnAddedScoreShiftsTheRest() throws Exception
	{
		HighScores table = new HighScores("his_rules");
		table.load();
		// The default table steps down by 300 from 3000.
		assertArrayEquals(new int[] {3000, 2700, 2400, 2100, 1800}, table.scores);
		assertEquals("FPX", table.names[4]);
		// Inserting 2500 at index 2 moves 2400 and 2100 down one row and drops 1800.
		table.addScore("ABC", 2500, 2);
		HighScores again = new HighScores("his_rules");
		again.load();
		assertArrayEquals(new int[] {3000, 2700, 2500, 2400, 2100}, again.scores);
		assertEquals("ABC", again.names[2]);
	}

	static Player2 player() throws Exception
	{
		return new Player2(Image.createImage("/hs.o"), 32, 32);
	}

	@Test
	public void playerIsHurtWhileItHasHealthAndIsKnockedBack() throws Exception
	{
		Player2 player = player();
		// With health 7 a hurt costs 5 and returns 1, leaving 2.
		player.health = 7;
		assertEquals(1, player.hurt(false));
		assertEquals(2, player.health);
		// The next step ignores the input and knocks back by -4 on frame 19 with canMove false.
		assertEquals(-4, player.moveOnGround(3, 0));
		assertEquals(19, player.getFrame());
		assertFalse(player.canMove);
		// A hurt during the knockback returns 0; the next steps return 1 and then 0, back on frame
		// 1; at health 0 hurt returns -1.
		assertEquals(0, player.hurt(true));
		assertEquals(1, player.moveOnGround(1, 0));
		assertEquals(0, player.moveOnGround(0, 0));
		assertEquals(1, player.getFrame());
		player.health = 0;
		assertEquals(-1, player.hurt(true));
	}

	@Test
	public void playerWalksRunsAttacksFallsAndOnlyHitsOnTheStrikeFrame() throws Exception
	{
		Player2 player = player();
		// A negative dx faces left on frames 0 to 2, dx 6 faces right on frames 3 to 5, and a
		// nonzero second argument gives frame 6.
		player.moveOnGround(-2, 0);
		assertFalse(player.facingRight);
		assertTrue(player.getFrame() <= 2);
		player.moveOnGround(6, 0);
		assertTrue(player.facingRight);
		assertTrue(player.getFrame() >= 3 && player.getFrame() <= 5);
		player.moveOnGround(6, 3);
		assertEquals(6, player.getFrame());

		// While attacking a step returns 4 on frame 8, with no new attack and no hit; three steps
		// later, frame 9 hits at 34 but not at 35.
		player.attacking = true;
		assertEquals(4, player.moveOnGround(0, 0));
		assertEquals(8, player.getFrame());
		assertFalse(player.canAttack());
		assertFalse(player.strikes(10));
		player.attacking = false;
		player.moveOnGround(0, 0);
		player.moveOnGround(0, 0);
		player.moveOnGround(0, 0);
		assertEquals(9, player.getFrame());
		assertTrue(player.strikes(34));
		assertFalse(player.strikes(35));
	}

	@Test
	public void playerDiesOverTwentyStepsOnFramesFourteenAndFifteen() throws Exception
	{
		Player2 player = player();
		// Frame 14 for steps 1 to 10 and 15 for steps 11 to 19; only the twentieth step returns
		// true.
		for(int n = 1; n < 20; ++n)
		{
			assertFalse(player.updateDying());
			assertEquals(n <= 10 ? 14 : 15, player.getFrame());
		}
		assertTrue(player.updateDying());
	}

	static Actor actor(int type) throws Exception
	{
		Actor actor = new Actor(Image.createImage("/gh.o"), 32, 32, 2, 30, 80, 2, 10);
		actor.setState(type);
		return actor;
	}

	@Test
	public void launchersNeitherMoveOnNorTakeDamageAndFaceTheirSide() throws Exception
	{
		// Types 57 and 58 never register a hit line; 57 moves right, never hits the player and
		// takes no damage.
		Actor launcher = actor(57);
		assertFalse(launcher.checkHitLine(0, 32));
		assertTrue(launcher.movingRight);
		assertFalse(launcher.hitsPlayer(true));
		assertFalse(launcher.applyDamage(false, 1));
		assertFalse(actor(58).checkHitLine(0, 32));
	}

	@Test
	public void actorsTakeDamageFromTheFrontAndTurnAtWallsAndEdges() throws Exception
	{
		Actor knight = actor(52);
		// At (0,10) the knight's hit line reaches 30 but not 42.
		knight.setPosition(0, 10);
		assertTrue(knight.checkHitLine(30, 10));
		assertFalse(knight.checkHitLine(42, 10));
		knight.faceTarget(100, 0);
		assertTrue(knight.movingRight);
		// Damage with true is refused; with false it lands and leaves health 1, and while
		// sequencing it still returns true but health stays.
		assertFalse(knight.applyDamage(true, 1));
		assertTrue(knight.applyDamage(false, 1));
		assertEquals(1, knight.health);
		knight.sequencing = true;
		assertTrue(knight.applyDamage(false, 1));
		assertEquals(1, knight.health);

		// turnAt(false, true, 50) turns the knight right and (true, false, 50) turns it left; the
		// beast, type 55, does not turn on the first.
		knight.turnAt(false, true, 50);
		assertTrue(knight.facingRight);
		knight.turnAt(true, false, 50);
		assertFalse(knight.facingRight);
		Actor beast = actor(55);
		beast.turnAt(false, true, 50);
		assertFalse(beast.facingRight);
	}

	@Test
	public void textRendererWrapsAtTheScreenWidthTenPixelsALine() throws Exception
	{
		// drawText returns the y below the text, 10 pixels a line: one line from 20 gives 30, and
		// a string wrapped at the 176-pixel width gives 40.
		TextRenderer.loadFonts(176);
		javax.microedition.lcdui.Graphics g = Image.createImage(176, 220).getGraphics();
		assertEquals(30, TextRenderer.drawText(g, "short line", 0, 20));
		assertEquals(40, TextRenderer.drawText(g, "a line of text that is longer than one screen width", 0, 20));
		// "ABC" measures 27 pixels, so it is centred at 74; "ab" right-aligns at 166; charIndex
		// maps '0' to 29 and '?' to 50.
		assertEquals((176 - 27) / 2, TextRenderer.centerX("ABC"));
		assertEquals(176 - 10, TextRenderer.rightAlignedX("ab"));
		assertEquals(50, TextRenderer.charIndex('?'));
		assertEquals(29, TextRenderer.charIndex('0'));
	}
}
