import java.lang.reflect.Field;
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
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7;

	/** Starts the MIDlet and waits until it shows a screen. */
	static MIDlet start(String midlet) throws Exception
	{
		// The emulator's MIDlet loader hands this property in; the system class loader does not.
		System.setProperty("microedition.locale", "en");
		Headless.main(new String[] {"--usesystemclassloader", midlet});
		await(() -> current() != null, 5000);
		return MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current()
	{
		return display().getCurrent();
	}

	static void command(Command c)
	{
		display().commandAction(c, current());
	}

	/** Holds the key for the given time, long enough for a game loop step to see it. */
	static void hold(int key, long ms) throws Exception
	{
		display().keyPressed(key);
		Thread.sleep(ms);
		display().keyReleased(key);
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
			if(System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
		return true;
	}
}
