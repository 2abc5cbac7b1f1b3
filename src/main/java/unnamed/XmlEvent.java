package unnamed;

/** One event of the feed parser: a start tag, an end tag, text, the xml declaration or the end
  * of the document.
  */
public class XmlEvent
{
    /** Event types, as the feed readers test them. */
    public static final int XML_DECLARATION = 1;
    /**
     * Each type is a separate bit, so types can be tested together with a mask. For example,
     * END_TAG | TEXT is 48.
     */
    public static final int END_DOCUMENT = 8;
    public static final int END_TAG = 16;
    public static final int TEXT = 32;
    public static final int START_TAG = 64;

    public int type;
    public int depth;
    public String text;

    /** Tag name as written, prefix included; null where the event has no name. */
    String name;

    /**
    * Create an event; the parser sets its type.
    * @param depth element depth at which the event stands
    * @param text text content (can be null)
    */
    public XmlEvent(int depth, String text) {
        // type stays 0, which matches no type, until the parser sets it.
        this.depth = depth;
        this.text = text;
    }

    /**
    * name of the tag
    * @return the tag name, or null where the event has no name
    */
    public String getName() { return name; }
}
