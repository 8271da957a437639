/*
 * Drives GameCanvas by hand on the shared running MIDlet. Each test pauses the MIDlet so the loop
 * stops, then starts a new round with the player in the middle. It calls keyPressed and tick
 * directly and checks moves, lives, score, energy and the saved best score. After each test the
 * MIDlet is started again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameCanvasTest {
  private MainMidlet midlet;
  private GameCanvas canvas;

  @Before
  public void pauseWithPlayerInTheMiddleAndChasersAtHome() throws Exception {
    midlet = MidletHarness.midlet();
    canvas = MidletHarness.canvas(midlet);
    midlet.pauseApp();
    // Waits past one 50 ms tick so the loop thread sees stop and leaves before the test changes
    // state.
    Thread.sleep(100);
    canvas.newRound();
    // newRound puts the player at getWidth() * 2, which is 352 on this 176-pixel-wide screen.
    assertEquals(352, canvas.player.x);
  }

  @After
  public void resume() {
    midlet.startApp();
  }

  @Test
  public void keysMoveThePlayerAndFireStepsOnlyWithEnergy() {
    canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
    // LEFT moves 32 world units, one 8-pixel step: 352 to 320.
    assertEquals(320, canvas.player.x);
    canvas.creature.energy = 1;
    canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    // FIRE spends the single energy on another step in the last direction, to 288; the second
    // FIRE, with energy 0, leaves x alone.
    assertEquals(288, canvas.player.x);
    assertEquals(0, canvas.creature.energy);
    canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    assertEquals(288, canvas.player.x);
    // A step that would leave the screen is not taken.
    canvas.player.x = 8;
    canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
    // (8 - 32) >> 2 is -6, left of the view, so stepPlayer refuses the step.
    assertEquals(8, canvas.player.x);
  }

  @Test
  public void aCatchCostsALifeAndTheLastOneSavesTheBestScoreAndStartsARound() {
    SteeringController hold = null;
    for (int i = 0; i < canvas.chasers.length; i++)
      if (canvas.chasers[i].mode == SteeringController.MODE_HOLD)
        hold = canvas.chasers[i];
    canvas.creature.setAnimationCount(3);
    catchPlayer(hold);
    assertEquals(2, canvas.creature.animationCount);

    // With one life left, the catch ends the round: score 5 beats best 0 and is saved under
    // "best", and newRound resets to 3 lives and score 0.
    canvas.creature.setAnimationCount(1);
    canvas.score = 5;
    canvas.best = 0;
    catchPlayer(hold);
    assertEquals(3, canvas.creature.animationCount);
    assertEquals(0, canvas.score);
    assertEquals(5, canvas.best);
    assertEquals("5", midlet.getPref("best"));
  }

  @Test
  public void aChaserThatLastsItsRunScoresAndGivesEnergyAndGoesHome() {
    SteeringController chaser = canvas.chasers[0];
    canvas.score = 0;
    canvas.creature.energy = 0;
    // A counter of 1 runs out on this tick's tickCounter(1), so tick scores, gives energy,
    // restarts the chaser and sends it home.
    chaser.counter = 1;
    canvas.tick();
    assertEquals(1, canvas.score);
    assertEquals(1, canvas.creature.energy);
    assertFalse(chaser.finished);
    assertEquals(canvas.homes[0].x, chaser.core.x);
    assertEquals(canvas.homes[0].y, chaser.core.y);
  }

  /** Holds the chaser still within reach of the player until a tick reports the catch. */
  private void catchPlayer(SteeringController chaser) {
    int lives = canvas.creature.animationCount;
    for (int i = 0; i < 10 && canvas.creature.animationCount == lives; i++) {
      // Each try resets the counter and deactivates the chaser, so integrate leaves it 70 units,
      // 17 pixels, right of the player; the loop ends at the first lost life or after 10 ticks.
      chaser.resetCounter();
      chaser.active = false;
      chaser.core.x = canvas.player.x + 70;
      chaser.core.y = canvas.player.y;
      canvas.tick();
    }
  }
}
