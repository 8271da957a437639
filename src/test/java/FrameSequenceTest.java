/*
 * Checks FrameSequence: the game's draw order after a tick, and how the first, loop, alt and end
 * roles hand a finished sequence on. It also covers per-frame masks, positions and distances,
 * copies that share frames, and sortByPriority. shown maps the current frame back to its index,
 * and AnimationPlayerTest reuses it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FrameSequenceTest {
  /** Sequence k shows frame k: sequences 0 and 1 for two steps, sequence 2 for one. */
  private static final byte[][][] SEQUENCES = {{{0, 0}}, {{1, 1}}, {{2}}};

  /** The index of the frame the sequence shows. */
  static int shown(FrameSequence sequence) {
    // Compares by identity, so -1 means the current frame is none of getFrames.
    for (int i = 0; i < sequence.getFrames().length; i++)
      if (sequence.getCurrentFrame() == sequence.getFrames()[i])
        return i;
    return -1;
  }

  private static FrameSequence withPriority(int priority) {
    // The priority is set by hand after construction, and sortByPriority orders by that field
    // alone.
    FrameSequence sequence = new FrameSequence(1, 0, null, SEQUENCES, false);
    sequence.priority = (byte) priority;
    return sequence;
  }

  @Test
  public void theGameDrawsItsSpritesInTheOrderOfTheirHeight() throws Exception {
    GameCanvas canvas = MidletHarness.canvas(MidletHarness.midlet());
    // tick and paint both lock the canvas, so holding the lock keeps the game loop and paint out
    // while this tick runs and the sprites are read.
    synchronized (canvas) {
      canvas.tick();
      for (int i = 0; i < canvas.sprites.length; i++) {
        // tick stores y >> 3 cast to byte, so the cast is repeated here; for y 352 that is 44.
        assertEquals((byte) (canvas.sprites[i].y >> 3), canvas.sprites[i].priority);
        if (i > 0)
          assertTrue(canvas.sprites[i - 1].priority <= canvas.sprites[i].priority);
      }
    }
  }

  @Test
  public void sequenceRolesHandOnAtTheEndOfASequence() {
    FrameSequence sequence = new FrameSequence(3, 0, null, SEQUENCES, false);
    sequence.firstSequence = 0;
    sequence.loopSequence = 1;
    sequence.altSequence = 2;
    sequence.endSequence = 1;
    sequence.setSequence(1);
    // Loop sequence 1 lasts two steps: the first advance still shows frame 1, and the second runs
    // it out.
    sequence.advanceFrame();
    assertEquals(1, shown(sequence));
    sequence.advanceFrame();
    // Frame 0 shows, so the finished loop sequence hands on to firstSequence 0.
    assertEquals(0, shown(sequence));
    // The alt sequence hands on to the end sequence.
    sequence.setSequence(2);
    sequence.advanceFrame();
    assertEquals(1, shown(sequence));
    // A loop sequence that is the last one replays.
    sequence.loopSequence = 2;
    sequence.setSequence(2);
    sequence.advanceFrame();
    assertEquals(2, shown(sequence));
    // Past the last sequence the object is deactivated.
    sequence.setSequence(3);
    assertFalse(sequence.active);
    // Deactivating leaves the last shown frame in place.
    assertEquals(2, shown(sequence));
  }

  @Test
  public void masksPositionAndCopies() {
    boolean[][][] masks = {{{false, true}}, {{false, false}}, {{false}}};
    FrameSequence sequence = new FrameSequence(3, 0, masks, SEQUENCES, false);
    assertFalse(sequence.isCurrentMasked());
    sequence.setFrameIndex(1);
    // setFrameIndex(1) moves onto an entry whose mask is true.
    assertTrue(sequence.isCurrentMasked());

    sequence.setPosition(30, 40, 0, 0);
    // distanceTo is Euclidean: an offset of 30 by 40 gives 50, and (33, 44) from (30, 40) gives 5.
    assertEquals(50, sequence.distanceTo(0, 0));
    FrameSequence copy = sequence.copy();
    assertSame(sequence.getFrames(), copy.getFrames());
    assertEquals(5, copy.distanceTo(33, 44));
    // Moving the copy leaves the original at (30, 40): position belongs to each copy, while frames
    // are shared.
    copy.setPosition(0, 0, 0, 0);
    assertEquals(50, sequence.distanceTo(0, 0));
  }

  @Test
  public void sortingOrdersByPriorityAndLeavesASortedArray() {
    FrameSequence[] sprites = {withPriority(3), withPriority(1), withPriority(2), withPriority(1)};
    FrameSequence.sortByPriority(sprites);
    assertEquals(1, sprites[0].priority);
    assertEquals(1, sprites[1].priority);
    assertEquals(2, sprites[2].priority);
    assertEquals(3, sprites[3].priority);

    FrameSequence first = withPriority(1), second = withPriority(1), third = withPriority(2);
    FrameSequence[] sorted = {first, second, third};
    // An already sorted array with equal priorities keeps the same objects in the same order.
    FrameSequence.sortByPriority(sorted);
    assertSame(first, sorted[0]);
    assertSame(second, sorted[1]);
    assertSame(third, sorted[2]);
  }
}
