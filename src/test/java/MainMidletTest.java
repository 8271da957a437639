/*
 * Exercises MainMidlet on the running headless MIDlet. It checks that startApp builds the game on
 * one loader thread and runs its loop, and that pauseApp stops it. It also covers localized texts,
 * preferences and record stores, packed res.raw entries and the spawn table. It reads
 * length-prefixed resources through the owner's class loader and checks the seeded random numbers.
 * Most tests share the MIDlet that MidletHarness starts once, so tests that pause it start it
 * again, in a finally block or afterwards.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class MainMidletTest {

  @Test
  public void startBuildsTheGameOnTheLoaderThreadAndRunsIt() throws Exception {
    GameCanvas canvas = MidletHarness.canvas(MidletHarness.midlet());
    // The harness returns only after the loop has ticked, so loading is done; the spawn table
    // yields 4 chasers.
    assertTrue(canvas.ready);
    assertNotNull(canvas.logo.palettes);
    assertEquals(4, canvas.chasers.length);
    for (int i = 0; i < canvas.sprites.length; i++)
      assertNotNull(canvas.sprites[i].getCurrentFrame().palettes);
    int ticks = canvas.ticks;
    Thread.sleep(200);
    // At 50 ms a tick, 200 ms leaves room for several ticks.
    assertTrue(canvas.ticks > ticks);
  }

  @Test
  public void pauseStopsTheLoopAndStartAppRunsItAgain() throws Exception {
    MainMidlet midlet = MidletHarness.midlet();
    GameCanvas canvas = MidletHarness.canvas(midlet);
    midlet.pauseApp();
    // Waits for the loop thread to leave before sampling; 200 ms more with no change shows the
    // loop stopped.
    Thread.sleep(150);
    int paused = canvas.ticks;
    Thread.sleep(200);
    assertEquals(paused, canvas.ticks);
    midlet.startApp();
    Thread.sleep(200);
    assertTrue(canvas.ticks > paused);

    // Paused and resumed while loading, the game is still built by a single loader.
    synchronized (GameCanvas.class) {
      midlet.setState(0);
      // Polls for up to 100 x 10 ms until a loader thread shows up.
      for (int i = 0; i < 100 && loaders() == 0; i++)
        Thread.sleep(10);
      midlet.pauseApp();
      midlet.startApp();
      Thread.sleep(100);
      // Pausing and resuming while the loader is blocked must not start a second one.
      assertEquals(1, loaders());
    }
    // Once the lock is released, the loader is given up to a second to finish; then the game is
    // ready and ticking again.
    for (int i = 0; i < 100 && loaders() > 0; i++)
      Thread.sleep(10);
    paused = canvas.ticks;
    Thread.sleep(200);
    assertTrue(canvas.ready && canvas.ticks > paused);
  }

  /** The number of threads in MainMidlet.run, the loader. */
  private static int loaders() {
    int count = 0;
    // Looks through every live thread's stack for a MainMidlet.run frame.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
      for (StackTraceElement frame : stack)
        if (frame.getClassName().equals("MainMidlet") && frame.getMethodName().equals("run"))
          count++;
    return count;
  }

  @Test
  public void textsFollowTheLocaleAndAKeyOutsideTheTableThrows() throws Exception {
    MainMidlet midlet = MidletHarness.midlet();
    assertEquals("Loading...", midlet.getString(0));
    // The property is set before startApp so the German text is in place right after it; it is
    // cleared in finally, and a second startApp brings the default texts back for the other tests.
    System.setProperty("microedition.locale", "de");
    try {
      midlet.startApp();
      assertEquals("Lädt...", midlet.getString(0));
    } finally {
      System.clearProperty("microedition.locale");
      midlet.startApp();
    }
    assertEquals("Score", midlet.getString(1));
    try {
      // Text keys run 0 to 3, so 4 is past the table and throws.
      midlet.getString(4);
      fail();
    } catch (ArrayIndexOutOfBoundsException expected) {
    }
  }

  @Test
  public void preferencesAreSavedForTheNextStart() throws Exception {
    MainMidlet midlet = MidletHarness.midlet();
    midlet.putPref("name", "Ada", true);
    MainMidlet next = new MainMidlet();
    // Saved with true, the value reaches a fresh MainMidlet through loadPrefs; a null value then
    // removes the key.
    next.loadPrefs();
    assertEquals("Ada", next.getPref("name"));
    midlet.putPref("name", null, true);
    next = new MainMidlet();
    next.loadPrefs();
    assertNull(next.getPref("name"));
    midlet.putBytes(3, "abc".getBytes(), false);
    // The false write is only checked by reading it back on the same MIDlet.
    assertArrayEquals("abc".getBytes(), midlet.getBytes(3));
  }

  @Test
  public void aRecordStoreGivesBackTheLastRecordWritten() throws Exception {
    MainMidlet midlet = MidletHarness.midlet();
    midlet.writeRecord("RSF6", new byte[] {1, 2, 3});
    // After two writes to one store, reading gives only the second record's bytes, then -1.
    midlet.writeRecord("RSF6", new byte[] {4, 5});
    DataInputStream in = midlet.openRecordStore("RSF6");
    assertEquals(4, in.read());
    assertEquals(5, in.read());
    assertEquals(-1, in.read());
    // A store that was never written gives null.
    assertNull(midlet.openRecordStore("RSHS7"));
  }

  @Test
  public void packedEntriesAreFoundByIdAndTheSpawnTablePlacesTheChasers() throws Exception {
    byte[] gif = MainMidlet.readEntry(4);
    // Entry 4 is a GIF. readEntry and findEntryStream give the same bytes, and both give null for
    // id 55, which has no entry.
    assertEquals("GIF8", new String(gif, 0, 4));
    byte[] streamed = new byte[gif.length];
    new DataInputStream(MainMidlet.findEntryStream(4)).readFully(streamed);
    assertArrayEquals(gif, streamed);
    assertNull(MainMidlet.readEntry(55));
    assertNull(MainMidlet.findEntryStream(55));

    short[] spawns = FrameSequence.loadShortTable(100);
    GameCanvas canvas = MidletHarness.canvas(MidletHarness.midlet());
    assertEquals(canvas.chasers.length * 6, spawns.length);
    // Six shorts per chaser: row 1 starts at index 6 with x, then y, then mode.
    assertEquals(spawns[6], canvas.homes[1].x);
    assertEquals(spawns[7], canvas.homes[1].y);
    assertEquals(spawns[8], canvas.chasers[1].mode);
    assertNull(FrameSequence.loadShortTable(55));
  }

  @Test
  public void resourcesAreReadAfterTheirLengthPrefix() throws Exception {
    MainMidlet midlet = MidletHarness.midlet();
    InputStream file = getClass().getResourceAsStream("/res.raw");
    int size = 0;
    // Counts the file's bytes one read at a time; readResource's array is 4 bytes shorter, the
    // length prefix.
    while (file.read() >= 0)
      size++;
    byte[] raw = MainMidlet.readResource(midlet, "/res.raw");
    assertEquals(size - 4, raw.length);
    assertEquals(13, raw[0]);
    assertNull(MainMidlet.readResource(midlet, "/missing.raw"));
    byte[] head = new byte[24];
    // readResourceInto fills the given array with the first bytes of the same data.
    MainMidlet.readResourceInto(midlet, "/res.raw", head);
    assertArrayEquals(Arrays.copyOf(raw, 24), head);

    // A stream that gives a byte a read, as one from a jar may, still fills the array. The owner
    // is a Point of a class loader that hands out such streams.
    InputStream pointClass = getClass().getResourceAsStream("/Point.class");
    byte[] code = new byte[pointClass.available()];
    new DataInputStream(pointClass).readFully(code);
    ClassLoader slow = new ClassLoader() {
      // Defines Point itself instead of delegating, so the loaded Point's class loader is this one
      // and its stream wrapper is used.
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return name.equals("Point") ? defineClass(name, code, 0, code.length)
            : super.loadClass(name, resolve);
      }

      public InputStream getResourceAsStream(String name) {
        return new FilterInputStream(super.getResourceAsStream(name)) {
          public int read(byte[] b, int off, int len) throws IOException {
            // Each read hands back at most one byte, so one read call would fill only 1 of the 24
            // bytes.
            return super.read(b, off, Math.min(len, 1));
          }
        };
      }
    };
    Object owner = slow.loadClass("Point").newInstance();
    head = new byte[24];
    MainMidlet.readResourceInto(owner, "/res.raw", head);
    assertArrayEquals(Arrays.copyOf(raw, 24), head);
  }

  @Test
  public void randomNumbersFollowTheSeedAndStayInRange() throws Exception {
    MainMidlet midlet = MidletHarness.midlet();
    // The game loop is paused while the seed is set by hand and numbers are drawn.
    midlet.pauseApp();
    try {
      Thread.sleep(100);
      // (1 * 1091289595 + 2542161) >> 16 is 16690, and 16690 * 6 / 65536 is 1.
      MainMidlet.seed = 1;
      assertEquals(1, MainMidlet.nextRandom(6));
      for (int i = 0; i < 1000; i++) {
        int value = MainMidlet.nextRandom(6);
        // Over 1000 draws, nextRandom(6) stays within 0 to 5.
        assertTrue(value >= 0 && value < 6);
      }
    } finally {
      midlet.startApp();
    }
  }
}
