/*
 * Holds one feed entry and converts it to and from the byte layout stored in "dbItems". serialize
 * writes the fields in a fixed order through streams the caller supplies, and deserialize reads
 * them back in the same order. recordId is not part of the bytes; the caller supplies it on load.
 * Both methods return null on failure rather than throwing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class FeedItem {
    public String author;
    
    public String title;
    
    public String summary;

    
    public long timestamp;

    public int recordId;

    public boolean read;

    public String link;

    public String guid;
    
    public String category;
    
    /**
     * Every string starts as "-", so serialize meets no null field by default. recordId -1 marks
     * an item with no stored record yet, and timestamp defaults to creation time.
     */
    public FeedItem() {
        this.read = false;
        this.author = "-";
        this.title = "-";
        this.summary = "-";
        this.timestamp = System.currentTimeMillis();
        this.recordId = -1;
        this.link = "-";
        this.category = "-";
        this.guid = "-";
    }

    public final byte[] serialize(ByteArrayOutputStream bout,
        DataOutputStream dout) {
        
        try {
           
           // Resetting the shared buffer drops bytes left by earlier calls, which lets one stream
           // pair serve many items in a row.
           bout.reset();
        
           // Field order must match deserialize exactly. writeUTF throws on a null string, and
           // null is then returned.
           dout.writeUTF(this.link);
           dout.writeUTF(this.title);
           dout.writeUTF(this.summary);
           dout.writeBoolean(this.read);
           dout.writeLong(this.timestamp);
           dout.writeUTF(this.author);
           dout.writeUTF(this.category);
           dout.writeUTF(this.guid);

           dout.flush();
           return bout.toByteArray();
           
        } catch (Exception e) {
        }

        return null;
     }

     public static FeedItem deserialize(byte[] rec, int len, int rmsId) {
        
        if (rec == null) {
           return null;
        }

        ByteArrayInputStream bin = null;
        DataInputStream din = null;
        try {
           // Only the first len bytes are read, so rec may be a reused buffer larger than the
           // record.
           bin = new ByteArrayInputStream( rec, 0, len );
           din = new DataInputStream( bin );

           FeedItem item = new FeedItem();

           item.recordId = rmsId;
           item.link = din.readUTF();
           item.title = din.readUTF();
           item.summary = din.readUTF();
           item.read = din.readBoolean();
           item.timestamp = din.readLong();
           item.author = din.readUTF();
           item.category = din.readUTF();
           item.guid = din.readUTF();

           din.close();
           bin.close();
           return item;
           
        } catch (Exception e) {
        }

        return null;
     }

}
