import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Keeps a generated id and a launch count across runs, builds a launch URL from them, shows the
 * splash screen, and opens the URL when the splash ends.
 */
public class Launcher extends MIDlet {
  public static String uniqueId = null;
  public static String launchUrl = null;
  public static int launchCount = 0;

  public static Launcher midlet;
  public static SplashCanvas splash;

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  }

  public void pauseApp() {
  }

  public void startApp() throws MIDletStateChangeException {
    Launcher.midlet = this;
    // A resume after pauseApp calls startApp again; that start was already counted and shown.
    if (splash != null) {
      return;
    }

    loadState();
    // Counts this start; with no saved state the count goes from 0 to 1 on the first run.
    launchCount++;

    // The id is generated only when nothing was loaded, so it stays the same across runs.
    if (uniqueId == null) {
      Random r = new Random(System.currentTimeMillis());
      // Five time digits, then a random int and a value below 100, joined as text; for example
      // 1234567 ms gives the prefix "34567".
      uniqueId = Long.toString(System.currentTimeMillis() % 100000);
      uniqueId += Integer.toString(Math.abs(r.nextInt()));
      uniqueId += Integer.toString(Math.abs(r.nextInt()) % 100);
    }
    saveState();

    // Build the launch url
    launchUrl = "http://m.portal.example";
    if (this.getAppProperty("Launch-URL") != null) {
      launchUrl = this.getAppProperty("Launch-URL");
      // Only the property value is substituted; the default URL is used as it is.
      launchUrl = replace(launchUrl, "%guid%", uniqueId);
      launchUrl = replace(launchUrl, "%count%", Integer.toString(launchCount));
    }
    
    // Show the splash screen
    splash = new SplashCanvas();
    splash.setFullScreenMode(true);
    Display.getDisplay(this).setCurrent(splash);
    (new Thread(splash)).start();
  }

  /** Launches the url. Close the midlet.
   @see #launchUrl */
  public final void openLaunchUrl() {
    try {
      this.platformRequest(launchUrl);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Runs even if the platform request throws, so the MIDlet always exits here.
    this.notifyDestroyed();
  }

  /** Load the unique id and launch count. Leaves them unchanged if the store
   cannot be read. */
  private static void loadState() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("ch", false);

      // saveState recreates the store with a single record, and the first record added to a new
      // store gets id 1.
      byte record[] = store.getRecord(1);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
      // Must read the fields in the same order saveState writes them.
      uniqueId = stream.readUTF();
      launchCount = stream.readInt();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Closed even when the record cannot be read, so saveState can delete and rebuild the store.
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /** Save the unique id. Also saves the launch count. */
  public static void saveState() {
    // Delete the old store. Fortunately not fatal if this isn't successful (say on a person's first run)
    try {
      // Deleting first keeps the store at exactly one record with id 1.
      RecordStore.deleteRecordStore("ch");
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {

      RecordStore store = RecordStore.openRecordStore("ch", true);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(uniqueId);
      out.writeInt(launchCount);
      byte data[] = bytes.toByteArray();

      store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Replaces every occurrence of target in source with replacement. */
  public static String replace(String source, String target, String replacement) {
    // target must not be empty, or the loop never ends. For example, "a%x%b%x%" with "%x%"
    // replaced by "1" gives "a1b1".
    StringBuffer buffer = new StringBuffer();
    int offset;

    offset = source.indexOf(target);
    while (offset != -1) {
      buffer.append(source.substring(0, offset));
      buffer.append(replacement);
      // Only the text after the match is searched again, so replacement text is never rescanned.
      source = source.substring(offset + target.length());
      offset = source.indexOf(target);
    }
    buffer.append(source);

    return buffer.toString();
  }
}
