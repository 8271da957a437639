/**
 * Wraps a FrameSequence in a tick countdown. While the countdown is above zero, each advance
 * selects the loop sequence. The advance that takes it to zero or below selects the alt sequence
 * and sets finished. Every factory method starts with a zero countdown, so advance leaves their
 * sequence alone; they differ only in variant, the repeat flag and kind. reset refills the
 * countdown from duration and rewinds the sequence, and copy clones every field.
 */
public class AnimationPlayer {
  FrameSequence sequence;
  private int remaining;
  private int duration;
  boolean repeat;
  private boolean running;
  boolean finished;
  private boolean paused;
  int kind;
  boolean stopped;

  /**
   * frameCount and variant are those of the FrameSequence. maxFrames is the countdown length.
   */
  public AnimationPlayer(int frameCount, int variant,
                                   boolean[][][] masks,
                                   byte[][][] sequences,
                                   int maxFrames, boolean endCurrentAnimation) {
    // fading is always true here, so each of the frameCount palettes gets paletteCount fade steps,
    // and each frame takes the next shared image index.
    sequence = new FrameSequence(frameCount, variant, masks, sequences,true);
    duration = maxFrames;
    remaining = maxFrames;
    repeat = endCurrentAnimation;
    running = true;
    finished = false;
  }

  public static AnimationPlayer createLooping(int frameCount, int variant,
                                              byte[][][] sequences,
                                              boolean finish,int kind) {
    // With maxFrames 0, both remaining and duration are 0, so neither advance nor reset ever
    // starts a countdown for this player.
    AnimationPlayer player = new AnimationPlayer(frameCount,variant, null,sequences, 0, finish);
    player.sequence.firstSequence = 0;
    player.sequence.loopSequence = 0;
    player.sequence.altSequence = 0;
    player.sequence.endSequence= 0;
    player.kind = kind;
    return player;
  }
  public static AnimationPlayer createOnce(int frameCount, int variant,
                                              byte[][][] sequences) {
    AnimationPlayer player = new AnimationPlayer(frameCount,variant, null,sequences, 0, true);
    player.sequence.firstSequence = 0;
    player.sequence.loopSequence = 0;
    player.sequence.altSequence = 0;
    player.sequence.endSequence= 0;
    return player;
  }
  public static AnimationPlayer createDefault(int frameCount, int variant,
                                              byte[][][] sequences) {
    AnimationPlayer player = new AnimationPlayer(frameCount,variant, null,sequences, 0, true);
    player.sequence.firstSequence = 0;
    player.sequence.loopSequence = 0;
    player.sequence.altSequence = 0;
    player.sequence.endSequence= 0;
    return player;
  }

  public static AnimationPlayer createSingle(int frameCount,
                                             byte[][][] sequences) {
    AnimationPlayer player = new AnimationPlayer(frameCount,1, null,sequences, 0, true);
    player.sequence.firstSequence = 0;
    player.sequence.loopSequence = 0;
    player.sequence.altSequence = 0;
    player.sequence.endSequence= 0;
    return player;
  }

   private AnimationPlayer() {
  }

  public void reset() {
    stopped = false;
    finished = false;
    // running and paused keep their values; only the countdown, the end flags and the sequence
    // position restart.
    remaining = duration;
    sequence.reset();
  }

  /**
   * The sequence copy shares its palettes with the original.
   */
  public AnimationPlayer copy() {
    AnimationPlayer ap = new AnimationPlayer();
    ap.finished = this.finished;
    ap.kind = this.kind;
    ap.paused = this.paused;
    ap.stopped = this.stopped;
    ap.repeat = this.repeat;
    ap.running = this.running;
    ap.remaining = this.remaining;
    ap.duration = this.duration;
    ap.sequence = this.sequence.copy();
    return ap;
  }

  public final void advance(int ticks) {
    // Each call goes through setSequence, which puts the frame index back to 0, so during the
    // countdown the loop sequence restarts on every call. Example: remaining 5, advance(3) leaves
    // 2 and picks the loop sequence; advance(3) again gives -1, picks the alt sequence and sets
    // finished. Later calls do nothing.
    if (remaining > 0) {
      remaining -= ticks;
      if (remaining <= 0) {
        sequence.setSequence(sequence.altSequence);
        finished = true;
        paused = false;
      }
      else
        sequence.setSequence(sequence.loopSequence);
    }
  }
}
