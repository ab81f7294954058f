public class GameStartup
{
	/**
	 * The start-up work of the first start: the sound follows the settings' flag.
	 */
	public static void init()
	{
		// Only 1 means on; any other value turns the sound off.
		SoundManager.setSoundEnabled(BaseScreen.settings[1] == 1);
	}
}
