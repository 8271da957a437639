/**
 * Holds indexed pixel bytes and a set of palettes, one per fade step, loaded through GameCanvas.
 * pixelData ends in three trailer bytes: width, height and one extra byte. renderFrame maps every
 * pixel through the palette chosen by frameIndex and appends the same trailer. applyHueShift
 * rotates the hue of palette 0 and rebuilds all fade steps from it, while restorePalette rebuilds
 * them from the saved copy. Colours are 4 bits per channel in a short, and the value 0 is never
 * converted.
 */
public class ColorPalette {
  public short[][] palettes;
  public byte[] pixelData;
  private int width, height;
  int frameCount;

  public ColorPalette(int frames) {
    frameCount = frames;
  }

/**
 * savedPalette holds palette 0 as it was before the first shift. shifted stops a second shift from
 * compounding and makes restorePalette do nothing unless a shift happened.
 */
private short[] savedPalette = null;
private boolean shifted = false;

  public ColorPalette(int imageIndex, int frames) {
    frameCount = frames;
    // If loading returns false, palettes and pixelData stay null and width and height stay 0.
    GameCanvas.clearGifCache();
    if (GameCanvas.loadGifPalettes(imageIndex,frameCount)) {
      palettes = GameCanvas.getGifPalettes();
      pixelData = GameCanvas.getGifPixels();
      GameCanvas.clearGifCache();
      readDimensions();
    }
  }

  /**
   * Reads the sizes as unsigned bytes, 0 to 255, as renderFrame does.
   */
  public void readDimensions() {
    width = pixelData[pixelData.length-3] & 0xff;
    height = pixelData[pixelData.length-2] & 0xff;
  }
  public ColorPalette(String imageName, int frames) {
    frameCount = frames;
    GameCanvas.clearGifCache();
    if (GameCanvas.loadGifFrames(imageName, frameCount)) {
      palettes = GameCanvas.getGifPalettes();
      pixelData = GameCanvas.getGifPixels();
      GameCanvas.clearGifCache();
      readDimensions();
    }
  }

  private ColorPalette() {
  }


  public int getWidth() {
    return width;
  }
  public int getHeight() {
    return height;
  }


  public short[] renderFrame(int frameIndex) {
    int width = pixelData[pixelData.length-3];
    int height = pixelData[pixelData.length-2];
    byte extra = pixelData[pixelData.length-1];
    // Widths above 127 arrive as negative bytes: -56 gives (-56 & 0x7f) + 128 = 72 + 128 = 200.
    if (width<0) width=(width&0x7f)+128;
    if (height<0) height=(height&0x7f)+128;
    // Three extra slots carry the trailer, so output has the same layout as pixelData.
    short[] out = new short[width*height + 3];
    short[] palette = palettes[frameIndex];
    for (int h = 0; h < height; h++) {
      for (int w = 0; w < width; w++) {
        int i = h*width+w;
        out[i] = palette[pixelData[i] & 0xff];
      }
    }
    // The cast back through byte stores 200 as -56, the same signed form the trailer uses in
    // pixelData.
    out[out.length - 3] = (short)(byte)(width);
    out[out.length - 2] = (short)(byte)(height);
    out[out.length - 1] = extra;
    return out;
  }


  private static int[] hsvToRgb(int[] hsv) {
    int h = hsv[0]; // 0-359
    int s = hsv[1]; // 0-100
    int v = hsv[2]; // 0-100
    int p, q, t;
    int r = 0, g = 0, b = 0;
    if (s == 0) {
      r = g = b = v * 255 / 100;
    } else {
      int region = h / 60;
      // Example h 30, s 100, v 100: region 0, remainder 500, p 0, t = 100 * (100 - 50) = 5000. t
      // lacks the division by 100 used for p and q, hence the /10000. The result is r 255, g 127,
      // b 0.
      int remainder = h % 60 * 1000 / 60; // 0-999 within the sector
      p = v * (100 - s) / 100;
      q = v * (100 - s * remainder / 1000) / 100;
      t = v * (100 - s * (1000 - remainder) / 1000);
      switch (region) {
        case 0: r = v * 255 / 100; g = t * 255 / 10000; b = p * 255 / 100; break;
        case 1: r = q * 255 / 100; g = v * 255 / 100; b = p * 255 / 100; break;
        case 2: r = p * 255 / 100; g = v * 255 / 100; b = t * 255 / 10000; break;
        case 3: r = p * 255 / 100; g = q * 255 / 100; b = v * 255 / 100; break;
        case 4: r = t * 255 / 10000; g = p * 255 / 100; b = v * 255 / 100; break;
        case 5: r = v * 255 / 100; g = p * 255 / 100; b = q * 255 / 100; break;
      }
    }
    return new int[] {r, g, b};
  }

