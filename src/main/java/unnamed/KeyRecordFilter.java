package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordFilter;

/** 
 * A RecordFilter implementation that checks the first
 * field of a record for the supplied key.
 */
public final class KeyRecordFilter implements RecordFilter
{

	/** The key to check against records in matches(). */
	private String key;
	
	/** Internal byte stream. */
	private ByteArrayInputStream byteStream;

	/** Internal data stream. */
	private DataInputStream dataStream;

	/**
	 * Constructs a new filter with the given key.
	 * @param key the key to match
	 */
	public KeyRecordFilter(String key)
	{
		this.key = key;
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.rms.RecordFilter#matches()
	 */
	public final boolean matches(byte[] recordData)
	{
		try {
			// The streams are kept in fields and replaced on every call, so a shared filter must
			// not run matches concurrently.
			byteStream = new ByteArrayInputStream(recordData);
			dataStream = new DataInputStream(byteStream);
			
			// check for key match -----------------------------------
			boolean match = false;
			// readUTF expects a 2-byte length followed by modified UTF-8. This is the same format
			// that Channel.toBytes writes first, which is the id.
			if ( key != null )
			{
				String foundKey = dataStream.readUTF();
				match = key.equals(foundKey);
			}
			else
			{
				// no key: still read the first field, never matches
				dataStream.readUTF();
			}
			//--------------------------------------------------------
			
			dataStream.close();
			byteStream.close();
			return match;
		} catch ( Exception ex )
		{
			// Malformed or empty records never match instead of aborting the enumeration.
			return false;
		}
	}

}
