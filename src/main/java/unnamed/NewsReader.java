package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Ticker;

/** Implements the reading thread.
  */
public final class NewsReader implements Runnable {
    private AyukuRssMIDlet midlet;
    private HttpConnection connection = null;
    private InputStream inputStream = null;

    private int itemCount;

    private static String ITEM_TAG = "item";
    private static String RSS_TAG = "rss";
    private static String PUB_DATE_TAG = "pubDate";
    private static String TITLE_TAG = "title";
    private static String DESCRIPTION_TAG = "description";

    private static String LINK_TAG = "link";
    private static String LAST_BUILD_DATE_TAG = "lastBuildDate";
    private static String DC_DATE_TAG = "dc:date";

    /** Class constructor.
      */
    public NewsReader(AyukuRssMIDlet midlet) {
        this.midlet = midlet;
        itemCount = 0;
        connection = null;
        inputStream = null;
    }

    /** The thread method
      * Retrieves the update rss feed.
      */
    public final void run() {
        // retrieve the active channel
        midlet.activeChannel = AppDatabase.loadChannel(midlet.activeChannelId);
        if(midlet.activeChannel == null) {
            // no channel stands under the id, as when the channel list is empty
            midlet.show(midlet.channelList);
            return;
        }
        midlet.readerList.setTicker(new Ticker(midlet.activeChannel.name));
        int items = midlet.activeChannel.getItemCount();
        if(midlet.readMode == 1 || items < 1) {
            // Connect and fetch the items from the web into the ReaderList
            midlet.waitForm.setStatus("Connecting to server ...");
            midlet.cancelled = false;
            fetchFeed();
        } else {
            // Show feed from rms
            showFeed(midlet.activeChannel);
        }
    }

    /** Empties the reader list before a read, so one channel's items never stand under another's.
      */
    public final void prepare() {
        midlet.readerList.deleteAll();
        midlet.readerList.items.removeAllElements();
        midlet.readerList.itemCount = 0;
    }

    /** Formats the time between two instants, e.g. "5 mins ago", "3 hours ago", "2 days ago".
      * @param  from the earlier time in milliseconds
      * @param  to the later time in milliseconds
      */
    public static String formatElapsed(long from, long to) {
        long mins = (to - from) / 60000;
        if(mins < 60) {
            return mins + " mins ago";
        } else if(mins < 24 * 60) {
            return (mins / 60) + " hours ago";
        }
        return (mins / (24 * 60)) + " days ago";
    }

    /** Starts the thread.
      * If the thread cannot be started and error message will be displayed.
      */
    public final void start() {
        itemCount = 0;
        Thread readerThread = new Thread(this);
        try {
            readerThread.start();
        } catch(Exception e) {
            midlet.waitForm.setStatus("Fatal: Unable to start the NewsReader.");
        }
    }

