package unnamed;

import java.io.EOFException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An object that describes a translatable locale. Methods of this class are
 * used to enumerate available locale codes, and to perform string translation.
 */
public final class Locale
{

	public String localeCode;
	
	/** Hashtable in which translations are loaded. */
	private Hashtable translations;
	
	/** Cached map of available locale codes to their display names. */
	private static Hashtable locales;

	/**
	 * Constructs a new blank object with the given locale code.
	 */
	private Locale(String localeCode)
	{
		this.localeCode = localeCode;
	}
	
	/**
	 * Gets the localized translation of the given key string. 
	 * @param key translation key
	 * @return the translation, or the key itself if none is found
	 */
	public final synchronized String translate(String key)
	{
		if ( translations == null )
		{
			// first use: load translations
			translations = new Hashtable();
			// Translations load lazily on the first call, and the method is synchronized, so
			// concurrent first calls cannot both fill the table.
			loadTranslations(translations,
					"/locale/"+localeCode+".lng", true);
		}

		String result;
		// A missing key falls back to the key itself, so the caller always gets a non-null string.
		if ( (result = (String) translations.get(key)) != null ) return result;
		else return key;
	}
	
	/** Gets the display name of this locale. */  	
	public final String getDisplayName()
	{
		loadLocaleList();
		// Returns null when the code is not listed in lang.lst.
		return (String) locales.get(localeCode);
	}
	
	/** 
	 * If the given object is a locale, returns true only if the object's
	 * locale code is the same as this one.
	 */
	public final boolean equals(Object o)
	{
		// Throws NullPointerException when o is null. Two locales are equal only when their codes
		// match, yet hashCode is not overridden, so equal locales can hash differently.
		if ( o.getClass().equals(getClass()) )
		{
			return ((Locale) o).localeCode.equals(localeCode);
		}
		else return super.equals(o);
	}

	/** Returns the locale code of this locale. */
	public final String toString()
	{
		return localeCode;
	}
	
	/**
	 * Returns an array of Locale objects representing all available locales.
	 */
	public static Locale[] getAll()
	{
		loadLocaleList();
		
		Enumeration keys = locales.keys();
		String aKey;
		// The array is sized from the table, so every slot is filled once the enumeration runs
		// out. Order follows the hashtable, not the file.
		Locale[] list = new Locale[locales.size()];
		int index = 0;
		while ( keys.hasMoreElements() )
		{
			aKey = (String) keys.nextElement();
			list[index++] = new Locale(aKey);
		}
		
		return list;
	}
	
	/** If not already loaded, loads the list of available locales. */
	private static void loadLocaleList()
	{
		if ( locales == null )
		{
			locales = new Hashtable();
			// The list file is not expanded, so '<' in a display name stays literal.
			loadTranslations(locales, "/locale/lang.lst", false);
		}
	}
	
	/**
	 * Returns a locale with the given locale code. 
	 * @param locale the locale code
	 * @return a new locale for the code
	 */
	public static Locale forCode(String locale)
	{
		loadLocaleList();
		return new Locale(locale);
	}
	
	/** Loads translation strings into the map. */
	private static void loadTranslations(Hashtable map, String filename,
			boolean expand)
	{
		InputStream input = null;
		try {
			// Clearing first means a reload replaces the old contents instead of merging with
			// them.
			map.clear();
			// getResourceAsStream resolves the absolute path from the classpath root. A missing
			// file returns null, and the read below then falls into the generic catch, leaving the
			// map empty.
			input = map.getClass().getResourceAsStream(filename);
			byte currByte;
			
			// initialize line buffer
			byte lineBuffer[] = new byte[1024];
			int lineBufUsed = 0;
			
			// current key
			String currentKey = null, nextKey = null;
			
			// current string buffer
			StringBuffer valBuffer = null;
			
			boolean endOfFile = false;
			String currentLine;
			int equalsPos;
			
			while ( ! endOfFile )
			{
				// The cast to byte makes the end-of-stream value -1 still match case -1. Data
				// bytes 0xFF also read as -1 and end the file early.
				switch ( (currByte = (byte) input.read()) )
				{
				// END OF FILE: the last line is handled like a newline
				case -1:
					endOfFile = true;
					// fall through

				// NEWLINE
				case 0xA:
					
					// convert line to String
					currentLine = decodeUtf8(lineBuffer, 0, lineBufUsed);
		
					// find equals sign
					equalsPos = currentLine.indexOf('=');
					
					// A line with '=' starts a new key, and text before the first '=' becomes the
					// key. A line without '=' continues the previous value with a newline, but
					// for the empty line after a file's last newline. A continuation before any
					// key has been seen throws NullPointerException, because valBuffer is still
					// null.
					if ( equalsPos != -1 )
					{
						// new key found
						if ( nextKey != currentKey && valBuffer != null )
							putEntry(map, expand, currentKey, valBuffer);
						
						nextKey = currentKey;
						currentKey = currentLine.substring(0, equalsPos);
						valBuffer = new StringBuffer(
								currentLine.substring(equalsPos+1));
					}
					else if ( ! endOfFile || lineBufUsed > 0 )
					{
						// no equals found: append to existing value
						valBuffer.append(
								new StringBuffer("\n").append(currentLine)
									.toString());
					}
					// The last entry is only stored at end of file, since otherwise it is flushed
					// when the next key appears.
					if ( endOfFile ) putEntry(map, expand, currentKey, valBuffer);
					lineBufUsed = 0;
					
					break;

				// CARRIAGE RETURN
				case 0xD:
					// CR bytes are dropped, so CRLF files parse the same as LF files.
					break;
					
				// OK BYTE
				default:
					lineBuffer[lineBufUsed++] = currByte;
				}
			}
			input.close();
		} catch ( EOFException ex )
		{
		} catch ( Exception ex )
		{
			ex.printStackTrace();
		} finally
		{
			try { if ( input != null ) input.close(); } catch ( Exception ignore ) {}
		}

		// Collect garbage
		System.gc();
	}
	
