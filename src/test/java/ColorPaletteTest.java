/*
 * Loads ColorPalette images from res.raw entries and GIF resources, then checks the centre pixel
 * of rendered frames. It covers faded later palettes, hue shifts that hold until restorePalette,
 * unsigned reading of indices and sizes, and the hue shifts the game gives its chasers. The MIDlet
 * must be started first, because loading reads res.raw.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ColorPaletteTest {

  /** res.raw is opened by the MIDlet's start. */
  @BeforeClass
  public static void start() throws Exception {
    MidletHarness.midlet();
  }

  /**
   * Reads the pixel at row height/2, column width/2, masked to 16 bits so it compares with an
   * unsigned constant; for a 12x12 image that is index 6*12+6 = 78.
   */
  private static int centre(ColorPalette image, int frame) {
    return image.renderFrame(frame)[image.getHeight() / 2 * image.getWidth() + image.getWidth() / 2]
        & 0xffff;
  }

  @Test
  public void theChasersWearTheHueShiftsOfTheSpawnTable() throws Exception {
    GameCanvas canvas = MidletHarness.canvas(MidletHarness.midlet());
    // Indexed by chaser mode: the centre colour of each chaser's first frame after the spawn
    // table's hue shift.
    int[] colours = {0xff00, 0xf0f0, 0xf00f, 0xff0f};
    for (int i = 0; i < canvas.chasers.length; i++) {
      SteeringController chaser = canvas.chasers[i];
      assertEquals(colours[chaser.mode], centre(chaser.core.getFrames()[0], 0));
    }
  }

  @Test
  public void imagesLoadByIndexAndByName() {
    ColorPalette player = new ColorPalette(1, 1);
    assertEquals(12, player.getWidth());
    assertEquals(12, player.getHeight());
    short[] pixels = player.renderFrame(0);
    assertEquals(0, pixels[0]);
    assertEquals(0xf4cf, centre(player, 0));
    // The rendered array ends with trailer values after the pixels; the third from last is the
    // width, 12, as drawFrame reads it.
    assertEquals(12, pixels[pixels.length - 3]);
    assertEquals(2, pixels[pixels.length - 1]);

    ColorPalette logo = new ColorPalette("/logo.gif", 1);
    assertEquals(96, logo.getWidth());
    assertEquals(40, logo.getHeight());
    assertEquals(0xffe8, centre(logo, 0));

    // Entry 77 and the missing file give no palettes, and no exception reaches the caller.
    assertNull(new ColorPalette(77, 1).palettes);
    assertNull(new ColorPalette("/missing.gif", 1).palettes);
  }

  @Test
  public void laterFramesFadeAndTransparencyStays() {
    ColorPalette life = new ColorPalette(3, 4);
    assertEquals(4, life.palettes.length);
    assertEquals(0xff6a, centre(life, 0));
    // Each channel scaled by 2 / 4: 15 to 7, 6 to 3, 10 to 5.
    assertEquals(0xf735, centre(life, 2));
    assertEquals(0, life.renderFrame(2)[0]);
  }

  @Test
  public void aHueShiftHoldsUntilThePaletteIsRestored() {
    ColorPalette red = new ColorPalette(4, 2);
    red.applyHueShift(120);
    assertEquals(0xf0f0, centre(red, 0));
    // Shifting by 240 after 120 leaves the colour that 120 gave, so shifts don't add up; only
    // restorePalette brings back the loaded colour.
    red.applyHueShift(240);
    assertEquals(0xf0f0, centre(red, 0));
    red.restorePalette();
    assertEquals(0xff00, centre(red, 0));
    // restorePalette keeps the count of 2 palettes given to the constructor.
    assertEquals(2, red.palettes.length);

    // Hues between the primaries: red turns yellow and yellow turns green.
    ColorPalette mixed = new ColorPalette(1);
    mixed.palettes = new short[][] {{(short) 0xff00, (short) 0xfff0}};
    mixed.applyHueShift(60);
    assertArrayEquals(new short[] {(short) 0xfff0, (short) 0xf0f0}, mixed.palettes[0]);
  }

  @Test
  public void paletteIndicesAndSizesAbove127ReadUnsigned() {
    ColorPalette wide = new ColorPalette(1);
    wide.palettes = new short[1][200];
    wide.palettes[0][150] = (short) 0xf123;
    // 200 pixel bytes, then trailer bytes in decodeGif's order: width 200, height 1, colour count.
    wide.pixelData = new byte[200 + 3];
    wide.pixelData[199] = (byte) 150;
    wide.pixelData[200] = (byte) 200;
    wide.pixelData[201] = 1;
    // Called after pixelData is set by hand, so getWidth and renderFrame see the new trailer.
    wide.readDimensions();
    assertEquals(200, wide.getWidth());
    assertEquals((short) 0xf123, wide.renderFrame(0)[199]);
  }
}