    /** Fetch feed from the web. This method connects to the server and downloads
      * RSS-feed from the stream, parses the RSS-feed and saves updates to rms.
      */
    private void fetchFeed() {
        // reset the NewsReaderList
		midlet.readerList.itemCount = 0;
        String title = null;
        String description = null;
        String pubDate = null;
        String link = null;
        final String NONE = "-";
        String guid = null;

        try {
            // Opened read-write without timeouts; the GET method is set right after, before any
            // request header, because headers can only be set while the connection is still in
            // setup state.
            connection = (HttpConnection)Connector.open(midlet.activeChannel.url, Connector.READ_WRITE, false);
            connection.setRequestMethod(HttpConnection.GET);

            if(midlet.cancelled) {
                System.out.println("cancel 0...");
            } else {
                // Pass HTTP info if there is any, the server will determine if we need to transfer the data or not ...
                System.out.println("1...");
                // The channel's link field holds the last Last-Modified value and its language
                // field the last ETag; "-" means none was stored, so no conditional headers are
                // sent on the first fetch. The server answers 304 when neither changed.
                if(!midlet.activeChannel.link.equals(NONE)) {
                    System.out.println("2...");
                    connection.setRequestMethod(HttpConnection.GET);
                    System.out.println("3...");
                    connection.setRequestProperty("If-Modified-Since", midlet.activeChannel.link);
                    System.out.println("4...");
                    connection.setRequestProperty("If-None-Match", midlet.activeChannel.language);
                    System.out.println("5...");
                }
                midlet.waitForm.setStatus(" Downloading ...");
                // Opening the input stream sends the request, so the cancel flag is checked again
                // afterwards; a cancel before this point still runs the finally block, which saves
                // the channel without a new timestamp.
                inputStream = connection.openInputStream();
                if(midlet.cancelled) {
                    System.out.println("cancel 1...");
                } else {
                    // create an parser which reads chars from the stream
			        InputStreamReader reader = new InputStreamReader(inputStream);
        			FeedXmlParser p = new FeedXmlParser(reader);
                    // skip the xml header
                    XmlEvent evt = p.nextEvent();
                    // The reader list is shown before parsing so that items appear as they are
                    // added one by one.
                    midlet.show(midlet.readerList);
                    System.out.println("6...");
                    int response = connection.getResponseCode();
                    // On 304 Not Modified the stored items stay as they are; the channel is still
                    // stamped below as updated.
                    if(response != HttpConnection.HTTP_NOT_MODIFIED) {
                        // Save modified Info ...
                        // store the HTTP info (Which might be null - we'll replace that by "-" in this case)
                        String tempModified = connection.getHeaderField("Last-Modified");
                        String tempETag = connection.getHeaderField("ETag");
                        // Null headers are stored as "-" so the check above can compare with NONE
                        // and never meets null.
                        midlet.activeChannel.link = (tempModified == null)?"-":tempModified;
                        midlet.activeChannel.language = (tempETag == null)?"-":tempETag;
                        // Get the length
                        midlet.activeChannel.lastSize = connection.getLength();

                        // catch channel info (build date, description and title)
                        while(true) {
                            evt = p.nextEvent();
                            // This header loop stops at the first item tag or at end of document;
                            // any name match stops it, so an item end tag would also stop it.
                            if(ITEM_TAG.equals(evt.getName()) || evt.type == XmlEvent.END_DOCUMENT) break;
                            System.out.println("8...");
                            if(evt.type == XmlEvent.START_TAG) {
                                System.out.println("9...");
                                if(LAST_BUILD_DATE_TAG.equals(evt.getName()) || DC_DATE_TAG.equals(evt.getName())) {
                                    // The event after a start tag is taken as its text; for an
                                    // empty element this may be the end tag, whose text may be
                                    // null.
                                    midlet.activeChannel.lastBuild = p.nextEvent().text;
                                    System.out.println("10...");
                                } else if(DESCRIPTION_TAG.equals(evt.getName())) {
                                    midlet.activeChannel.description = p.nextEvent().text;
                                    // an empty element has no text, and a channel can't be stored without one
                                    if(midlet.activeChannel.description == null) midlet.activeChannel.description = NONE;
                                        System.out.println("11...");
                                } else if(TITLE_TAG.equals(evt.getName()) && midlet.activeChannel.name.equals("")) {
                                    midlet.activeChannel.name = p.nextEvent().text;
                                    System.out.println("12...");
                                }
                                System.out.println("13...");
                            }
                        }

                        // parses elements in this stream, starting with the event the header loop
                        // stopped on
                        int eventCount = 0;
                        while(true) {
                            System.out.println("14...");
                            if( (XmlEvent.START_TAG == evt.type) && ITEM_TAG.equals( evt.getName() ) ) {
                                // create a next item, with none of the fields of the item before
                                title = description = pubDate = link = guid = null;
                                evt = p.nextEvent();
                                System.out.println("15...");
                                // Reads child events until the matching item end tag or the end of
                                // a cut-off document; a nested item end tag from another namespace
                                // would also end it.
                                do{
                                    if(evt.type == XmlEvent.START_TAG && TITLE_TAG.equals(evt.getName())) {
                                        title = p.nextEvent().text;
                                        System.out.println("156...");
                                    } else if(evt.type == XmlEvent.START_TAG && (evt.getName()).equals( DESCRIPTION_TAG)) {
                                        description = p.nextEvent().text;
                                        System.out.println("17...");
                                    } else if( (XmlEvent.START_TAG == evt.type) && PUB_DATE_TAG.equals( evt.getName() ) ) {
                                        pubDate = p.nextEvent().text;
                                        System.out.println("18...");
                                    } else if( (XmlEvent.START_TAG == evt.type) && LINK_TAG.equals( evt.getName() ) ) {
                                        link = p.nextEvent().text;
                                        System.out.println("19...");
                                    }
                                    // fetch the new event
                                    evt = p.nextEvent();
                                        System.out.println("20...");
                                }while( evt.type != XmlEvent.END_DOCUMENT && ((evt.type != XmlEvent.END_TAG) || !ITEM_TAG.equals(evt.getName())) );
                                // check types with null
                                // don't read any more rss items then wanted
                                if(itemCount < midlet.activeChannel.maxItems) {
                                    System.out.println("21...");
                                    // a field the item lacks is "-"
                                    if(title != null)
                                        title = HtmlUtil.stripHtml(title);
                                    if(title == null)
                                        title = NONE; // one was null
                                    if(description != null) {
                                        // The guid is taken from the raw description before
                                        // stripHtml alters it.
                                        guid = HtmlUtil.extractImageUrl(description);
                                        description = HtmlUtil.stripHtml(description);
                                    }
                                    if(description == null)
                                        description = NONE;
                                    if(guid == null)
                                        guid = NONE;
                                    if(pubDate == null)
                                        pubDate = NONE;
                                    if(link == null)
                                        link = NONE;

                                    // create a new feed item
                                    FeedItem item = new FeedItem();
                                    item.title = title;
                                    item.summary = description;
                                    // Fields are stored crosswise: link goes into category,
                                    // pubDate into author, and the channel name into link; readers
                                    // of FeedItem must use the same mapping.
                                    item.category = link;
                                    item.author = pubDate;
                                    item.link = midlet.activeChannel.name;
                                    item.timestamp = System.currentTimeMillis();
                                    item.read = false;
                                    item.guid = guid;
                                    // Save the XML-Feed to rms on the fly
                                    midlet.activeChannel.addItem(item);
                                    // Updates the GUI-List on the fly
                                    midlet.readerList.addItem(item);

                                    itemCount++;
                                } else {
                                    System.out.println("22...");
                                }
                            }
                            // Any of these closing tags (rss, rdf, RDF, feed) or the end of the
                            // document ends parsing.
                            if(evt.type == XmlEvent.END_TAG && evt.getName().equals(RSS_TAG)) {
                                System.out.println("23...");
                                break;
                            }
                            if(evt.type == XmlEvent.END_TAG && evt.getName().equals("rdf")) {
                                System.out.println("24...");
                                break;
                            }
                            if(evt.type == XmlEvent.END_TAG && evt.getName().equals("RDF")) {
                                System.out.println("25...");
                                break;
                            }
                            if(evt.type == XmlEvent.END_TAG && evt.getName().equals("feed")) {
                                System.out.println("26...");
                                break;
                            }
                            if(XmlEvent.END_DOCUMENT == evt.type) {
                                System.out.println("27...");
                                break;
                            }
                            // This is to stop the while loop
                            if(eventCount > 10000) {
                                System.out.println("28...");
                                break;
                            }
                            eventCount = eventCount + 1;
                            System.out.println("29...");
                            evt = p.nextEvent();
                        }
                    }
                    // the channel was read, or found unchanged: update the timestamp
                    midlet.activeChannel.lastUpdate = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            System.out.println("30...");
            // show error...

            midlet.waitForm.setStatus(e.getMessage() != null ? e.getMessage() : e.toString());
            midlet.show(midlet.waitForm);
            System.out.println("31...");
        }
        finally
        {
            // release all

            System.out.println("32...");
            // update the ticker
            midlet.readerList.setTicker(new Ticker(midlet.activeChannel.name));

            // save the channel to the rms
            AppDatabase.saveChannel(midlet.activeChannel);
            System.out.println("33...");
            closeConnections();
        }
    }

    /** Show feed: newest first, or oldest first when the channel's sortOrder is 1.
      */
    private void showFeed(Channel ch) {
        // The list is shown even when there are no stored items, so the user always leaves the
        // wait screen.
        midlet.show(midlet.readerList);
        if(ch == null || ch.getItemCount() == 0) {
            return;
        }
        int t = ch.getItemCount();
        for(int i = 0; i < t; i++) {
            FeedItem item = ch.getItem(ch.sortOrder == 1 ? t - 1 - i : i);
            if (item.read) {
                midlet.readerList.append(item.title, midlet.icons[0]); // Read Icon
            } else {
                midlet.readerList.append(item.title, midlet.icons[1]); // Unread Icon
            }
            midlet.readerList.setFont(i, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // keep the item behind the list entry
            midlet.readerList.items.addElement(item);
        }
    }

    /** Release all connections and streams.
    */
    private void closeConnections() {
        System.out.println("34...");
        try {
            // If inputStream.close throws, the connection is not closed, but both fields are still
            // cleared below.
            if(inputStream != null) { inputStream.close(); }
            if(connection != null) { connection.close(); }
        } catch (Exception e) {
            e.printStackTrace(); // avoid crash
        }
        System.out.println("34 a...");
        inputStream = null;
        System.out.println("34 b...");
        connection = null;
        System.out.println("34 c...");
        // Resets the cancel flag so the next fetch starts uncancelled.
        midlet.cancelled = false;
    }
}