	/**
	 * Puts the given translation into the map.
	 */
	private static void putEntry(Hashtable map, boolean expand, 
			String key, StringBuffer value)
	{
		String valueString = value.toString();
		// Expansion looks up keys already in the map, so a reference resolves only to entries
		// defined earlier in the file.
		if ( expand ) valueString = expandReferences(map, valueString);
		map.put(key, valueString);
	}
	
	/** Converts the given UTF-8 bytes to a Unicode string. */
	private static String decodeUtf8(byte[] utf8, int offset, int length)
	{
		StringBuffer result = new StringBuffer();
		int index = offset;
        char c;
		while ( index < offset+length )
        {
			// Each branch tests the lead byte to choose a 1-, 2-, 3- or 4-byte sequence.
			// Continuation bytes are not validated, and a truncated sequence at the end of the
			// buffer throws ArrayIndexOutOfBoundsException.
			if ( (utf8[index] & 0x80) == 0 )
			{
				// bit 7 == 0: ASCII character =----------------------------
                result.append((char) utf8[index]);
				//----------------------------------------------------------
            }
            else if ( (utf8[index] & 0xE0) == 0xC0 )
            {
				// bit 7-6 == 1, bit 5 == 0: 2-byte char =------------------
                c =             ( (char) ((utf8[index++] & 0x1F) << 6) );
                // Example: bytes C3 A9 give ((0x03)<<6)|0x29 = 0xE9.
                c = (char) ( c | ( (char) ((utf8[index] & 0x3F) << 0) ) );
                result.append(c);
				//----------------------------------------------------------
            }
            else if ( (utf8[index] & 0xF0) == 0xE0 )
            {
				// bit 7-5 == 1, bit 4 == 0: 3-byte char =------------------
                c =             ( (char) ((utf8[index++] & 0x0F) << 12) );
                c = (char) ( c | ( (char) ((utf8[index++] & 0x3F) << 6) ) );
                c = (char) ( c | ( (char) ((utf8[index] & 0x3F) << 0) ) );
                result.append(c);
				//----------------------------------------------------------
			}
			else if ( (utf8[index] & 0xF8) == 0xF0 )
			{
				// bit 7-4 == 1, bit 3 == 0: 4-byte char =------------------
                c =             ( (char) ((utf8[index++] & 0x07) << 18) );
                c = (char) ( c | ( (char) ((utf8[index++] & 0x3F) << 12) ) );
                c = (char) ( c | ( (char) ((utf8[index++] & 0x3F) << 6) ) );
                c = (char) ( c | ( (char) ((utf8[index] & 0x3F) << 0) ) );
                result.append(c);
				//----------------------------------------------------------
			}
			else result.append('?');
			// Advances past the last byte consumed by the branch, because each branch leaves index
			// on that byte.
			index++;
		}
		return result.toString();
	}

	/** Converts <key> references. */
	private static String expandReferences(Hashtable map, String value)
	{
		String remaining = value;
		
		StringBuffer buffer = new StringBuffer(remaining);
		int bracketStart;
		do
		{
			// The loop rescans from the start after every substitution. A value that itself
			// contains '<' is expanded again, so a self-reference never terminates.
			if ( (bracketStart = remaining.indexOf('<')) != -1 )
			{
				int bracketEnd = remaining.indexOf('>', bracketStart);
				// Uses the first '>' after the '<'. A '<' with no '>' after it is kept as written,
				// and so is the rest of the value.
				if ( bracketEnd == -1 ) break;
				String ref = remaining.substring(bracketStart+1, bracketEnd);
				buffer.delete(bracketStart, bracketEnd+1);
				
				// An unknown reference is replaced by its own name without the brackets. Example:
				// "<x>" becomes "x".
				String refValue = (String) map.get(ref);
				
				buffer.insert(bracketStart,
						refValue == null ? ref : refValue);
				
				remaining = buffer.toString();
			}
		} while ( bracketStart != -1 );

		return remaining;
	}

}
