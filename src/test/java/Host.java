import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet of the suite in the emulator without a window, and presses its keys.
 */
final class Host
{
	/**
	 * Key codes handed to the display as pressed keys.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7;

	static
	{
		// The emulator's MIDlet loader hands this property in; the system class loader does not.
		System.setProperty("microedition.locale", "en");
		// Record stores go to files in a new folder under target, so they outlive a restart in this
		// run only.
		try
		{
			// createTempDirectory needs the target folder to exist already.
			System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath().toString());
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Starts the MIDlet and waits until it shows a screen of its own. */
	static MIDlet start(String midlet) throws Exception
	{
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		// The system class loader lets the tests cast to the MIDlet's classes and read their
		// fields.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", midlet});
		// The await result is ignored; whatever MIDlet is current after 5 seconds is returned.
		await(() -> MIDletBridge.getCurrentMIDlet() != before && current() != null, 5000);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** The labels of the commands the screen shows, in the order they were added. */
	static List<String> commands(Displayable d) throws Exception
	{
		// getCommands is not public, so it is reached by reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		List<String> labels = new ArrayList<String>();
		for(Object c : (Vector<?>)m.invoke(d))
		{
			labels.add(((Command)c).getLabel());
		}
		return labels;
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	static Displayable current()
	{
		return display().getCurrent();
	}

	static void command(Command c)
	{
		// Sends the command as if it were chosen on the screen now showing.
		display().commandAction(c, current());
	}

	/** Holds the key for the given time, long enough for a game loop step to see it. */
	static void hold(int key, long ms) throws Exception
	{
		display().keyPressed(key);
		Thread.sleep(ms);
		display().keyReleased(key);
		// The pause after the release lets a loop step see the key come up before the next key.
		Thread.sleep(120);
	}

	static void press(int key) throws Exception
	{
		hold(key, 150);
	}

	static Object get(Class<?> c, Object o, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// o is null for a static field.
		return f.get(o);
	}

	static void set(Class<?> c, Object o, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Waits up to the given time for the condition. */
	static boolean await(Callable<Boolean> condition, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while(!condition.call())
		{
			// Fails only after the deadline; the condition is polled every 20 ms.
			if(System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
		return true;
	}
}
