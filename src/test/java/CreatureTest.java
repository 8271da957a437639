/*
 * Checks Creature energy and its animation list, on a creature built the way startGame builds the
 * player. A FIRE step costs one energy, and it is refused off the view or with no energy left.
 * Energy is capped at 99 and cleared by reset. setAnimationCount fills new slots with copies of
 * the first player.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CreatureTest {

  /** A creature joined to the running game screen as the game joins its own. */
  private static Creature creature(boolean hasEnergy) throws Exception {
    Creature creature = new Creature(false, hasEnergy, false, true, false, 1);
    creature.screen = MidletHarness.canvas(MidletHarness.midlet());
    creature.initSequence(2);
    creature.initAnimations(1, 1, new byte[][][] {{{0}}});
    return creature;
  }

  /**
   * 352 world units is pixel 88, the middle of the 176-pixel-high view the tests pass.
   */
  private static Point centre() {
    Point point = new Point();
    point.x = 352;
    point.y = 352;
    return point;
  }

  @Test
  public void energyPaysForAStepOnTheScreen() throws Exception {
    Creature creature = creature(true);
    Point player = centre();
    creature.addEnergy(2);
    assertTrue(creature.tryConsume(player, 0, 0, 176));
    assertEquals(1, creature.energy);
    assertTrue(player.x != 352 || player.y != 352);
    // After a paid step the sequence shows frame 1 until refreshAnimation puts frame 0 back.
    assertSame(creature.sequence.getFrames()[1], creature.sequence.getCurrentFrame());
    creature.refreshAnimation();
    assertSame(creature.sequence.getFrames()[0], creature.sequence.getCurrentFrame());

    // A step off the view is refused and costs nothing.
    player = centre();
    // With the view starting at pixel 1000, the step lands outside it, so the player stays put and
    // energy stays 1.
    assertFalse(creature.tryConsume(player, 1000, 0, 176));
    assertEquals(1, creature.energy);
    assertEquals(352, player.x);

    // With no energy the step is refused even though it would stay on the view.
    creature.energy = 0;
    assertFalse(creature.tryConsume(player, 0, 0, 176));
    assertEquals(352, player.x);

    // Without the energy rule a step is taken on credit.
    Creature free = creature(false);
    assertTrue(free.tryConsume(player, 0, 0, 176));
    // The step is still charged, taking energy from 0 to -1.
    assertEquals(-1, free.energy);
  }

  @Test
  public void energyStopsAt99AndResetEmptiesIt() throws Exception {
    Creature creature = creature(true);
    // Adding 150 stops at 99 rather than wrapping or throwing.
    creature.addEnergy(150);
    assertEquals(99, creature.energy);
    creature.reset();
    assertEquals(0, creature.energy);
  }

  @Test
  public void theAnimationCountCopiesTheFirstPlayer() throws Exception {
    Creature creature = creature(true);
    AnimationPlayer first = creature.animations[0];
    creature.setAnimationCount(3);
    assertEquals(3, creature.animations.length);
    assertSame(first, creature.animations[0]);
    assertNotSame(first, creature.animations[2]);
    // The added copies are new players but share the first player's frames.
    assertSame(first.sequence.getFrames(), creature.animations[2].sequence.getFrames());
    // A count of 0 keeps the array and the first player but makes its sequence inactive.
    creature.setAnimationCount(0);
    assertEquals(0, creature.animationCount);
    assertSame(first, creature.animations[0]);
    assertFalse(first.sequence.active);
  }
}
