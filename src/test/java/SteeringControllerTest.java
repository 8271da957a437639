/*
 * Tests SteeringController, the chaser of the game, mostly on chasers built at the origin with
 * counter 100 and gain 30. It covers the phases of the idle mode and the catch window of seek,
 * flee and hold. It also checks falling back home, moving along the heading, steering by sector,
 * the counter ending a run, palette shifts and copies. One test instead drives the game's own
 * chasers through GameCanvas.tick with the loop paused.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SteeringControllerTest {
  /** By role: first, loop, alt and end. */
  private static final byte[][][] POSES = {{{0}}, {{0, 1}}, {{1}}, {{0}}};

  /** A chaser at the origin, heading 0, with gain 30 and a counter of 100. */
  private static SteeringController chaser(int mode) {
    // Arguments after the poses: counter 100, gain 30, mode and hue shift 0, the order in which
    // startGame passes spawn columns 5, 4, 2 and 3.
    return new SteeringController((byte) 2, (byte) 1, null, POSES, 100, 30, mode, 0);
  }

  private static Point at(int x, int y) {
    Point point = new Point();
    point.x = x;
    point.y = y;
    return point;
  }

  /** Updates with the target held still until a catch is reported; gives the number of calls. */
  private static int updatesToCatch(SteeringController chaser, Point target) {
    // Home is held at (-1000, 0) on every call; -1 means no catch within 20 calls.
    for (int calls = 1; calls <= 20; calls++)
      if (chaser.update(target, at(-1000, 0)))
        return calls;
    return -1;
  }

  @Test
  public void theFollowingChasersOfTheGameCloseIn() throws Exception {
    MainMidlet midlet = MidletHarness.midlet();
    GameCanvas canvas = MidletHarness.canvas(midlet);
    midlet.pauseApp();
    try {
      Thread.sleep(100);
      // The loop is paused and a new round started, so the chasers begin at home and only these 20
      // ticks move them.
      canvas.newRound();
      int[] before = new int[canvas.chasers.length];
      for (int i = 0; i < canvas.chasers.length; i++)
        before[i] = canvas.chasers[i].core.distanceTo(352, 352);
      for (int tick = 0; tick < 20; tick++)
        canvas.tick();
      for (int i = 0; i < canvas.chasers.length; i++) {
        int mode = canvas.chasers[i].mode;
        // Only flee and hold chasers must end nearer the player's middle position.
        if (mode == SteeringController.MODE_FLEE || mode == SteeringController.MODE_HOLD)
          assertTrue(canvas.chasers[i].core.distanceTo(352, 352) < before[i]);
      }
    } finally {
      midlet.startApp();
    }
  }

  @Test
  public void theIdleModeApproachesWithinReachAndBreaksAwayBeyondIt() {
    SteeringController idle = chaser(SteeringController.MODE_IDLE);
    Point home = at(0, 0);
    // Targets 600 and 450 units away keep it in the second phase; 300 units brings the third with
    // multi-frame animation, and 900 sends it back to the second.
    idle.update(at(600, 0), home);
    assertEquals(SteeringController.PHASE_SECOND, idle.state);
    assertTrue(idle.active);
    idle.update(at(450, 0), home);
    assertEquals(SteeringController.PHASE_SECOND, idle.state);
    idle.update(at(300, 0), home);
    assertEquals(SteeringController.PHASE_THIRD, idle.state);
    assertTrue(idle.core.multiFrame);
    idle.update(at(900, 0), home);
    assertEquals(SteeringController.PHASE_SECOND, idle.state);
    // With 99 of its 100 counts used, the same far target now gives the fourth phase.
    idle.tickCounter(99);
    idle.update(at(900, 0), home);
    assertEquals(SteeringController.PHASE_FOURTH, idle.state);

    SteeringController near = chaser(SteeringController.MODE_IDLE);
    // 450 kept the other chaser in the second phase but puts a fresh one in the third, so the
    // result depends on the phase a chaser starts from.
    near.update(at(450, 0), home);
    assertEquals(SteeringController.PHASE_THIRD, near.state);
  }

  @Test
  public void aCatchNeedsTheTargetInReachForTheWholeWindow() {
    SteeringController seek = chaser(SteeringController.MODE_SEEK);
    // At 70 units the seek chaser enters the third phase on its first update.
    seek.update(at(70, 0), at(0, 0));
    assertEquals(SteeringController.PHASE_THIRD, seek.state);
    // Seven more updates in reach report the catch; hold needs only 3.
    assertEquals(7, updatesToCatch(seek, at(70, 0)));
    // Having caught, it turns away from the target.
    assertEquals(SteeringController.PHASE_FOURTH, seek.state);
    // Rotation counts 1024ths of a turn, like SIN_TABLE's index: 384 is three eighths of a turn.
    assertEquals(384, seek.core.rotation);

    assertEquals(7, updatesToCatch(chaser(SteeringController.MODE_FLEE), at(70, 0)));
    assertEquals(3, updatesToCatch(chaser(SteeringController.MODE_HOLD), at(70, 0)));

    // Out of reach the window starts again at half its length.
    SteeringController flee = chaser(SteeringController.MODE_FLEE);
    // At 100 units the flee chaser is out of reach: no catch, and it stays active.
    assertFalse(flee.update(at(100, 0), at(0, 0)));
    assertTrue(flee.active);
    // With the window at half its length, the catch takes 4 calls here against 7 for a fresh
    // chaser.
    assertEquals(4, updatesToCatch(flee, at(70, 0)));
  }

  @Test
  public void tooCloseToTheTargetAChaserFallsBackHome() {
    SteeringController flee = chaser(SteeringController.MODE_FLEE);
    flee.core.x = 100;
    flee.update(at(150, 0), at(0, 0));
    // With the target 50 ahead and home at 0, x drops from 100 to 50 and the chaser goes inactive;
    // with home at 120, 20 away, x lands on 120.
    assertEquals(50, flee.core.x);
    assertFalse(flee.active);
    flee.core.x = 100;
    flee.update(at(140, 0), at(120, 0));
    assertEquals(120, flee.core.x);
  }

  @Test
  public void anActiveChaserMovesAlongItsHeading() {
    SteeringController chaser = chaser(SteeringController.MODE_FLEE);
    // An inactive chaser stays where it is.
    chaser.integrate();
    assertEquals(0, chaser.core.x);
    chaser.active = true;
    // 64 * 30 / 100 is 19.
    chaser.integrate();
    assertEquals(19, chaser.core.x);
    chaser.setHeading(-768);
    // -768 + 1024 gives rotation 256, a quarter turn.
    assertEquals(256, chaser.core.rotation);
    chaser.integrate();
    // At a quarter turn the step of 19 goes along -y, and x stays at 19.
    assertEquals(19, chaser.core.x);
    assertEquals(-19, chaser.core.y);
  }

  @Test
  public void steeringPicksTheHeadingOfTheTargetsSector() {
    SteeringController chaser = chaser(SteeringController.MODE_FLEE);
    chaser.core.x = 100;
    chaser.steerTowards(at(0, 0), false);
    // The target is straight left of (100, 0), so the heading is 512, half a turn; with true it is
    // 0, the opposite way.
    assertEquals(512, chaser.core.rotation);
    chaser.steerTowards(at(0, 0), true);
    assertEquals(0, chaser.core.rotation);
    chaser.core.x = 0;
    chaser.core.y = 100;
    chaser.steerTowards(at(0, 0), false);
    // From (0, 100) towards the origin, the chosen heading is 128.
    assertEquals(128, chaser.core.rotation);
  }

  @Test
  public void theCounterEndsARunAndRestartGoesBackToTheSecondPhase() {
    SteeringController chaser =
        new SteeringController((byte) 2, (byte) 1, null, POSES, 2, 30, SteeringController.MODE_IDLE, 0);
    chaser.tickCounter(1);
    assertFalse(chaser.finished);
    chaser.tickCounter(1);
    assertTrue(chaser.finished);
    assertFalse(chaser.active);
    // A finished run leaves the chaser inactive on frame 1; restart brings back the second phase,
    // the counter of 2 and frame 0.
    assertSame(chaser.core.getFrames()[1], chaser.core.getCurrentFrame());
    chaser.restart();
    assertFalse(chaser.finished);
    assertTrue(chaser.active);
    assertEquals(SteeringController.PHASE_SECOND, chaser.state);
    assertEquals(2, chaser.counter);
    assertSame(chaser.core.getFrames()[0], chaser.core.getCurrentFrame());
  }

  @Test
  public void paletteShiftsAndRestoreReachEveryFrame() throws Exception {
    MidletHarness.midlet();
    // The red chaser images.
    FrameSequence.instanceCount = 4;
    SteeringController chaser = chaser(SteeringController.MODE_FLEE);
    // A shift of 120 changes the first colour of palette 0 in both frames, and restorePalettes
    // brings the loaded colour back in both.
    chaser.shiftPalettes(120);
    for (int i = 0; i < 2; i++)
      assertEquals((short) 0xf0f0, chaser.core.getFrames()[i].palettes[0][0]);
    chaser.restorePalettes();
    for (int i = 0; i < 2; i++)
      assertEquals((short) 0xff00, chaser.core.getFrames()[i].palettes[0][0]);
  }

  @Test
  public void aCopyCarriesTheStateAndSharesTheFrames() {
    SteeringController chaser = chaser(SteeringController.MODE_SEEK);
    // The update leaves the seek chaser active in the third phase, so the copy moves on integrate,
    // 5 + 19 = 24, while the original stays at 5.
    chaser.update(at(70, 0), at(0, 0));
    chaser.core.x = 5;
    SteeringController copy = chaser.copy();
    assertEquals(SteeringController.PHASE_THIRD, copy.state);
    assertEquals(SteeringController.MODE_SEEK, copy.mode);
    assertEquals(100, copy.counter);
    assertSame(chaser.core.getFrames(), copy.core.getFrames());
    copy.integrate();
    assertEquals(24, copy.core.x);
    assertEquals(5, chaser.core.x);

    // A hold-mode copy keeps the window of 2, so each catch takes 3 calls.
    SteeringController hold = chaser(SteeringController.MODE_HOLD).copy();
    assertEquals(3, updatesToCatch(hold, at(70, 0)));
    // A second catch taking 3 calls again shows the window is set again after each catch.
    assertEquals(3, updatesToCatch(hold, at(70, 0)));
  }
}
