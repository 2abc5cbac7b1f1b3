package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordFilter;

/** This class filters channels by their name
  */
public final class KeyRecordFilter2 implements RecordFilter {
    private String key;
    private ByteArrayInputStream input;
    private DataInputStream data;

    /** Class constructor.
      */
    public KeyRecordFilter2(String key) {
        this.key = key;
    }

    /** matches
      * @param  rec record to compare with
      */
    public final boolean matches(byte[] rec) {
        try {
            input = new ByteArrayInputStream(rec);
            data = new DataInputStream(input);

            if(key == null) { // return false if no key is supplied
                data.readUTF();
                return false;
            } else {
                // read name in record
                String recordName = data.readUTF();

                // compare keys
                return (key.equals(recordName));
            }
        } catch(Exception e) {
            // catch the exception
            return false;
        }
        finally {
            try {
                // If the stream constructors failed, data may be null; the empty catch also
                // absorbs that.
                data.close();
                input.close();
            } catch(Exception e) { }
        }
    }
}
