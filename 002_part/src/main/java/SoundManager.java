/*
 * Holds the game's tone sounds in static fields, loaded from resource files, and plays one per
 * game event. Each play method checks the sound switch, starts its sound and records it as
 * currentSound, so stopSound or turning sound off can stop it. loadSounds must run before any play
 * method, which uses its field directly.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager
{
	private static boolean soundEnabled = true;
	private static Sound hiddenLevelSound, itemSound, damageSound,
		gameOverSound, levelFinishedSound, gameFinishedSound, jnrSavedSound,
		titleSound, bonusSound;
    /**
     * Last sound started; cleared by stopSound.
     */
    private static Sound currentSound = null;

	/**
	 * Copies just the bytes that one read returned into a fresh array, since the buffer is reused
	 * between files and the sound takes the whole array.
	 */
	public static Sound loadSound(MIDlet l, String filename, byte[] buffer) throws Exception
	{
		DataInputStream stream = new DataInputStream(
			l.getClass().getResourceAsStream(filename)
		);

		byte[] a = new byte[stream.read(buffer)];
		System.arraycopy(buffer, 0, a, 0, a.length);
		Sound sound = new Sound(a, Sound.FORMAT_TONE);
		stream.close();
		return sound;
	}

	public static void loadSounds(MIDlet l)
	{
		try
		{
			// One 1000-byte buffer serves all nine loads; if one throws, the loads after it are
			// skipped and their fields stay null.
			byte[] buffer = new byte[1000];
			damageSound = loadSound(l, "/damage.ott", buffer);
			gameOverSound = loadSound(l, "/gameover.ott", buffer);
			hiddenLevelSound = loadSound(l, "/hiddenlevel.ott", buffer);
			itemSound = loadSound(l, "/item.ott", buffer);
			jnrSavedSound = loadSound(l, "/jnrsaved.ott", buffer);
			levelFinishedSound = loadSound(l, "/levelfinished.ott", buffer);
			gameFinishedSound = loadSound(l, "/gamefinished.ott", buffer);
			bonusSound = loadSound(l, "/bonus.ott", buffer);
			titleSound = loadSound(l, "/title.ott", buffer);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setSoundEnabled(boolean b)
	{
		soundEnabled = b;
		// Turning sound off stops whatever is playing; turning it on starts nothing.
		if(!b && currentSound != null)
			currentSound.stop();
	}

	public static void preload() { }
	public static void unload() { }

	public static void playJnrSaved()
	{
		if(soundEnabled)
		{
            jnrSavedSound.play(1);
			currentSound = jnrSavedSound;
		}
	}

	public static void playItemCollect()
	{
		if(soundEnabled)
		{
            itemSound.play(1);
			currentSound = itemSound;
		}
	}

	public static void playHiddenLevel()
	{
		if(soundEnabled)
        {
            hiddenLevelSound.play(1);
			currentSound = hiddenLevelSound;
        }
	}

	public static void playItemSound()
	{
		if(soundEnabled)
        {
            itemSound.play(1);
			currentSound = itemSound;
        }
	}

	public static void playGameFinished()
	{
		if(soundEnabled)
        {
            gameFinishedSound.play(1);
			currentSound = gameFinishedSound;
        }
	}

	public static void playLevelFinished()
	{
		if(soundEnabled)
		{
            levelFinishedSound.play(1);
			currentSound = levelFinishedSound;
		}
	}

	public static void playBonus()
	{
		if(soundEnabled)
        {
            bonusSound.play(1);
			currentSound = bonusSound;
        }
	}

	public static void playGameOver()
	{
		if(soundEnabled)
        {
            damageSound.play(1);
			currentSound = damageSound;
        }
	}

	public static void playGameOverAlt()
	{
		if(soundEnabled)
        {
            gameOverSound.play(1);
			currentSound = gameOverSound;
        }
	}

	public static void playTitle()
	{
		if(soundEnabled)
        {
            // The title tune is played with a count of 8, the others with 1.
            titleSound.play(8);
			currentSound = titleSound;
        }
	}

	public static void stopSound()
	{
		// Does nothing when no sound was started.
		if(currentSound != null)
		{
			currentSound.stop();
			currentSound = null;
		}
	}
}
