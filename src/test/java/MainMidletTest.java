import static org.junit.Assert.*;

import org.junit.Test;

public class MainMidletTest {

  @Test
  public void startBuildsTheGameOnTheLoaderThreadAndRunsIt() throws Exception {
    GameCanvas canvas = MidletHarness.canvas(MidletHarness.midlet());
    assertTrue(canvas.ready);
    assertNotNull(canvas.logo.palettes);
    assertEquals(4, canvas.chasers.length);
    for (int i = 0; i < canvas.sprites.length; i++)
      assertNotNull(canvas.sprites[i].getCurrentFrame().palettes);
    int ticks = canvas.ticks;
    Thread.sleep(200);
    assertTrue(canvas.ticks > ticks);
  }

  @Test
  public void pauseStopsTheLoopAndStartAppRunsItAgain() throws Exception {
    MainMidlet midlet = MidletHarness.midlet();
    GameCanvas canvas = MidletHarness.canvas(midlet);
    midlet.pauseApp();
    Thread.sleep(150);
    int paused = canvas.ticks;
    Thread.sleep(200);
    assertEquals(paused, canvas.ticks);
    midlet.startApp();
    Thread.sleep(200);
    assertTrue(canvas.ticks > paused);
  }
}
