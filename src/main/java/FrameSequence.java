/**
 * Plays ColorPalette frames through byte sequences, where sequences[s][0] lists frame indices.
 * advanceFrame steps through the current list and, at its end, picks the next sequence from the
 * first, loop, alt and end indices. It also carries position, rotation and priority for distance
 * checks and for sortByPriority. instanceCount is shared by all instances and hands each new
 * palette the next image index, so construction order decides which image each frame loads.
 */
public class FrameSequence {

  private ColorPalette[] frames;
  private int frameIndex = 0;
  private int sequenceIndex= 0;
  private int variant;
  boolean hasMasks;
  private boolean[][][] masks;
  private byte[][][] sequences;
  private byte[] currentSequence;
  private int frameCount;
  public boolean multiFrame = true;
  public int firstSequence = 0;
  public int loopSequence = 0;
  public int altSequence= 0;
  public int endSequence= 0;
  boolean active = true;
  int phase;
  int speed;
  byte priority; // sorting priority
  int rotation; // direction 0-1023
  int x,y,z;
  int tick;
  int countdown;
 public static int instanceCount = 0;
  /**
   * Static and 0 until setPaletteCount is called, so fading sequences built earlier get palettes
   * with zero fade steps.
   */
  private static int paletteCount;
  
  public static void setPaletteCount(int count) {
	  paletteCount = count;
  }

  


    

  /**
   * Builds one ColorPalette per frame and loads each from the shared instanceCount, so every new
   * palette takes the next image index. fading chooses paletteCount or 1 as the palette's frame
   * count.
   */
  public FrameSequence(int numFrames, int common_, boolean[][][] masks_,
                       byte[][][] frameGroup_, boolean fading) {
    frameCount = numFrames;
    multiFrame = numFrames > 1;
    frames = new ColorPalette[numFrames];
    for (int i = 0; i < numFrames; i++) {
      if (fading)
      frames[i] = new ColorPalette(instanceCount,paletteCount);
      else
      frames[i] = new ColorPalette(instanceCount,1);
     ++instanceCount;
    }
    variant = common_;
    sequences = frameGroup_;
    masks = masks_;
    if (masks_ != null) hasMasks = true;
    currentSequence = frameGroup_[sequenceIndex][0];
  }

  private FrameSequence() {
  }


  

  public static final short[] loadShortTable(int index) {
    return GameCanvas.loadShorts(index);
  }

  public final ColorPalette[] getFrames() {
    return frames;
  }

  public final void setPosition(int x, int y, int z, int direction) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.rotation = direction;
  }

  public final int distanceTo(int px, int py) {
    long dx = x - px;
    long dy = y - py;
    // The squares are taken in long because a coordinate gap above 46340 would overflow int.
    return GameCanvas.isqrt(dx * dx + dy * dy);
  }

  public final void setSequence(int index) {
    // An index past the end deactivates the sequence and leaves the current sequence and frame
    // untouched; a valid index restarts at frame 0.
    if (index >= sequences.length)
      active = false;
    else {
      sequenceIndex = index;
      currentSequence = sequences[index][0];
      frameIndex = 0;
    }
  }

  public final void setFrameIndex(int index) {
    frameIndex = index;
  }

  public final void advanceFrame() {
    ++frameIndex;
    // Example with four sequences, loop 1, first 0, alt 2 and end 3: finishing sequence 1 switches
    // to 0, and finishing 2 switches to 3. Any other sequence just restarts from its frame 0. If
    // the loop sequence is the last one, it repeats.
    if (frameIndex >= currentSequence.length) {
      frameIndex = 0;
      if (sequenceIndex == loopSequence) {
        if (loopSequence < sequences.length - 1) setSequence(firstSequence);
      }
      else
      if (sequenceIndex == altSequence)
        if (altSequence <= sequences.length - 1)
          setSequence(endSequence);
    }
  }

  public final ColorPalette getCurrentFrame() {
    // The byte stored in the sequence is used as an index into frames, so it must lie between 0
    // and numFrames - 1.
    return frames[currentSequence[frameIndex]];
  }

  public final boolean isCurrentMasked() {
    return masks[sequenceIndex][0][frameIndex];
  }

  public final void reset() {
    setSequence(0);
    setFrameIndex(0);
    active = true;
    multiFrame = true;
  }

  public final FrameSequence copy() {
    // The arrays are shared, not duplicated. tick and countdown are not copied and start at 0.
    FrameSequence clone = new FrameSequence();
    clone.currentSequence = currentSequence;
    clone.hasMasks = hasMasks;
    clone.masks = masks;
    clone.altSequence = altSequence;
    clone.endSequence = endSequence;
    clone.loopSequence = loopSequence;
    clone.firstSequence = firstSequence;
    clone.rotation = rotation;
    clone.frameIndex = frameIndex;
    clone.sequenceIndex = sequenceIndex;
    clone.active = active;
    clone.sequences = sequences;
    clone.frameCount = frameCount;
    clone.variant = variant;
    clone.frames = frames;
    clone.phase = phase;
    clone.x = x;
    clone.speed = speed;
    clone.y = y;
    clone.priority = priority;
    clone.z = z;
    clone.multiFrame = multiFrame;
    return clone;
  }

  private static FrameSequence[] sortBuffer;

  public static final FrameSequence[] sortByPriority(FrameSequence[] seq) {
    sortBuffer = seq;
    // An array already in ascending priority is returned without sorting; otherwise it is sorted
    // in place and the same array is returned.
    for (int i = 1; i < sortBuffer.length; i++) {
      if (sortBuffer[i].priority < sortBuffer[i - 1].priority) {
        quickSort(0, sortBuffer.length - 1);
        return sortBuffer;
      }
    }
    return sortBuffer;
  }

  private static final void quickSort(int lo, int hi) {
    if (lo < hi) {
      int pivot = partition(lo, hi);
      // A pivot equal to hi would leave the whole range on the left and recurse forever. Stepping
      // back one keeps both halves smaller.
      if (pivot == hi) --pivot;
      quickSort(lo, pivot);
      quickSort(pivot + 1, hi);
    }
  }

  private static final int partition(int lo, int hi) {
    // The key is the first element's priority. Example [3,1,2]: one swap gives [2,1,3] and it
    // returns index 1, so the halves are [2,1] and [3].
    byte key = sortBuffer[lo].priority;
    while (true) {
      while (lo < hi && sortBuffer[hi].priority >= key)
        --hi;
      while (lo < hi && sortBuffer[lo].priority < key)
        ++lo;
      if (lo >= hi) break;
      FrameSequence temp = sortBuffer[lo];
      sortBuffer[lo] = sortBuffer[hi];
      sortBuffer[hi] = temp;
    }
    return hi;
  }
}
