/*
 * Checks AnimationPlayer through the frame its sequence shows. The game's life icon stays on one
 * frame and never finishes. A timed player finishes on its third advance and then stays on its alt
 * sequence. A copy keeps its own progress but shares the frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AnimationPlayerTest {
  /** Sequence k shows frame k. */
  private static final byte[][][] SEQUENCES = {{{0}}, {{1}}, {{2}}};

  /**
   * Maps the player's current frame back to its index through FrameSequenceTest.shown, so -1 means
   * none of its frames.
   */
  private static int shown(AnimationPlayer player) {
    return FrameSequenceTest.shown(player.sequence);
  }

  @Test
  public void theLifeIconsOfTheGameNeverChange() throws Exception {
    GameCanvas canvas = MidletHarness.canvas(MidletHarness.midlet());
    // The copy is advanced, not the game's own icon, so the running MIDlet the other tests share
    // is left as it was.
    AnimationPlayer life = canvas.creature.animations[0].copy();
    ColorPalette frame = life.sequence.getCurrentFrame();
    life.advance(50);
    assertFalse(life.finished);
    assertSame(frame, life.sequence.getCurrentFrame());
  }

  @Test
  public void aTimedPlayerCountsDownToItsAltSequence() {
    AnimationPlayer player = new AnimationPlayer(3, 0, null, SEQUENCES, 3, true);
    player.sequence.loopSequence = 1;
    player.sequence.altSequence = 2;
    player.advance(1);
    assertEquals(1, shown(player));
    player.advance(1);
    assertFalse(player.finished);
    // Taken after two advances, one short of finishing, so a single advance of the copy must
    // finish it too.
    AnimationPlayer copy = player.copy();
    player.advance(1);
    assertTrue(player.finished);
    assertEquals(2, shown(player));
    player.advance(1);
    assertEquals(2, shown(player));

    // The copy goes on from where it was taken.
    assertFalse(copy.finished);
    copy.advance(1);
    assertTrue(copy.finished);
    assertSame(player.sequence.getFrames(), copy.sequence.getFrames());

    // After reset the countdown starts again: frame 0, not finished, and the next advance shows
    // the loop frame.
    player.reset();
    assertFalse(player.finished);
    assertEquals(0, shown(player));
    player.advance(1);
    assertEquals(1, shown(player));
    assertFalse(player.finished);
  }
}
