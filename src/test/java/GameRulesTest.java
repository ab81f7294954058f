import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks TileCollider clipping and wrapping, and TextPager wrapping and paging.
 */
public class GameRulesTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		// Started once for the class so that Font and the other lcdui classes work.
		Host.start("GameMIDlet");
	}

	/** 4 columns by 3 rows of 10 pixel tiles; tile 1 is a wall, tile 2 lets through right only. */
	static TileCollider collider()
	{
		TileCollider collider = new TileCollider();
		collider.setTileMap(new byte[] {
			0, 0, 1, 0,
			0, 0, 2, 0,
			1, 0, 0, 0}, 4, 3, 10, 10, new byte[] {0, 1, 2});
		return collider;
	}

	@Test
	public void tileColliderClipsEachDirectionAtTheWall()
	{
		TileCollider c = collider();
		// A 6 wide box at x 12 ends at pixel 17. The wall in column 2 starts at 20, so a move of 5
		// is cut to 2.
		assertTrue(c.checkMove(12, 0, 6, 6, 5, 0));
		assertEquals(2, c.getAdjustedX());
		assertTrue(c.isHitHorizontal());
		// Rows 2 to 2; the wall in column 0 ends at 9, so from x 13 only 3 pixels are left.
		assertTrue(c.checkMove(13, 21, 6, 6, -5, 0));
		assertEquals(-3, c.getAdjustedX());
		// The wall at column 0 of row 2 starts at y 20, and the box ends at 17, giving 2.
		assertTrue(c.checkMove(2, 12, 6, 6, 0, 5));
		assertEquals(2, c.getAdjustedY());
		// The wall at column 2 of row 0 ends at y 9, so from y 13 the move up is cut to 3.
		assertTrue(c.checkMove(22, 13, 6, 6, 0, -5));
		assertEquals(-3, c.getAdjustedY());
		// Column 1 of row 2 is floor, so the full move goes through.
		assertFalse(c.checkMove(12, 12, 6, 6, 0, 5));
		assertEquals(5, c.getAdjustedY());
	}

	@Test
	public void tileColliderLetsAOneWayTileThroughAndWrapsAtTheEdges()
	{
		TileCollider c = collider();
		// Tile 2 lets a move right through.
		assertFalse(c.checkMove(12, 12, 6, 6, 5, 0));
		assertEquals(5, c.getAdjustedX());
		// The same tile stops a move left: it ends at x 29, and 33 - 30 = 3.
		assertTrue(c.checkMove(33, 12, 6, 6, -8, 0));
		assertEquals(-3, c.getAdjustedX());
		// 42 wraps to 2 on a 40 pixel wide map: the wall at column 2 of row 0 stops a move right.
		assertTrue(c.checkMove(52, 0, 6, 6, 5, 0));
		assertEquals(2, c.getAdjustedX());
		// -18 wraps to 12 on a 30 pixel high map: the wall at column 0 of row 2 stops a move down.
		assertTrue(c.checkMove(2, -18, 6, 6, 0, 5));
		assertEquals(2, c.getAdjustedY());
		// Moving right off the bottom row meets the wall at its column 0.
		assertTrue(c.checkMove(33, 22, 6, 6, 5, 0));
		assertEquals(1, c.getAdjustedX());
	}

	@Test
	public void textPagerWrapsOnSpacesAndPagesByWholePages() throws Exception
	{
		Font font = Font.getDefaultFont();
		String word = "word";
		int width = font.stringWidth(word + " " + word) + 1;
		// Wide enough for two words and a space, and high enough for two lines.
		TextPager pager = new TextPager(font, width, font.getHeight() * 2);
		pager.wrapText("word word word word word");
		// Taken once; the asserts after the later wrapText calls rely on it filling this same
		// array.
		String[] lines = (String[])Host.get(TextPager.class, pager, "lines");
		assertEquals("word word", lines[0]);
		assertEquals("word word", lines[1]);
		assertEquals("word", lines[2]);
		// Three lines on two line pages make one more page, then no more.
		assertTrue(pager.scrollDown());
		assertFalse(pager.scrollDown());

		pager.wrapText("unbreakablewordthatisfartoowide and more");
		assertEquals("unbreakablewordthatisfartoowide and more", lines[0]);
		assertFalse(pager.scrollDown());

		pager.wrapText("word unbreakablewordthatisfartoowide");
		assertEquals("word", lines[0]);
		assertEquals("unbreakablewordthatisfartoowide", lines[1]);
	}
}
