package com.nokia.mid.sound;

/**
 * Stand-in for a phone's sound device API, which no registry serves: it keeps the clip and
 * whether it is playing, and makes no sound.
 */
public class Sound
{
	public static final int FORMAT_TONE = 1;

	private final byte[] data;
	private boolean playing;

	public Sound(byte[] data, int format)
	{
		this.data = data;
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public void play(int loop)
	{
		// Stays playing until stop(), ignoring loop; a real device stops when the clip ends.
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}
}
