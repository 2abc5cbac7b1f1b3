package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.List;

/** Updater for the channellist. This updater will be spawned as an extra thread.
  * It updates all channels from the channellist.
  */
public final class ChannelUpdater2 implements Runnable {
	private AyukuRssMIDlet midlet;

    private WaitForm waitForm;

    private Hashtable channelIndexes = null;
    private List channelList = null;

    private Channel channel = null;

    private int itemCount;

    private HttpConnection httpConnection = null;
    private InputStream stream = null;
    private ContentConnection connection = null;

    /** Class constructor.
      * @param  midlet the MIDlet holding the channel list, the channel indexes and the wait form
      */
    public ChannelUpdater2(AyukuRssMIDlet midlet) {
        this.midlet = midlet;

        channelIndexes = midlet.channelIndexes;
        channelList = midlet.channelList;
        waitForm = midlet.waitForm;
    }

    /** Thread implementation.
      */
    public final void run() {
        updateAll();
    }

    /** Starts the thread.
      */
    public final void start() {
        Thread updateThread = new Thread(this);

        try {
            updateThread.start();
        } catch(Exception e) {
            waitForm.setStatus("Fatal: Unable to updating channel List.");
        }
    }

    /** Updates all channels in the channellist updating the waitform and setting the list object.
      */
    private void updateAll() {
        int t = channelList.size();
        try {
            String name = null;

            for(int i = 0; i < t; i++) {
                name = channelList.getString(i);

                // load current channel
                channel = AppDatabase.loadChannel(((Integer)channelIndexes.get(name)).intValue());
                waitForm.setStatus("Updating channel "+(i+1)+" of "+t+", title : "+name);
                // check for user hit cancel the update button on the waitForm screen
                if(midlet.cancelled) {
                    closeConnections(); // release all connections and streams
                    midlet.cancelled = false;
                    return; // return without changing the list
                }

                // check channel for new items
                updateChannel();
            }
        } catch(Exception e) {
            // do nothing
        } finally {
            // The channel list is shown again whether the loop finished, was cancelled or failed.
            midlet.show(midlet.channelList);
        }
    }

    /** Updates a single channel.
      */
    private void updateChannel() {
        // store current time
        long timeStamp = System.currentTimeMillis();

        // release all connections
        closeConnections();

        // count the items of this channel only
        itemCount = 0;

        String title = null;
        String description = null;
        String pubDate = null;
        String link = null;
        final String NONE = "-";

        try {
            // open a connection
            httpConnection = (HttpConnection)Connector.open(channel.url);

            // Returning here still runs the finally block, so the channel is saved, without a new
            // lastUpdate, even though nothing was read.
            if(midlet.cancelled) return;

            stream = httpConnection.openInputStream();

            if(midlet.cancelled) return;

            // create an parser which reads chars from the stream
        	InputStreamReader reader = new InputStreamReader(stream);
        	FeedXmlParser p = new FeedXmlParser(reader);

            // skip the header
            XmlEvent evt = p.nextEvent();

            // parses elements in this stream
            int eventCount = 0;
            while(true) {
                evt = p.nextEvent();
                if( (XmlEvent.START_TAG == evt.type) && "item".equals( evt.getName() ) ) {
                    // create a next item, with none of the fields of the item before
                    title = description = pubDate = link = null;
                    evt = p.nextEvent();
                    // Reads child events until the item end tag or the end of a cut-off document.
                    do{
                        if(evt.type == XmlEvent.START_TAG && "title".equals(evt.getName())) {
                            title = p.nextEvent().text;
                        } else if(evt.type == XmlEvent.START_TAG && (evt.getName()).equals( "description")) {
                            description = p.nextEvent().text;
                        } else if( (XmlEvent.START_TAG == evt.type) && "pubDate".equals( evt.getName() ) ) {
                            pubDate = p.nextEvent().text;
                        } else if( (XmlEvent.START_TAG == evt.type) && "link".equals( evt.getName() ) ) {
                            link = p.nextEvent().text;
                        }
                    // fetch the new event
                    evt = p.nextEvent();
                    }while( evt.type != XmlEvent.END_DOCUMENT && ((evt.type != XmlEvent.END_TAG) || !"item".equals(evt.getName())) );
                    // check types with null
                    // don't read any more rss items then wanted
                        if(itemCount < channel.maxItems) {

                            if(title == null)
                                title = NONE; // one was null
                            if(description == null)
                                description = NONE;
                            if(pubDate == null)
                                pubDate = NONE;
                            if(link == null)
                                link = NONE;

                            // create a new feed item
                            FeedItem item = new FeedItem();
                            item.title = title;
                            item.summary = description;
                            item.category = link;
                            item.author = pubDate;
                            item.link = channel.name;
                            // All items from one update share the start time, unlike NewsReader,
                            // which stamps each item separately.
                            item.timestamp = timeStamp;
                            item.read = false;
                            channel.addItem(item);
                            itemCount++;
                        }
                }
                if(evt.type == XmlEvent.END_TAG && evt.getName().equals("rss"))
                    break;
                if(evt.type == XmlEvent.END_TAG && evt.getName().equals("rdf"))
                    break;
                if(evt.type == XmlEvent.END_TAG && evt.getName().equals("RDF"))
                    break;
                if(evt.type == XmlEvent.END_TAG && evt.getName().equals("feed"))
                    break;
                if(XmlEvent.END_DOCUMENT == evt.type)
                    break;
                // stop after too many events
                if(eventCount > 10000)
                    break;
                eventCount++;
            }
            // the feed was read: update the timestamp
            channel.lastUpdate = timeStamp;
        } catch (Exception e) { /* do nothing */ }
        finally {
            // save (updated) channel
            AppDatabase.saveChannel(channel);

            // release all
            closeConnections();
        }
    }

    /** Release all active connections and streams.
      */
    private void closeConnections() {
        // If any close throws, the method returns early and the fields stay set.
        try {
            if(stream != null) { stream.close(); }
            if(connection != null) { connection.close(); }
            if(httpConnection != null) { httpConnection.close(); }
        } catch (Exception e) {
            return;
        }

        connection = null;
        stream = null;
        httpConnection = null;
    }
}
