import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen. startGame builds the game on the loader thread, start and stop run the game
 * loop on a thread of its own. Positions are in world units, 4 to a pixel.
 */
public class GameCanvas extends Canvas implements Runnable {

  /**
   * The sine of i/1024 of a turn in 16.16 fixed point: 256 gives 65536.
   */
  public static final int[] SIN_TABLE = new int[1024];

  static {
    for (int i = 0; i < SIN_TABLE.length; i++)
      SIN_TABLE[i] = (int) (Math.sin(Math.PI * i / 512) * 65536);
  }

  /** res.raw id of the spawn table: per chaser x, y, mode, hue shift, gain, counter. */
  private static final int SPAWN_TABLE = 100;
  private static final int TEXT_LOADING = 0;
  private static final int TEXT_SCORE = 1;
  private static final int TEXT_BEST = 2;
  private static final int TEXT_ENERGY = 3;
  private static final String BEST_PREF = "best";
  private static final int LIVES = 3;
  /** A player step: 8 pixels. */
  private static final int STEP = 32;
  private static final int TICK_MILLIS = 50;
  /** Chaser sequences by role: first, loop, alt and end. */
  private static final byte[][][] CHASER_POSES = {{{0}}, {{0, 1}}, {{1}}, {{0}}};

  private final MainMidlet midlet;
  private volatile Thread loop;
  volatile boolean ready;
  int ticks;
  ColorPalette logo;
  Creature creature;
  final Point player = new Point();
  /** The player's last move, one step up until a key is pressed. */
  private int stepX = 0, stepY = -STEP;
  SteeringController[] chasers;
  Point[] homes;
  FrameSequence[] sprites;
  int score;
  int best;

  public GameCanvas(MainMidlet midlet) {
    this.midlet = midlet;
  }

  /**
   * Runs on the loader thread. The image counter and the GIF cache are static, so the lock lets
   * one loader at a time use them.
   */
  public void startGame() {
    synchronized (GameCanvas.class) {
      ready = false;
      FrameSequence.instanceCount = 0;
      // Four palettes to a sprite image: its colours and three fades of them.
      FrameSequence.setPaletteCount(4);
      logo = new ColorPalette("/logo.gif", 1);
      repaint();
      creature = new Creature(false, true, false, true, false, 1);
      creature.screen = this;
      creature.initSequence(2);
      creature.initAnimations(1, 1, new byte[][][] {{{0}}});
      short[] spawns = FrameSequence.loadShortTable(SPAWN_TABLE);
      int count = spawns.length / 6;
      chasers = new SteeringController[count];
      homes = new Point[count];
      sprites = new FrameSequence[count + 1];
      sprites[0] = creature.sequence;
      for (int i = 0; i < count; i++) {
        int row = i * 6;
        chasers[i] = new SteeringController((byte) 2, (byte) 1, null, CHASER_POSES,
            spawns[row + 5], spawns[row + 4], spawns[row + 2], spawns[row + 3]);
        homes[i] = new Point();
        homes[i].x = spawns[row];
        homes[i].y = spawns[row + 1];
        sprites[i + 1] = chasers[i].core;
      }
      String saved = midlet.getPref(BEST_PREF);
      best = saved == null ? 0 : Integer.parseInt(saved);
      newRound();
      ready = true;
    }
  }

  void newRound() {
    score = 0;
    creature.setAnimationCount(LIVES);
    player.x = getWidth() * 2;
    player.y = getHeight() * 2;
    for (int i = 0; i < chasers.length; i++)
      sendHome(i);
  }

  private void sendHome(int i) {
    chasers[i].core.x = homes[i].x;
    chasers[i].core.y = homes[i].y;
  }

  public void start() {
    loop = new Thread(this);
    loop.start();
  }

  public void stop() {
    loop = null;
  }

