import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless host once per test run and waits until its game
 * loop runs.
 */
public class MidletHarness {
  private static MainMidlet midlet;

  public static synchronized MainMidlet midlet() throws InterruptedException {
    if (midlet == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
      midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
      for (int i = 0; i < 100 && !(canvas(midlet) != null && canvas(midlet).ticks > 0); i++)
        Thread.sleep(50);
    }
    return midlet;
  }

  public static GameCanvas canvas(MainMidlet midlet) {
    return (GameCanvas) Display.getDisplay(midlet).getCurrent();
  }
}
