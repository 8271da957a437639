/**
 * Moves a FrameSequence, core, by a per-call velocity dx, dy derived from its heading and gain.
 * integrate applies that velocity only while active. update runs a state machine whose steps
 * depend on mode, and usually ends in tryFollow, which re-aims at the target and reports arrival.
 * tickCounter runs a separate countdown that switches core to its alt sequence and stops movement
 * when it expires. core's sequences 0 to 3 serve as first, loop, alt and end.
 */
public class SteeringController {
	
  FrameSequence core;
  private boolean settled;
  private boolean moving;
  boolean active;
  boolean finished;
  private int initialOut;
  int counter;
  private int dx, dy;
  private int gain = 30;
  private int window = 6;
  private int threshold = 80;
  private int steerThreshold = 65;
  private int timer, steerTimer;
  int index;
  private static final int MAX_TICKS = 1400;
public  int state;

public int mode;

  /**
   * Headings use 1024 units per turn, so 128 is an eighth of a turn. Each away heading is the
   * matching toward heading plus 512, half a turn.
   */
  private final int[] towardHeadings =
      new int[] {512, 640, 768, 896, 0, 128, 256, 384};
  private final int[] awayHeadings =
      new int[] {0, 128, 256, 384, 512, 640, 768, 896};

  public SteeringController(byte frameCount, byte frameSets,
                        boolean[][][] patterns,
                        byte[][][] poses, int out, int gain,  int mode,  int shift) {
    core = new FrameSequence(frameCount, frameSets, patterns, poses,true);
   initialOut = out;
    counter = out;
    settled = false;
    moving = true;
    finished = false;
    core.firstSequence = 0;
core.loopSequence = 1;
core.altSequence = 2;
core.endSequence = 3;
    this.gain = gain;
    active = false;
    state = PHASE_FIRST;
    core.multiFrame = false;
    index = MAX_TICKS;
    this.mode = mode;
// MODE_HOLD shortens the arrival window from 6 to 2 calls.
if (mode==SteeringController.MODE_HOLD) window=2;
    timer = window;
    // rotation is still 0, so the starting velocity matches heading 0. The table entry is shifted
    // right by 10 and scaled by gain percent: a shifted value of 1000 with gain 30 gives 300.
    dx = (GameCanvas.SIN_TABLE[(256+core.rotation) & 0x3ff] >> 10) * gain / 100;
    dy = ( -GameCanvas.SIN_TABLE[core.rotation & 0x3ff] >> 10) * gain / 100;
    if (shift!=0)
    shiftPalettes(shift);
  }

  public void shiftPalettes(int shiftAngle) {
   // Frames are shared with every copy of this controller, and applyHueShift ignores repeats until
   // restorePalettes runs.
   for (int i=0;i<core.getFrames().length;++i) {
	core.getFrames()[i].applyHueShift(shiftAngle);
 }
  }
public void restorePalettes() {
  for (int i=0;i<core.getFrames().length;++i) {
	core.getFrames()[i].restorePalette();
 }
}


  public final void resetCounter() {
    counter = initialOut;
  }

  public final void tickCounter(int delta) {
    if (counter > 0) {
      counter -= delta;
      if (counter <= 0) {
        // Unlike AnimationPlayer.advance, expiry also clears active, so integrate stops moving
        // core.
        core.setSequence(core.altSequence);
        finished = true;
        active = false;
      }
      else
        core.setSequence(core.loopSequence);
    }
  }

  public void restart() {
    finished = false;
    active = true;
    settled = false;
    moving = true;
    counter = initialOut;
    // A restarted controller begins in PHASE_SECOND, skipping the PHASE_FIRST wake-up check.
    state = PHASE_SECOND;
    core.reset();
    index = MAX_TICKS;
  }

  private SteeringController() {
  }

  public void integrate() {
    if (!active) return;

    core.x += dx;
    core.y += dy;
  }

  public void setHeading(int direction) {
    // Only one turn is added, so inputs from -1024 upward end in 0 to 1023.
    if (direction < 0) 
        direction = direction + 1024;
    direction = direction % 1024;

    if (direction == core.rotation)
      return;
    core.rotation = direction;
    dx = (GameCanvas.SIN_TABLE[(256 + direction) & 0x3ff] >> 10) * gain / 100;
    dy = ( -GameCanvas.SIN_TABLE[direction & 0x3ff] >> 10) * gain / 100;
  }

private int lastDistance;

