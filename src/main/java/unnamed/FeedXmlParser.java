package unnamed;

import java.io.IOException;
import java.io.Reader;

/** A small pull parser for RSS and RDF feeds. Each call of nextEvent returns the next start tag,
  * end tag or text of the document; the first event is the xml declaration, where there is one.
  * Entities are decoded and CDATA sections taken as text; comments, processing instructions and
  * the document type are skipped, and attributes are read past.
  */
public final class FeedXmlParser extends ParserBase
{
    private Reader reader;

    /** The character read ahead, or -2 when none is. */
    private int peeked = -2;

    private int depth = 0;
    private boolean first = true;

    /** A '<' that ended a text event, so the next event is the tag it opens. */
    private boolean inTag = false;

    /** Name of an empty element (<x/>) whose end tag is the next event. */
    private String pendingEnd = null;

    /**
    * Create a parser reading the document from the given reader.
    * @param reader the document
    */
    public FeedXmlParser(Reader reader) {
        this.reader = reader;
    }

    public XmlEvent nextEvent() throws IOException {
        XmlEvent evt = readEvent();
        // Cleared after the first event, so an xml declaration counts only as the very first
        // event.
        first = false;
        return evt;
    }

    private XmlEvent readEvent() throws IOException {
        // An empty element yields its end tag on the next call, with nothing read in between.
        if (pendingEnd != null) {
            String name = pendingEnd;
            pendingEnd = null;
            return endTag(name);
        }
        StringBuffer text = new StringBuffer();
        while (true) {
            // The '<' was already consumed when the text event ended, so the tag is read directly.
            if (!inTag) {
                int c = read();
                // Pending text is returned first. Every later call returns END_DOCUMENT, since the
                // reader keeps returning -1.
                if (c == -1) {
                    if (text.length() > 0) {
                        return event(XmlEvent.TEXT, text.toString());
                    }
                    return event(XmlEvent.END_DOCUMENT, null);
                } else if (c == '&') {
                    text.append(readEntity());
                    continue;
                } else if (c != '<') {
                    text.append((char) c);
                    continue;
                }
                // Peeked, not read, so a plain tag's first name character stays for readTag.
                int next = peek();
                if (next == '!') {
                    read();
                    // A CDATA section adds to the same buffer, so text on either side joins it in
                    // one event. A comment adds nothing, so the text around it joins too.
                    readMarkup(text);
                    continue;
                } else if (next == '?') {
                    read();
                    String pi = readUntil("?>");
                    // pi is what stands between "<?" and "?>", e.g. xml version="1.0". Anywhere
                    // else a processing instruction is dropped.
                    if (first && text.length() == 0 && pi.startsWith("xml")) {
                        return event(XmlEvent.XML_DECLARATION, pi);
                    }
                    continue;
                }
                if (text.length() > 0) {
                    inTag = true;
                    return event(XmlEvent.TEXT, text.toString());
                }
            }
            inTag = false;
            return readTag();
        }
    }

    /** Reads a tag after its '<'. */
    private XmlEvent readTag() throws IOException {
        boolean end = (peek() == '/');
        if (end) {
            read();
        }
        StringBuffer name = new StringBuffer();
        int c;
        // The name ends at '>', '/', a space or a control character.
        while ((c = peek()) != -1 && c != '>' && c != '/' && c > ' ') {
            name.append((char) read());
        }
        // read past the attributes up to the closing '>'
        boolean empty = false;
        // A quoted value is skipped whole, so a '>' or "/>" inside quotes doesn't end the tag.
        while ((c = read()) != -1 && c != '>') {
            if (c == '"' || c == '\'') {
                readUntil(String.valueOf((char) c));
            } else if (c == '/' && peek() == '>') {
                empty = true;
            }
        }
        if (end) {
            return endTag(name.toString());
        }
        // depth rises before the event is made, so an element's start tag, its text and its end
        // tag share one depth. For example, <rss> stands at 1, and </rss> is made at 1 before
        // depth returns to 0.
        depth++;
        XmlEvent evt = event(XmlEvent.START_TAG, null);
        evt.name = name.toString();
        if (empty) {
            pendingEnd = evt.name;
        }
        return evt;
    }

