package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;

/** Intializer Thread.
  */
public final class Initializer implements Runnable {
	private AyukuRssMIDlet midlet;
	
    /** Class constructor.
      */
	public Initializer(AyukuRssMIDlet midlet) {
		this.midlet = midlet;
	}

    /** The implementation of the thread.
      */
    public final void run() {
		initialize();
    }

    /** Starts the thread.
      */
    public final void start() {
        Thread initThread = new Thread(this);

        try {
            initThread.start();
        } catch(Exception e) {
            return; // Just return and do nothing ...
        }
    }

    /** Initializes the rest of the MIDlet. This method will be invoked in
      * a seperate thread.
      */
    private void initialize() {
        // get programm locale
        midlet.locale = System.getProperty("microedition.locale");

        // catch indonesian settings and replace it by "id"
        if((midlet.locale != null) && (midlet.locale.equals("id-ID")))
            midlet.locale = "id";

        // if none is found use a fallback value
        midlet.locale = (midlet.locale != null) ? midlet.locale : "en";

        // load the icons
        loadIcons();
        // Fills every arrowIcons slot; one IOException stops the loop and leaves later slots empty.
        loadArrowIcons(midlet.arrowIcons.length);
        // load the language strings
        midlet.loadLanguage();
        // register a ticker for the channel list
        midlet.channelList.setTicker(new Ticker(AyukuRssMIDlet.appTitle));
        // show them on screen
        midlet.show(midlet.channelList);
        // initialize the other object in the background
        midlet.waitForm =        new WaitForm(midlet);
        midlet.loadChannelList();
        midlet.newsReader =            new NewsReader(midlet);
		midlet.mainMenu =           new MainMenu(midlet);
		midlet.channelForm =						midlet.new ChannelForm(midlet);
    }

    /** Load the icons.
      */
    private void loadIcons() {
        try {
        midlet.icons[0] = Image.createImage("/icons/iconRead.png");   // Read Icon
        midlet.icons[1] = Image.createImage("/icons/iconUnread.png"); // Unread Icon
        midlet.icons[2] = Image.createImage("/icons/arrow.png");      // this is a sub menu icon
        } catch(IOException ioex) {
            // Shouldn't happen
        }
    }
    private void loadArrowIcons(int count) {
        try {
		for(int i = 0; i < count; i++) {
        midlet.arrowIcons[i] = Image.createImage("/icons/arrow.png");
		}
        } catch(IOException ioex) {
            // Shouldn't happen
        }
    }
}
