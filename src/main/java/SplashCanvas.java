import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an icon and text for splashTime milliseconds, then opens the launch URL.
 */
public final class SplashCanvas extends Canvas implements Runnable {
  /**
   * Set on RIM platforms so that paint performs the launch.
   */
  private static boolean launchPending = false; // Used in primary startup for BB type devices

  // Initialize for some defaults
  private static long startTime = 0;
  /**
   * In milliseconds; the splashTime property overrides it, and a non-numeric value leaves it as it
   * is.
   */
  private static long splashTime = 4000;
  private static String title = "Launching Portal";
  private static String subtitle = "";
  private static String hint = "or visit m.portal.example";
  private static String footer = "on your mobile browser";
  private static Image icon;

  public final void showNotify() {
  }

  public final void hideNotify() {
  }

  public final void run() {
    // Attempt to load splash icon
    try {
      // If this fails, icon stays null and paint only clears the screen.
      icon = Image.createImage("/icon.png");
    } catch (IOException e) {
      // Do nothing, continue with no icon
    }

    if (Launcher.midlet.getAppProperty("splashTime") != null) {
      try {
        splashTime = Long.parseLong(Launcher.midlet.getAppProperty("splashTime"));
      } catch (NumberFormatException e) {
        // Keep the default, so the URL is still opened
      }
    }
    if (Launcher.midlet.getAppProperty("splashText1") != null) {
      title = Launcher.midlet.getAppProperty("splashText1");
    }
    if (Launcher.midlet.getAppProperty("splashText2") != null) {
      subtitle = Launcher.midlet.getAppProperty("splashText2");
    }
    if (Launcher.midlet.getAppProperty("splashText3") != null) {
      hint = Launcher.midlet.getAppProperty("splashText3");
    }

    // Sleep and allow time to show the screen
    startTime = System.currentTimeMillis();
    // Checks elapsed time every 100 ms, so an interrupted sleep does not shorten the splash.
    while ((System.currentTimeMillis() - startTime) < splashTime) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
      this.repaint();
      this.serviceRepaints();
    }

    // On BlackBerry the launch is done from paint instead of this thread
    if (System.getProperty("microedition.platform") != null && System.getProperty("microedition.platform").startsWith("RIM")) {
      // Set the flag before repainting, so the paint that follows opens the URL.
      launchPending = true;
      this.repaint();
      this.serviceRepaints();
      return;
    }

    // Launch the url. Good for other platforms
    Launcher.midlet.openLaunchUrl();
  }

  public final void paint(Graphics g) {
    // Pending BlackBerry launch happens here
    if (launchPending) {
      // Cleared first so a later repaint cannot launch a second time.
      launchPending = false;
      Launcher.midlet.openLaunchUrl();
      return;
    }

    // Clear out the screen first;
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, getWidth(), getHeight());

    if (icon == null) {
      return; // No splash
    }
    // Draw the text in black
    g.setColor(0x000000);

    // Use a small system font
    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(f);

    // Draw icon and text
    int centerX = getWidth() / 2;
    // Starts two icon heights above centre; with height 320 and a 40-pixel icon, the icon is at 80
    // and the title at 120.
    int orgY = getHeight() / 2 - icon.getHeight() * 2;
    g.drawImage(icon, centerX , orgY, Graphics.TOP | Graphics.HCENTER);
    // orgY is advanced before each line is drawn, so each line sits one font height below the one
    // above.
    g.drawString(title, centerX, orgY += icon.getHeight(), Graphics.TOP | Graphics.HCENTER);
    g.drawString(subtitle, centerX, orgY += f.getHeight(), Graphics.TOP | Graphics.HCENTER);
    g.drawString(hint, centerX, orgY += f.getHeight(), Graphics.TOP | Graphics.HCENTER);
    g.drawString(footer, centerX, orgY += f.getHeight(), Graphics.TOP | Graphics.HCENTER);
  }
}
