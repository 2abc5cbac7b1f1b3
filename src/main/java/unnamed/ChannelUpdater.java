/*
 * Builds a fixed list of eleven default channels on a background thread and saves it only when the
 * store holds no channels. start creates the thread, and run calls loadDefaultChannels. Its
 * finally block always loads the stored channels, saves the defaults if that result is null or
 * empty, reloads the MIDlet's channel list and shows it. Status text goes to the MIDlet's wait
 * form.
 */
package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Loads the default channel list on a background thread and stores it
 * when no channels have been saved yet.
 */

public final class ChannelUpdater implements Runnable{

    private AyukuRssMIDlet midlet;
    private WaitForm notifier;
    private Vector channels;
    private HttpConnection connection = null;
	private InputStream input = null;

    public ChannelUpdater(AyukuRssMIDlet midlet){
        this.midlet = midlet;
        // The wait form is captured once here, so it must already exist when this object is built.
        this.notifier = midlet.waitForm;
        this.channels = new Vector();
    }

    public final void run(){
        loadDefaultChannels();
    }

    public final void start(){
        Thread updaterThread = new Thread(this);
        try{
            updaterThread.start();
        }catch(Exception e){
            // Runs only when Thread.start itself throws. Failures inside run are handled in
            // loadDefaultChannels.
            notifier.setStatus("Fatal: " + "Unable to updating channel List.");
        }
    }

    private void loadDefaultChannels(){
        // names and urls are parallel arrays: names[i] is shown for urls[i], and both hold eleven
        // entries.
        String names[] = {
                           "BBC",
                            "BBC Sport",
                              "Yahoo Top Stories",
                          "Antara Mancanegara",
                           "Antara Nasional",
                          "Antara Terkini",
                           "Antara Ekonomi dan Bisnis",
                           "Antara Seni dan Hiburan",
                           "Antara Artikel",
                           "Antara Olah Raga",
                           "Kompas Entertainment"


        };
          String urls[] = {
                          "http://feeds.bbc.co.uk/indonesian/index.xml",
                          "http://feeds.bbc.co.uk/indonesian/sports/index.xml",
                          "http://rss.news.yahoo.com/rss/topstories",
                          "http://www.antaranews.com/rss/int.xml",
                          "http://www.antaranews.com/rss/nas.xml",
                          "http://www.antaranews.com/rss/news.xml",
                             "http://www.antaranews.com/rss/ekb.xml",
                             "http://www.antaranews.com/rss/sbh.xml",
                             "http://www.antaranews.com/rss/art.xml",
          "http://www.antaranews.com/rss/ork.xml",
          "http://entertainment.kompas.com/rss/all"
        };
        try{
            // Ids are strings counting up from 99, so the first channel gets "99" and the eleventh
            // gets "109".
            int id = 99;
            Channel aChannel;

            for ( int i=0; i<names.length; i++ )  {
                		aChannel = new Channel();
                		aChannel.id = id + "";
                		id++;
                		aChannel.name = names[i];
                		aChannel.url = urls[i];
                		// The description copies the name.
                		aChannel.description = names[i];
                                aChannel.maxItems = 20;
                		aChannel.enabled = 1;
                		channels.addElement(aChannel);
            }

            notifier.setStatus("done ....");

        }catch(Exception e){
            midlet.waitForm.setStatus("Ooops ..." + e.getMessage());
        }finally
        {
            // This runs even if the loop failed partway, so it can save only the channels built
            // before the failure. Stored channels are never replaced.
            Vector existingChannels = AppDatabase.loadChannels();

            if(null == existingChannels ||  existingChannels.size() < 1 ){


                AppDatabase.saveChannels(channels);
            }
            // Reloads after the save so the shown list includes any newly stored defaults.
            midlet.reloadChannels(); // reload channels list
            midlet.show(midlet.channelList);
             //-- close connection
            closeConnection();
            
        }
    }
    private void closeConnection() {
		// With no connection it returns at once. A failed close also returns early, which leaves
		// the fields set and connectionActive unchanged.
		if (connection == null) {
			return;
		}

		try {
			if (input != null) {
				input.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			return;
		}

		input = null;
		connection = null;
		midlet.connectionActive  = false;
	}
}