  public boolean update(  Point target, Point home) {
    lastDistance = core.distanceTo(target.x, target.y);
    // Example: core at (100,0), home at (0,0), target at (60,0). Distance 40 is within 65, so core
    // moves to (50,0); it is then 10 from the target, under 40, so it snaps to home.
    if (lastDistance <= steerThreshold) {
      core.x = core.x + (home.x - core.x) / 2;
      core.y = core.y + (home.y - core.y) / 2;
      if (core.distanceTo(target.x, target.y) < 40) {
        core.x = home.x;
        core.y = home.y;
      }
      active = false;
    }

  if (counter<=1 && mode==MODE_IDLE) {state=PHASE_FOURTH;} //approach relentlessly
    if (mode==MODE_IDLE)
    switch(state) {
      // A target within 500 skips straight to following; otherwise PHASE_SECOND waits for 400.
      case PHASE_FIRST:
        active = true;
state=PHASE_SECOND;
        if (lastDistance<500){setState(PHASE_THIRD);core.multiFrame = true;active=true;}
        break;
        case PHASE_SECOND:
        //target approaching
        if (lastDistance<400){setState(PHASE_THIRD);core.multiFrame = true;active=true;}
        break;
      case PHASE_THIRD:
        active = true;
        core.multiFrame = true;
        // Dropping back only beyond 800 leaves a gap between 400 and 800 in which following
        // continues.
        if (lastDistance > 800) {state=PHASE_SECOND;
          }
        else
        return  tryFollow(target);
        break;
        case PHASE_FOURTH:
        active=true; core.multiFrame=true;
      // Re-aims only on calls where nextRandom(8) returns 5, and always with the away headings.
      if (MainMidlet.nextRandom(8)==5) steerTowards(target,true);
        break;
    } else
    
    if (mode==MODE_SEEK) {
      active=true; core.multiFrame=true;
    // Only PHASE_THIRD can return true. After tryFollow succeeds, the controller steers with the
    // away headings until nextRandom(10) returns 5, which turns it back toward the target.
    switch(state) {
      case PHASE_FIRST:
        setState(PHASE_THIRD);
        break;
        case PHASE_SECOND:
        //target approaching
        setState(PHASE_THIRD);
        break;
      case PHASE_THIRD:
        boolean following = tryFollow(target);
        if (following) {state=PHASE_FOURTH;steerTowards(target,true);}
        return following;
        case PHASE_FOURTH:
    if (MainMidlet.nextRandom(10)==5) {steerTowards(target,false);state=PHASE_THIRD;}
        break;
    } }
    else
    return tryFollow(target);
    return false;
  }

private void setState(int newState) {
  this.state=newState;
}

  private boolean tryFollow(Point target) {
    // The post-decrement means a steerTimer of 0 re-aims on the next call. After a re-aim at 5,
    // the values 4, 3, 2, 1, 0 and -1 come next, so it re-aims on every sixth call after that.
    if (steerTimer-- < 0) {
      steerTimer = 5;
      steerTowards(target,false);
    }
    // timer is decremented even when far away, which makes the window a count of calls. With
    // window 6, far calls leave it at 3; once within 80, the fourth call sees 0, returns true and
    // stops movement.
    if ( timer-- <= 0 && lastDistance <= threshold) {
      timer = window;
      active = false;
      return true;
    }
    if (lastDistance > threshold) {
      timer = window>>1;
      active = true;
      core.multiFrame = true;
    }
    return false;
  }

  /**
   * Picks one of eight sectors from the signs of the offset and which axis is larger. For example
   * sx > 0, sy <= 0 and |sx| >= |sy| give idx 0, which is 512 toward or 0 away.
   */
  public void steerTowards(Point target, boolean away) {
    int idx;
    int sx = core.x - target.x;
    int sy = core.y - target.y;
    if (sx > 0) {
      if (sy > 0)
        idx = (Math.abs(sx) >= Math.abs(sy)) ? 7 : 6;
      else
        idx = (Math.abs(sx) >= Math.abs(sy)) ? 0 : 1;
    }
    else {
      if (sy > 0)
        idx = (Math.abs(sx) >= Math.abs(sy)) ? 4 : 5;
      else
        idx = (Math.abs(sx) >= Math.abs(sy)) ? 3 : 2;
    }
if (away)

    setHeading(awayHeadings[idx]);
    else
    setHeading(towardHeadings[idx]);
  }
    
    public static final int MODE_IDLE = 0;
    public static final int MODE_SEEK = 1;
    public static final int MODE_FLEE = 2;
    public static final int MODE_HOLD = 3;

    public static final int PHASE_FIRST = 0;
    public static final int PHASE_SECOND = 1;
    public static final int PHASE_THIRD = 2;
    public static final int PHASE_FOURTH = 3;

  /**
   * threshold, steerThreshold, steerTimer and lastDistance take field defaults. The core copy
   * shares palettes with the original.
   */
  public SteeringController copy() {
    SteeringController lh = new SteeringController();
    lh.index = this.index;
    lh.state = this.state;
    lh.gain = this.gain;
    lh.active = this.active;
    lh.timer = this.timer;
    lh.window = this.window;
    lh.active = this.active;
    lh.finished = this.finished;
    lh.dx = this.dx;
    lh.dy = this.dy;
    lh.settled = this.settled;
    lh.moving = this.moving;
    lh.counter = this.counter;
    lh.initialOut = this.initialOut;
    lh.mode = this.mode;
    lh.core = this.core.copy();
    return lh;
  }
}
