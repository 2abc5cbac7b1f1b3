/*
 * Holds one feed channel's settings and its items in memory, and turns the settings into a byte
 * array and back. toBytes writes the fields in a fixed order and fromBytes reads them in that same
 * order, so both must change together. The item list and index are never written; fromBytes takes
 * index from its caller and starts with no items.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Channel object 
 */
public final class Channel {

    public String id;
    /**
     * Set to -1 by the constructor; fromBytes fills it from its argument, not from the bytes.
     */
    public int index;
    public String name;
    public String url;
    /**
     * Not part of the byte form, so items are lost after a toBytes and fromBytes round trip.
     */
    private Vector items;
    public String description;
    public int maxItems;
    public long lastUpdate;
    public String lastBuild;
    public long lastSize;
    public int minUpdate;
    public String link;
    public String language;
    public int enabled;
    public int sortOrder;

    public Channel ()
    {
        // Defaults of "-" give writeUTF non-null strings. The id stays null, and a null id makes
        // toBytes return null.
        this.name = "-";
        this.url = "-";
        index = -1;
        items = new Vector();
        description = "-";
        maxItems = 20;
        enabled = 1;
        lastBuild = "-";
        lastUpdate = 0;
        lastSize = 0;
        minUpdate = 60;
        link = "-";
        language = "-";
    }

    /**
     * Adds an item to this channel.
     * @param item
     */
    public final void addItem(FeedItem item)
    {
        items.addElement(item);
    }

    /**
     * @return the number of items in this channel
     */
    public final int getItemCount()
    {
        return items.size();
    }

    /**
     * @param index
     * @return the item at the index, or null if there is none
     */
    public final FeedItem getItem(int index)
    {
        try
        {
            // An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException, which becomes
            // null. For example, index 20 with 20 items gives null.
            return (FeedItem) items.elementAt(index);
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Marshal Object to a Byte array 
     * @param bos
     * @param dos
     * @return the bytes, or null on failure
     */
    public final byte[] toBytes(ByteArrayOutputStream bos, DataOutputStream dos)
    {
        try
        {
            // Reset drops bytes left from an earlier call, so the result holds only this channel.
            // This only works when dos writes into bos.
            bos.reset();
            System.out.println("GET BYTES 1 " + id);
            // Write order is id, name, url, maxItems, enabled, description, lastBuild, lastUpdate,
            // lastSize, minUpdate, link, language, sortOrder. A null name, url or description
            // makes the call return null.
            dos.writeUTF(id);
            System.out.println("GET BYTES 2 " + name);
            dos.writeUTF(name);
            System.out.println("GET BYTES 3 " + url);
            dos.writeUTF(url);
            System.out.println("GET BYTES 4 " + maxItems);
            dos.writeInt(maxItems);
            System.out.println("GET BYTES 5 " + enabled);
            dos.writeInt(enabled);
            System.out.println("GET BYTES 6 " + description);
            dos.writeUTF(description);
            System.out.println("GET BYTES 7 " + lastBuild);
            // A null lastBuild, link or language is stored as "-".
            dos.writeUTF(lastBuild != null ? lastBuild : "-");
            System.out.println("GET BYTES 8 " + lastUpdate);
            dos.writeLong(lastUpdate);
            System.out.println("GET BYTES 9 " + lastSize);
            dos.writeLong(lastSize);
            System.out.println("GET BYTES 10 " + minUpdate);
            dos.writeInt(minUpdate);
            System.out.println(("GET BYTES 11 " + link) == null);
            dos.writeUTF(link != null ? link : "-");
            System.out.println(("GET BYTES 12 " + language) == null ? "-" : language);
            dos.writeUTF(language != null ? language : "-");
            dos.writeInt(sortOrder);
            // Flush pushes everything written through dos into bos before its bytes are taken.
            dos.flush();
            return bos.toByteArray();
        }
        catch (Exception e) { return null;
        }
    }

    /**
     * Unmarshall byte array to a Channel object
     *  
     * @param bytes
     * @param length
     * @param index
     * @return the channel, or null on failure
     */
    public static Channel fromBytes(byte[] bytes, int length, int index)
    {
        if (bytes == null)
            return null;
        try {
            // Reads only the first length bytes. A record shorter than all thirteen fields ends in
            // EOFException, and the method returns null.
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes, 0, length);
            DataInputStream dis = new DataInputStream(bis);
            Channel ch = new Channel();
            ch.index = index;
            ch.id = dis.readUTF();
            ch.name = dis.readUTF();
            ch.url = dis.readUTF();
            ch.maxItems = dis.readInt();
            ch.enabled = dis.readInt();
            ch.description = dis.readUTF();
            ch.lastBuild = (dis.readUTF());
            ch.lastUpdate = dis.readLong();
            ch.lastSize = dis.readLong();
            ch.minUpdate = dis.readInt();
            ch.link = (dis.readUTF());
            ch.language = (dis.readUTF());
            ch.sortOrder = dis.readInt();
            dis.close();
            bis.close();
            return ch; }
        catch (Exception e) { return null; }
    }
}
