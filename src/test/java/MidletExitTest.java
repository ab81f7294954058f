/*
 * Launches the MIDlet and opens the main menu using MidletJobsTest's helpers, presses down three
 * times and then fire, and expects the MIDlet to end and GameCanvas's static game thread to be
 * null.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MidletExitTest
{
	@Test
	public void exitFromTheMainMenuEndsTheMidlet() throws Exception
	{
		MidletJobsTest.launch();
		MidletJobsTest.toMenu();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertTrue(Host.await(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000));
		assertTrue(Host.get(GameCanvas.class, null, "gameThread") == null);
	}
}
