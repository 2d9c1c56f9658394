/*
 * Runs the Launcher MIDlet in a headless MicroEmulator and checks its saved id and count, the URLs
 * it requests and its splash screen. A log appender, installed once, captures each platformRequest
 * URL. When it sees "notifyDestroyed", it also records the screen pixels and whether
 * SplashCanvas.paint was on the stack, then publishes them through the volatile endedAt. Each test
 * deletes the record store, then calls start, which writes a descriptor, resets Launcher's statics
 * and polls until a request and an end were both seen. assertSplashLines redraws each expected
 * line and searches the captured screen for it row by row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the suite in MicroEmulator, headless, and reads what it does from MicroEmulator's log.
 */
public class LauncherTest {
  private static final String REQUEST = "the device handle the following URL: ";
  private static final long SPLASH_TIME = 300;
  private static File home;
  private static File store;
  /** The URLs handed to platformRequest. */
  private static final List<String> requests = new Vector<String>();
  /**
   * When the MIDlet ended, the screen then, and whether paint ended it; endedAt is written last, so
   * a reader that sees it sees the other two.
   */
  private static volatile long endedAt;
  private static int[] screen;
  private static boolean endedInPaint;

  @BeforeClass
  public static void setUpEmulator() throws Exception {
    home = Files.createTempDirectory("home").toFile();
    // The record store file that each test reads or deletes; it lies under the temporary home.
    store = new File(home, ".microemulator/suite-null/ch.rs");
    // Set before the emulator starts, so its files go into the temporary directory.
    System.setProperty("user.home", home.getPath());
    System.setProperty("java.awt.headless", "true");
    // Leaves this appender as the only receiver of log events.
    Logger.removeAllAppenders();
    Logger.addAppender(new LoggerAppender() {
      public void append(LoggingEvent event) {
        String message = event.getMessage();
        // A platformRequest shows up only as a log line; the text after REQUEST is the URL.
        int request = message.indexOf(REQUEST);
        if (request >= 0) {
          requests.add(message.substring(request + REQUEST.length()));
        }
        if (message.equals("notifyDestroyed")) {
          // Read in the thread that logs the end, so it holds the screen as it was when the MIDlet
          // ended.
          screen = pixels(((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage());
          endedInPaint = false;
          // Walks the current stack to learn whether the end was called from inside
          // SplashCanvas.paint.
          for (StackTraceElement frame : new Throwable().getStackTrace()) {
            endedInPaint |= frame.getClassName().equals("SplashCanvas") && frame.getMethodName().equals("paint");
          }
          endedAt = System.currentTimeMillis();
        }
      }
    });
  }

  @Before
  public void deleteRecordStore() {
    // Makes every test begin with no saved id or count; deleting a missing file just returns
    // false.
    store.delete();
  }

  @Test
  public void firstStartMakesAndSavesIdAndCount() throws Exception {
    start("");
    assertTrue(Launcher.uniqueId, Launcher.uniqueId.matches("[0-9]{7,}"));
    assertEquals(1, Launcher.launchCount);
    String saved = new String(Files.readAllBytes(store.toPath()), "ISO-8859-1");
    // ISO-8859-1 maps each byte to one char; the id is followed by the four bytes of int 1 in
    // big-endian order.
    assertTrue(saved.contains(Launcher.uniqueId + "\0\0\0\1"));
  }

  @Test
  public void laterStartReadsIdAndCountBack() throws Exception {
    start("");
    String id = Launcher.uniqueId;
    start("");
    assertEquals(id, Launcher.uniqueId);
    assertEquals(2, Launcher.launchCount);
  }

  @Test
  public void launchUrlFillsInIdAndCount() throws Exception {
    start("Launch-URL: http://m.portal.example/%guid%?id=%guid%&count=%count%%count%\n");
    String id = Launcher.uniqueId;
    // The count is 1, so "%count%%count%" becomes "11", and both %guid% occurrences become the id.
    assertEquals(Arrays.asList("http://m.portal.example/" + id + "?id=" + id + "&count=11"), requests);
    // Inserted text is not scanned again: "a%x%b%x%" becomes "a%x%%x%b%x%%x%" rather than growing
    // without end.
    assertEquals("a%x%%x%b%x%%x%", Launcher.replace("a%x%b%x%", "%x%", "%x%%x%"));
    start("");
    assertEquals(Arrays.asList("http://m.portal.example"), requests);
  }

  @Test
  public void splashEndLaunchesUrlAndEndsMidlet() throws Exception {
    long shown = start("Launch-URL: http://m.portal.example/?count=%count%\n");
    // The end must come no sooner than the 300 ms splashTime and before 3000 ms.
    assertTrue(shown + " ms", shown >= SPLASH_TIME && shown < 10 * SPLASH_TIME);
    assertEquals(Arrays.asList("http://m.portal.example/?count=1"), requests);
    assertFalse(endedInPaint);

    // With this platform string the MIDlet ends from within paint; the finally block restores the
    // default for later tests.
    System.setProperty("microedition.platform", "RIM BlackBerry");
    try {
      start("");
    } finally {
      System.clearProperty("microedition.platform");
    }
    assertTrue(endedInPaint);
    // A paint after the end must not request a second URL; the sleep gives a stray request time to
    // reach the log.
    Launcher.splash.paint(Image.createImage(1, 1).getGraphics());
    Thread.sleep(200);
    assertEquals(1, requests.size());
  }

  @Test
  public void splashShowsTextInBlackOnWhite() throws Exception {
    start("");
    assertSplashLines(new String[] {"Launching Portal", "or visit m.portal.example", "on your mobile browser"});
    start("splashText1: First\nsplashText2: Second\nsplashText3: Third\n");
    // Each splashTextN replaces one default line, and the last default line stays.
    assertSplashLines(new String[] {"First", "Second", "Third", "on your mobile browser"});
  }

  /**
   * Starts the suite with these extra descriptor lines, with Launcher's statics reset as in a new
   * run, and waits for its end. Returns the milliseconds from the start to the end.
   */
  private static long start(String properties) throws Exception {
    File descriptor = new File(home, "test.jad");
    FileWriter out = new FileWriter(descriptor);
    out.write("MIDlet-1: Launcher, /icon.png, Launcher\nMIDlet-Name: Launcher\nMIDlet-Vendor: Portal\n"
        + "MIDlet-Version: 1.0.0\nsplashTime: " + SPLASH_TIME + "\n" + properties);
    out.close();
    Launcher.uniqueId = null;
    Launcher.launchCount = 0;
    Launcher.splash = null;
    requests.clear();
    endedAt = 0;
    long started = System.currentTimeMillis();
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Launcher", "--propertiesjad", descriptor.getPath()});
    // Fails after 10 s instead of hanging when the MIDlet never ends.
    while (requests.isEmpty() || endedAt == 0) {
      assertTrue("the MIDlet did not end", System.currentTimeMillis() - started < 10000);
      Thread.sleep(20);
    }
    return endedAt - started;
  }

  /**
   * Checks that the screen holds these lines, top to bottom, each in black in the small system
   * font and centred, and nothing else but white.
   */
  private static void assertSplashLines(String[] lines) {
    int width = Launcher.splash.getWidth();
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Each found line is whitened in this copy, so at the end only pixels outside the lines can
    // differ from white.
    int[] rest = screen.clone();
    int row = 0;
    for (int i = 0; i < lines.length; i++) {
      Image image = Image.createImage(width, font.getHeight());
      Graphics g = image.getGraphics();
      g.setColor(0xffffff);
      g.fillRect(0, 0, width, font.getHeight());
      g.setColor(0x000000);
      g.setFont(font);
      g.drawString(lines[i], width / 2, 0, Graphics.TOP | Graphics.HCENTER);
      int[] line = pixels(image);
      // Moves down one pixel row at a time from the current row, so each line must lie below the
      // previous one; with a 12-pixel font and a first line at row 5, the second search starts at
      // row 17.
      while (!Arrays.equals(line, Arrays.copyOfRange(screen, row * width, row * width + line.length))) {
        // Stops before the slice would run past the bottom of the screen.
        assertTrue(lines[i] + " is not drawn below the line before", ++row * width + line.length <= screen.length);
      }
      Arrays.fill(rest, row * width, row * width + line.length, 0xffffff);
      row += font.getHeight();
    }
    int[] white = new int[screen.length];
    Arrays.fill(white, 0xffffff);
    assertArrayEquals("the screen besides the lines", white, rest);
  }

  private static int[] pixels(Image image) {
    int[] rgb = new int[image.getWidth() * image.getHeight()];
    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    for (int i = 0; i < rgb.length; i++) {
      // Drops the alpha byte so that only RGB values are compared.
      rgb[i] &= 0xffffff;
    }
    return rgb;
  }
}