  public void run() {
    Thread self = Thread.currentThread();
    while (loop == self) {
      tick();
      repaint();
      try {
        Thread.sleep(TICK_MILLIS);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  synchronized void tick() {
    ticks++;
    for (int i = 0; i < chasers.length; i++) {
      SteeringController chaser = chasers[i];
      if (chaser.update(player, homes[i])) {
        // The catcher goes home; staying in reach, it would take every life within a second.
        sendHome(i);
        creature.setAnimationCount(creature.animationCount - 1);
        if (creature.animationCount == 0) {
          if (score > best) {
            best = score;
            midlet.putPref(BEST_PREF, String.valueOf(best), true);
          }
          creature.reset();
          for (int j = 0; j < chasers.length; j++)
            chasers[j].restart();
          newRound();
        }
      }
      chaser.integrate();
      chaser.tickCounter(1);
      if (chaser.core.multiFrame)
        chaser.core.advanceFrame();
      if (chaser.finished) {
        score++;
        creature.addEnergy(1);
        chaser.restart();
        sendHome(i);
      }
      chaser.core.priority = (byte) (chaser.core.y >> 3);
    }
    creature.refreshAnimation();
    creature.sequence.setPosition(player.x, player.y, 0, 0);
    creature.sequence.priority = (byte) (player.y >> 3);
    FrameSequence.sortByPriority(sprites);
  }

  protected void paint(Graphics g) {
    int width = getWidth(), height = getHeight();
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    g.setColor(0xffffff);
    if (!ready) {
      if (logo != null && logo.palettes != null)
        drawFrame(g, logo, width / 2, height / 3);
      g.drawString(midlet.getString(TEXT_LOADING), width / 2, height * 2 / 3,
          Graphics.HCENTER | Graphics.TOP);
      return;
    }
    synchronized (this) {
      for (int i = 0; i < sprites.length; i++)
        drawFrame(g, sprites[i].getCurrentFrame(), sprites[i].x >> 2, sprites[i].y >> 2);
      for (int i = 0; i < creature.animationCount; i++)
        drawFrame(g, creature.animations[i].sequence.getCurrentFrame(), 8 + i * 10, 8);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString(midlet.getString(TEXT_SCORE) + " " + score + "  " + midlet.getString(TEXT_BEST)
          + " " + best + "  " + midlet.getString(TEXT_ENERGY) + " " + creature.energy, 2, height,
          Graphics.LEFT | Graphics.BOTTOM);
    }
  }

  /**
   * Draws palette frame 0 centred on (x, y) in pixels, 0xARGB4444 widened to 0xAARRGGBB. An RGB
   * image rather than drawRGB, which MicroEmulator 2.0.4 writes to the screen without the canvas
   * offset, clip or alpha.
   */
  private static void drawFrame(Graphics g, ColorPalette frame, int x, int y) {
    short[] pixels = frame.renderFrame(0);
    int width = pixels[pixels.length - 3] & 255;
    int height = pixels[pixels.length - 2] & 255;
    int[] rgb = new int[width * height];
    for (int i = 0; i < rgb.length; i++) {
      int c = pixels[i];
      rgb[i] = ((c >> 12) & 15) * 0x11000000 | ((c >> 8) & 15) * 0x110000
          | ((c >> 4) & 15) * 0x1100 | (c & 15) * 0x11;
    }
    g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y,
        Graphics.HCENTER | Graphics.VCENTER);
  }

  protected synchronized void keyPressed(int keyCode) {
    if (!ready)
      return;
    int action = getGameAction(keyCode);
    if (action == FIRE) {
      creature.tryConsume(player, 0, 0, getHeight());
    } else if (action == LEFT || action == RIGHT || action == UP || action == DOWN) {
      stepX = action == LEFT ? -STEP : action == RIGHT ? STEP : 0;
      stepY = action == UP ? -STEP : action == DOWN ? STEP : 0;
      stepPlayer(player, 0, 0, getHeight());
    }
    repaint();
  }

  /**
   * Moves the player one step in the direction of its last move. Returns false and moves nothing
   * when the step would leave the view at (viewX, viewY), the canvas wide and screenHeight high,
   * in pixels.
   */
  public boolean stepPlayer(Point p, int viewX, int viewY, int screenHeight) {
    int x = (p.x + stepX) >> 2;
    int y = (p.y + stepY) >> 2;
    if (x < viewX || y < viewY || x >= viewX + getWidth() || y >= viewY + screenHeight)
      return false;
    p.x += stepX;
    p.y += stepY;
    return true;
  }

  public static int isqrt(long n) {
    return (int) Math.sqrt(n);
  }

  /**
   * The res.raw entry as big-endian shorts, or null when there is no such entry.
   */
  public static short[] loadShorts(int index) {
    byte[] data = MainMidlet.readEntry(index);
    if (data == null)
      return null;
    short[] shorts = new short[data.length / 2];
    for (int i = 0; i < shorts.length; i++)
      shorts[i] = (short) (data[2 * i] << 8 | data[2 * i + 1] & 255);
    return shorts;
  }

  private static short[][] gifPalettes;
  private static byte[] gifPixels;

  public static void clearGifCache() {
    gifPalettes = null;
    gifPixels = null;
  }

  public static short[][] getGifPalettes() {
    return gifPalettes;
  }

  public static byte[] getGifPixels() {
    return gifPixels;
  }

  /**
   * Decodes the GIF in res.raw entry imageIndex; false, with the cache left empty, when there is
   * none.
   */
  public static boolean loadGifPalettes(int imageIndex, int frames) {
    try {
      byte[] data = MainMidlet.readEntry(imageIndex);
      return decodeGif(Image.createImage(data, 0, data.length), frames);
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean loadGifFrames(String name, int frames) {
    try {
      return decodeGif(Image.createImage(name), frames);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Palette 0 holds the image's colours as 0xARGB4444, its transparent colour as 0; palette k is
   * palette 0 faded to (frames-k)/frames. Pixel data as ColorPalette reads it, the third trailing
   * byte the number of colours.
   */
  private static boolean decodeGif(Image image, int frames) {
    int width = image.getWidth(), height = image.getHeight();
    int[] rgb = new int[width * height];
    image.getRGB(rgb, 0, width, 0, 0, width, height);
    short[] colours = new short[256];
    int count = 0;
    byte[] pixels = new byte[rgb.length + 3];
    for (int i = 0; i < rgb.length; i++) {
      int c = rgb[i];
      short colour = (c >>> 24) == 0 ? 0 : (short) ((c >>> 16) & 0xf000 | (c >> 12) & 0xf00
          | (c >> 8) & 0xf0 | (c >> 4) & 0xf);
      int k = 0;
      while (k < count && colours[k] != colour)
        k++;
      if (k == count)
        colours[count++] = colour;
      pixels[i] = (byte) k;
    }
    pixels[rgb.length] = (byte) width;
    pixels[rgb.length + 1] = (byte) height;
    pixels[rgb.length + 2] = (byte) count;
    short[] palette = new short[count];
    System.arraycopy(colours, 0, palette, 0, count);
    ColorPalette faded = new ColorPalette(frames);
    faded.storeFrames(palette);
    gifPalettes = faded.palettes;
    gifPixels = pixels;
    return true;
  }
}
