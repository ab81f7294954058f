/*
 * Entry point: each start gets the display, builds a GameCanvas, starts its thread and makes it
 * current; any exception during that setup is caught and ignored, leaving the display unchanged.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet
{
  protected Display display;
  private GameCanvas gameScreen;

  public final void destroyApp(boolean bUnconditional)
  {
    notifyDestroyed();
  }

  public final void pauseApp()
  {
  }

  public final void startApp()
  {
    display = Display.getDisplay(this);

    try
    {
      gameScreen = null;
      gameScreen = new GameCanvas(this);
      gameScreen.startThread();
      display.setCurrent(gameScreen);
    }
    catch(Exception e)
    {
    }
  }
}