  private static int[] rgbToHsv(int[] rgb) {
    int[] hsv = new int[3];
    int r = rgb[0];
    int g = rgb[1];
    int b = rgb[2];
    int max = r > g ? r : g;
    if (b > max) max = b;
    int min = r < g ? r : g;
    if (b < min) min = b;
    int v = max;
    int s;
    if (max != 0)
      s = (max - min) * 255 / max;
    else
      s = 0;
    int h;
    if (s == 0)
      h = 0;
    else {
      // The hue is built at six times its size and divided by 6 at the end. Example rgb 255,128,0:
      // delta 255, h = (128 * 360) / 255 = 180, /6 = 30. s is on 0 to 255 until it is rescaled to
      // 0 to 100 below.
      int delta = max - min;
      int rDelta = (max - r) * 360;
      int gDelta = (max - g) * 360;
      int bDelta = (max - b) * 360;
      if (r == max)
        h = (bDelta - gDelta) / delta;
      else if (g == max)
        h = 6 * 120 + (rDelta - bDelta) / delta;
      else
        h = 12 * 120 + (gDelta - rDelta) / delta;
      h /= 6;
      if (h < 0)
        h += 360;
    }
    hsv[0] = h;
    hsv[1] = s * 100 / 255;
    hsv[2] = v * 100 / 255;
    return hsv;
  }

  public void restorePalette() {
     if (!shifted) return;
    storeFrames(savedPalette);
    shifted=false;
  }

  public void applyHueShift(int angle) {
   // While shifted, any further call, whatever the angle, is ignored until restorePalette runs.
   if (shifted) return;
   shifted=true;
   savedPalette = new short[palettes[0].length];
    for (int t=0;t<palettes[0].length;++t) {
      savedPalette[t]=palettes[0][t];
    }
    short[] newShifted = new short[savedPalette.length];
    for (int i = 0; i < savedPalette.length; i++) {
      if (savedPalette[i] == 0) {newShifted[i]=savedPalette[i];continue;}
      // grab the r,g,b from the palette color
      int[] c = rgbToHsv(unpackRgb(savedPalette[i]));
      
      // shift the hue
      c[0] += angle;
      // wrap hue to stay between 0-360
      if (c[0] < 0)
        c[0] += 360;
      else
        if (c[0] >= 360)
          c[0] -=360;
      // convert back to rgb and pack
      newShifted[i] = packRgb(hsvToRgb(c));
     
    }
    storeFrames(newShifted);
  }

  private static int[] unpackRgb(short color) {
    // Each nibble 0 to 15 is scaled to 0 to 255, so 8 becomes 136, and packRgb maps 136 back to 8.
    // The top nibble is dropped here.
    int r = 255 * ((color & 0xf00) >> 8)/15;
    int g = 255 * ((color & 0x0f0) >> 4)/15;
    int b = 255 * ((color & 0x00f) >> 0)/15;
    return new int[]{r,g,b};
  }

  private static short packRgb(int[] rgb) {
    int a = 0xf;
    int r = rgb[0] * 15 / 255;
    int g = rgb[1] * 15 / 255;
    int b = rgb[2] * 15 / 255;
    return (short) (a << 12 | (r << 8) & 0xf00 | (g << 4) & 0xf0 | (b) & 0xf);
  }

  void storeFrames(short[] frame0) {
    palettes = null;

    int numColors = frame0.length;
    short[][] frames = new short[frameCount][numColors];
    // Step index frameCount - t scales each channel by t/frameCount in place. For example, with
    // frameCount 4, red 0xc00 stays 0xc00 at index 0 and becomes 0x300 at index 3. Entry 0 stays
    // 0, and every other entry gets top nibble 0xf.
    for (int t = frameCount; t > 0; --t) {
      for (int i = 0; i < numColors; i++) {
        short input = frame0[i];
        if (input == 0){frames[frameCount-t][i]=0;continue;}
        short output = (short) (0xf000 | (((input & 0xf00) * t / frameCount) & 0xf00)
            | (((input & 0x0f0) * t / frameCount) & 0xf0) | ((input & 0x00f) * t / frameCount));
        frames[frameCount-t][i] = output;
      }
    }
    palettes = frames;
  }

}
