package unnamed;

/** Simply stores information about xml/html end tag.
*/
public class EndTag extends XmlEvent
{
    public String prefix;
    public String name;

    public ParserBase owner;
    
    /** 
    * Create xml end tag
    * @param depth value handed to the event
    * @param owner owning xml parser
    * @param prefix namespace prefix (can be null)
    * @param name tag name
    */
    public EndTag (int depth, ParserBase owner, String prefix, String name) {
        super(depth,null);
        this.owner = owner;
        // A null prefix is stored as "", so prefix is never null afterwards.
        this.prefix = (prefix!=null) ? prefix : "";
        this.name = name;
    }
        
    /**
    * local name of the tag
    * @return local name of the tag
    */
    public final String getName() { return name; }
    
    /**
     * Only the local name is shown; the prefix is left out.
     */
    public String toString(){ return "EndTag </"+name+">"; }
}
