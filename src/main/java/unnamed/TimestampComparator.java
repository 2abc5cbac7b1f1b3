package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

/** a record comparator comparing two matching records successive by their timestamps.
  */
public final class TimestampComparator implements RecordComparator {

    /** Compare two matching records successive by their timestamps.
      * @param  r1 first record
      * @param  r2 second record
      * @return <code>FOLLOWS</code> if <code>r1.timestamp < r2.timestamp</code> or <code>PRECEDES</code> if <code>r1.timestamp > r2.timestamp</code>
      * otherwise <code>EQUIVALENT</code>.
      * The semantic of <code>PRECEDES</code> is <i>more recent</i>
      */
    public final int compare(byte[] r1, byte[] r2) {
        int rc = RecordComparator.EQUIVALENT;

        try {
            // skip along to the timestamp
            ByteArrayInputStream baris1 = new ByteArrayInputStream(r1);
            DataInputStream dis1 = new DataInputStream(baris1);

            // Same layout skipped for the second record; the first stream is never closed, which
            // is harmless for in-memory streams.
            dis1.readUTF(); // skip string
            dis1.readUTF(); // skip string
            dis1.readUTF(); // skip string
            dis1.readBoolean(); // skip flag

            long t1 = dis1.readLong(); // timestamp

            ByteArrayInputStream baris2 = new ByteArrayInputStream(r2);
            DataInputStream dis2 = new DataInputStream(baris2);

            dis2.readUTF(); // skip string
            dis2.readUTF(); // skip string
            dis2.readUTF(); // skip string
            dis2.readBoolean(); // skip flag

            long t2 = dis2.readLong(); // timestamp

            // do the comparison
            if(t1 < t2) {
                rc = RecordComparator.FOLLOWS;
            } else if(t1 > t2) {
                rc = RecordComparator.PRECEDES;
            }

            dis2.close();
            baris2.close();
        } catch(Exception e) {
            e.printStackTrace(); // avoid crash
        }
        return rc;
    }
}
