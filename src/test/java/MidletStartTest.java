import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MidletStartTest
{
	static int state() throws Exception
	{
		return ((Byte)Host.get(GameCanvas.class, null, "GAME_STATE")).intValue();
	}

	@Test
	public void startsThroughSplashAndInitToTheMainMenu() throws Exception
	{
		Host.start("Midlet");
		// A phone that reports no locale gets the English strings; they are read after the splash.
		System.clearProperty("microedition.locale");
		assertTrue(Host.current() instanceof GameCanvas);
		StringBuilder seen = new StringBuilder();
		assertTrue(Host.await(() -> {
			String s = "," + state();
			// A state is added only when it differs from the last one recorded.
			if(!seen.toString().endsWith(s)) seen.append(s);
			return state() == 1;
		}, 20000));
		Host.press(Host.FIRE);
		assertTrue(Host.await(() -> state() == 2, 2000));
		assertTrue(seen.toString(), seen.toString().equals(",15,9,1"));
	}
}
