/*
 * Shows a white full-screen canvas with a centred icon and makes itself the current screen as soon
 * as it is built. Each time it becomes visible, showNotify schedules a task for three seconds
 * later that cancels the timer and switches to the channel list held by the midlet at
 * construction.
 */
package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    private Image iconImage;
    private Timer timer = new Timer();
    private Display display;
    private Displayable nextScreen;

    public SplashCanvas(final AyukuRssMIDlet midlet) {

        try {
            iconImage = Image.createImage("/icons/frontlrss.png");
            // Full-screen mode is set only when the icon loads; otherwise paint just fills the
            // screen white.
            setFullScreenMode(true);
        } catch (IOException e) {
        }
        display = midlet.display;
        // The target screen is captured now, so midlet.channelList must exist before the splash is
        // built; if it is null, dismiss leaves the splash showing.
        nextScreen = midlet.channelList;
        display.setCurrent(this);
    }

    public void paint(Graphics g) {

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (iconImage != null)
            g.drawImage(iconImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    public void showNotify() {

        // add timer to switch screen after delay
        timer.schedule(new TimerTask() {

            public void run() {
                dismissSplash(SplashCanvas.this);
            }
        }, 3000);
    }

    /**
     * Dismisses a splash screen
     */
    private void dismiss() {
        // Cancelling ends the timer's thread, which this single-use screen no longer needs once it
        // has been dismissed.
        timer.cancel();
        if (nextScreen != null) {
            display.setCurrent(nextScreen);
        }
    }

    /**
     * Dismisses a splash screen
     */
    public static void dismissSplash(final SplashCanvas splash) {
        splash.dismiss();
    }
}// end of class
