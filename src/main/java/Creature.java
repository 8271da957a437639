/**
 * Tracks a player's step energy, capped at 99, alongside a small FrameSequence. tryConsume asks
 * the screen to step the player; only when that succeeds does it spend one energy and select
 * sequence 1, and refreshAnimation selects sequence 0 again when autoAdvance is set. screen and
 * initSequence must be set up before tryConsume, and initAnimations before setAnimationCount.
 * Extra animations are copies of the first.
 */
public class Creature {

  GameCanvas screen;
  FrameSequence sequence;
  /**
   * Built at field init, so each Creature constructed takes one image index from
   * FrameSequence.instanceCount.
   */
  AnimationPlayer idleAnimation = AnimationPlayer.createOnce(1, 1,
      new byte[][][] {
      {{0}}
  });
  AnimationPlayer[] animations;

  boolean hasEnergy;
  boolean autoAdvance;
  private boolean locked;
  int threshold;
  boolean enabled;

  boolean flipped;
  int animationCount;
  boolean active;

  int energy;

  public Creature(boolean dualState, boolean hasEnergy,
                      boolean canFlip, boolean autoDirection,
                      boolean locked, int energyPerStep) {
    this.hasEnergy = hasEnergy;
    enabled = dualState;
    flipped = canFlip;
    threshold = energyPerStep;
    autoAdvance = autoDirection;
    this.locked = locked;
  }

  public void initSequence(int count) {
    // Every sequence holds one frame index, defaulting to 0. Only count 2 gives sequence 1 frame
    // 1; fading false gives each palette a single step.
    byte[][][] buildSequences = new byte[count][1][1];
    buildSequences[0][0][0] = 0;
    if (count == 2) {
      buildSequences[1][0][0] = 1;
    }
    sequence = new FrameSequence(count, count, null, buildSequences, false);
  }
  
  public void initAnimations(int frames, int frameSets, byte[][][] patterns)
  {
    animationCount = 1;
    animations = new AnimationPlayer[animationCount];
    animations[0] = AnimationPlayer.createDefault(frames, frameSets, patterns);
  }

  public void configureEmpty(int facing, int backColor, int frontColor,int len, byte[][][] pattern) {

  }

  public void setAnimationCount(int count) {
    // Counts of 1 or more keep the first player at slot 0 and fill the rest with copies. Counts
    // below 1 keep a one-slot array but set animationCount to 0 and deactivate the first player's
    // sequence.
    if (count >= 1) {
      AnimationPlayer first = animations[0];
      animations = null;
      animationCount = count;
      animations = new AnimationPlayer[count];
      animations[0] = first;
      for (int i = 1; i < count; i++)
        animations[i] = first.copy();
    }
    else {
      AnimationPlayer first = animations[0];
      first.sequence.active = false;
      animations = null;
      animationCount = 0;
      animations = new AnimationPlayer[1];
      animations[0] = first;
    }
  }

  public void reset() {
    energy = 0;
    active = false;
    idleAnimation.sequence.setSequence(0);
  }

  public void addEnergy(int amount) {
    energy += amount;
    if (energy > 99)
      energy = 99;
  }

  public boolean tryConsume(Point player, int viewX, int viewY,
                                int screenHeight) {
    // Without hasEnergy the step is allowed with no energy, so energy can drop below 0.
    if (energy > 0 || !hasEnergy) {
      if (screen.stepPlayer(player, viewX, viewY, screenHeight)) {
        energy--;
        sequence.setSequence(1);
        return true;
      }
    }
    return false;
  }

  public void refreshAnimation() {
    if (autoAdvance)
      sequence.setSequence(0);
  }
}
