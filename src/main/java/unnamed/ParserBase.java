package unnamed;

import java.io.IOException;

/** Base type of the xml parsers; an event keeps its parser as owner.
*/
public abstract class ParserBase
{
    /**
    * Reads the next event of the document.
    * @return the next event; after the end of the document always an END_DOCUMENT event
    * @throws IOException when the input can't be read
    */
    public abstract XmlEvent nextEvent() throws IOException;
}