    /** Reads a CDATA section into the text, or skips a comment or a declaration, after "<!". */
    private void readMarkup(StringBuffer text) throws IOException {
        int c = read();
        if (c == '[') {
            readUntil("CDATA[");
            text.append(readUntil("]]>"));
        } else if (c == '-') {
            // Takes the second '-' of "<!--".
            read();
            readUntil("-->");
        } else {
            // <!DOCTYPE ...>, with any internal subset in brackets
            int brackets = 0;
            while (c != -1 && (c != '>' || brackets > 0)) {
                if (c == '[') {
                    brackets++;
                } else if (c == ']') {
                    brackets--;
                }
                c = read();
            }
        }
    }

    /** Decodes an entity after its '&'; one that isn't known stays as it was written. */
    private String readEntity() throws IOException {
        StringBuffer ref = new StringBuffer();
        int c;
        // At most 10 characters are read. Stopping at '&', '<' or a space keeps "AT&T rocks" as
        // written, because "&T" is followed by ' ' rather than ';'.
        while (ref.length() < 10 && (c = peek()) != -1 && c != ';' && c != '&' && c != '<'
                && c > ' ') {
            ref.append((char) read());
        }
        if (peek() != ';') {
            return "&" + ref;
        }
        read();
        String r = ref.toString();
        if (r.equals("lt")) {
            return "<";
        } else if (r.equals("gt")) {
            return ">";
        } else if (r.equals("amp")) {
            return "&";
        } else if (r.equals("quot")) {
            return "\"";
        } else if (r.equals("apos")) {
            return "'";
        } else if (r.startsWith("#")) {
            try {
                boolean hex = r.startsWith("#x") || r.startsWith("#X");
                int code = Integer.parseInt(r.substring(hex ? 2 : 1), hex ? 16 : 10);
                return String.valueOf((char) code);
            } catch (NumberFormatException e) {
                // not a number: kept as written
            }
        }
        return "&" + r + ";";
    }

    /** Reads up to and past the terminator, or to the end of the document.
      * @return what stood before the terminator
      */
    private String readUntil(String terminator) throws IOException {
        StringBuffer buf = new StringBuffer();
        int n = terminator.length();
        int c;
        while ((c = read()) != -1) {
            buf.append((char) c);
            int len = buf.length();
            boolean match = len >= n;
            // After each character, the tail of buf is compared with the terminator. For example,
            // "a]]>" with "]]>" gives "a".
            for (int i = 0; match && i < n; i++) {
                match = buf.charAt(len - n + i) == terminator.charAt(i);
            }
            if (match) {
                buf.setLength(len - n);
                break;
            }
        }
        return buf.toString();
    }

    private XmlEvent endTag(String qname) {
        // "dc:date" gives prefix "dc" and local name "date". Without a colon the prefix is null,
        // and substring(0) gives the whole name.
        int colon = qname.indexOf(':');
        EndTag evt = new EndTag(depth, this, colon == -1 ? null : qname.substring(0, colon),
                qname.substring(colon + 1));
        evt.type = XmlEvent.END_TAG;
        // Keeps depth from going below 0 on an end tag that has no start.
        if (depth > 0) {
            depth--;
        }
        return evt;
    }

    private XmlEvent event(int type, String text) {
        XmlEvent evt = new XmlEvent(depth, text);
        evt.type = type;
        return evt;
    }

    private int read() throws IOException {
        if (peeked != -2) {
            int c = peeked;
            peeked = -2;
            return c;
        }
        return reader.read();
    }

    private int peek() throws IOException {
        if (peeked == -2) {
            peeked = reader.read();
        }
        return peeked;
    }
}
