package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

/** A StringKeyComparator comparing two matching records successive by their string keys.
  */
public final class StringKeyComparator implements RecordComparator {

    /** Compare two matching records successive by their string keys.
      * @param  r1 first record
      * @param  r2 second record
      * @return <code>PRECEDES</code> if <code>r1.key < r2.key</code> or <code>FOLLOWS</code> if <code>r1.key > r2.key</code>
      * otherwise <code>EQUIVALENT</code>.
      */
    public final int compare(byte[] r1, byte[] r2) {
        try {
            String key1 = "";
            String key2 = "";

            // read the leading string key of each record
            ByteArrayInputStream baris1 = new ByteArrayInputStream(r1);
            DataInputStream dis = new DataInputStream(baris1);

            key1 = dis.readUTF(); // name

            ByteArrayInputStream baris2 = new ByteArrayInputStream(r2);
            dis = new DataInputStream(baris2);

            key2 = dis.readUTF(); // name

            // do the comparison
            int order = key1.compareTo(key2);
            // Logs every comparison, which runs for each sort step.
            System.out.println(key1+" compares to "+key2+" gives "+order+"\n");
            if(order != 0) {
                if(order < 0) {
                    return RecordComparator.PRECEDES;
                } else {
                    return RecordComparator.FOLLOWS;
                }
            }

            dis.close();
            baris2.close();
        } catch(Exception e) { }

        return RecordComparator.EQUIVALENT;
    }
}
