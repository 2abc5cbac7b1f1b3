/*
 * Checks single parts of the MIDlet against fixed expected values: the XML parser, HTML helpers,
 * record encoding, comparators, record filters, locales, stored channels, elapsed-time text and
 * the file browser. Each part is built and called by reflection through Phone, on the classes
 * MicroEmulator loaded. The tests share one phone, so channels and records they store stay in its
 * record stores for the rest of the run. The file test works on the folder Phone.start empties and
 * cleans up what it creates.
 */
package com.ayuku.mobile.rss;

import static com.ayuku.mobile.rss.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, part by part, run on the MIDlet's classes as MicroEmulator loads
  * them. */
public class RulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // Since start returns at once when the MIDlet exists, this class shares the phone with the
        // other test classes.
        Phone.start();
    }

    /** The parser's events, as type:name or type:text. */
    static java.util.List<String> events(String xml, int count) throws Exception {
        Object parser = type("unnamed.FeedXmlParser").getConstructor(java.io.Reader.class)
            .newInstance(new StringReader(xml));
        java.util.List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Events come in document order; as the expected lists show, once the input ends the
            // parser keeps giving type 8.
            Object e = call(parser, "nextEvent");
            Object name = call(e, "getName");
            // The name is used when present, else the text: a start tag gives "64:rss", text gives
            // "32:d", and the end of input "8:null".
            out.add(get(e, "type") + ":" + (name != null ? name : get(e, "text")));
        }
        return out;
    }

    @Test
    public void theParserNamesTagsAsWrittenAndSplitsEndTags() throws Exception {
        String xml = "<?xml version=\"1.0\"?><rdf:RDF a=\"x>y\"><dc:date>d</dc:date><?pi x?>"
            + "<rdf:li r='1'/></rdf:RDF>";
        // The traced events: the declaration gives type 1 with its content, the later processing
        // instruction gives none, start tags keep their prefix while end tags drop it ("16:date"),
        // an empty element gives a start and an end, and the ">" inside a quoted attribute does
        // not end the tag.
        assertEquals(Arrays.asList("1:xml version=\"1.0\"", "64:rdf:RDF", "64:dc:date", "32:d", "16:date",
            "64:rdf:li", "16:li", "16:RDF", "8:null", "8:null"), events(xml, 10));
        Object parser = type("unnamed.FeedXmlParser").getConstructor(java.io.Reader.class)
            .newInstance(new StringReader("<a:b></a:b>"));
        call(parser, "nextEvent");
        // The second event is the end tag of a:b; its prefix field keeps "a".
        assertEquals("a", get(call(parser, "nextEvent"), "prefix"));
        // An unclosed element ends with the end-of-input event and no end tag.
        assertEquals(Arrays.asList("64:rss", "8:null"), events("<rss>", 2));
    }

    @Test
    public void theParserDecodesTextAndTakesCdataAsText() throws Exception {
        String xml = "<d>a &lt;b&gt; &amp;amp; &quot;&apos; &#65;&#x42; &nbsp; & x<!-- c -->"
            + "<![CDATA[<img src=\"p.jpg\"> & ]]>z</d>";
        // The trace: named and numeric references are decoded, "&amp;amp;" only once to "&amp;",
        // "&nbsp;" and a bare "&" stay, the comment is dropped, and CDATA is taken verbatim into
        // the same single text event.
        assertEquals(Arrays.asList("64:d", "32:a <b> &amp; \"' AB &nbsp; & x<img src=\"p.jpg\"> & z", "16:d"),
            events(xml, 3));
    }

    static Object html(String method, String s) throws Exception {
        // HtmlUtil's methods are static, so the Class itself is the receiver.
        return call(type("unnamed.HtmlUtil"), method, s);
    }

    @Test
    public void stripHtmlDropsTagsAndDecodesEachEntityOnce() throws Exception {
        // Tags are removed without leaving a space ("a<b>b</b>" gives "ab"), and "&amp;quot;"
        // decodes once, to "&quot;".
        assertEquals("ab \"c\" ' &quot;", html("stripHtml", "<p>a<b>b</b> &quot;c&quot; &#39; &amp;quot;"));
        // A "<" with no closing ">" is kept as text.
        assertEquals("a<b", html("stripHtml", "a<b"));
        assertNull(html("stripHtml", null));
    }

    @Test
    public void extractImageUrlTakesTheFirstQuotedValueOfAJpgImage() throws Exception {
        assertEquals("http://h/p.jpg", html("extractImageUrl", "x <img src=\"http://h/p.jpg\" alt=\"a\">"));
        assertNull(html("extractImageUrl", "<img src=\"p.png\">"));
        assertNull(html("extractImageUrl", "no picture.jpg"));
    }

    static Object channel(String id, String name, int sortOrder) throws Exception {
        Object ch = type("unnamed.Channel").getConstructor().newInstance();
        set(ch, "id", id);
        set(ch, "name", name);
        set(ch, "sortOrder", sortOrder);
        return ch;
    }

    static byte[] bytes(Object record) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A Channel is written by toBytes and anything else by serialize; both take the stream and
        // its DataOutputStream.
        String method = record.getClass().getName().endsWith("Channel") ? "toBytes" : "serialize";
        return (byte[]) call(record, method, bos, new DataOutputStream(bos));
    }

    @Test
    public void channelRecordsKeepTheirFieldsAndSortOrder() throws Exception {
        Object ch = channel("7", "Seven", 1);
        set(ch, "lastBuild", null);
        byte[] rec = bytes(ch);
        // The last argument is the record index, which the decoded channel keeps as index.
        Object back = call(type("unnamed.Channel"), "fromBytes", rec, rec.length, 4);
        assertEquals("Seven", get(back, "name"));
        // A null lastBuild is written as "-".
        assertEquals("-", get(back, "lastBuild"));
        assertEquals(1, get(back, "sortOrder"));
        assertEquals(4, get(back, "index"));
        // A record four bytes short gives null rather than an exception.
        assertNull(call(type("unnamed.Channel"), "fromBytes", rec, rec.length - 4, 4));
        set(ch, "name", "Stored seven");
        call(type("unnamed.AppDatabase"), "saveChannel", ch);
        boolean found = false;
        // Other channels may already be stored, so the saved one is searched for by name and
        // order.
        for (Object c : (java.util.Vector<?>) call(type("unnamed.AppDatabase"), "loadChannels")) {
            found |= "Stored seven".equals(get(c, "name")) && (Integer) get(c, "sortOrder") == 1;
        }
        assertTrue(found);
    }

    static Object item(String channel, long timestamp) throws Exception {
        Object item = type("unnamed.FeedItem").getConstructor().newInstance();
        set(item, "link", channel);
        set(item, "timestamp", timestamp);
        return item;
    }

    @Test
    public void itemRecordsComeBackWholeAndAShortOneIsRefused() throws Exception {
        Object item = item("Chan", 42);
        set(item, "read", true);
        byte[] rec = bytes(item);
        Object back = call(type("unnamed.FeedItem"), "deserialize", rec, rec.length, 9);
        assertEquals("Chan", get(back, "link"));
        assertEquals(true, get(back, "read"));
        assertEquals(42L, get(back, "timestamp"));
        // A guid never set comes back as "-".
        assertEquals("-", get(back, "guid"));
        assertEquals(9, get(back, "recordId"));
        // Even one missing byte makes deserialize refuse the record.
        assertNull(call(type("unnamed.FeedItem"), "deserialize", rec, rec.length - 1, 9));
    }

    static int compare(String comparator, byte[] a, byte[] b) throws Exception {
        return (Integer) call(type("unnamed." + comparator).getConstructor().newInstance(), "compare", a, b);
    }

    @Test
    public void comparatorsOrderByKeyAndNewestFirst() throws Exception {
        byte[] a = bytes(channel("100", "z", 0));
        byte[] b = bytes(channel("99", "a", 0));
        // Ids "100" and "99" compare as strings: '1' sorts before '9', so "100" comes first,
        // whatever the names.
        assertEquals(-1, compare("StringKeyComparator", a, b));
        assertEquals(1, compare("StringKeyComparator", b, a));
        assertEquals(0, compare("StringKeyComparator", a, a));
        byte[] older = bytes(item("c", 1));
        byte[] newer = bytes(item("c", 2));
        // Timestamp 2 sorts before 1, giving newest first.
        assertEquals(-1, compare("TimestampComparator", newer, older));
        assertEquals(1, compare("TimestampComparator", older, newer));
        assertEquals(0, compare("TimestampComparator", older, older));
    }

    static boolean matches(String filter, String key, byte[] rec) throws Exception {
        Object f = type("unnamed." + filter).getConstructor(String.class).newInstance(key);
        return (Boolean) call(f, "matches", rec);
    }

    @Test
    public void recordFiltersMatchTheFirstFieldOnly() throws Exception {
        byte[] rec = bytes(item("Chan", 1));
        for (String filter : new String[] {"KeyRecordFilter", "KeyRecordFilter2"}) {
            assertTrue(matches(filter, "Chan", rec));
            // "-" does not match "Chan", a null key matches nothing, and a record whose length
            // prefix 0, 9 promises nine bytes but holds one is rejected rather than throwing.
            assertFalse(matches(filter, "-", rec));
            assertFalse(matches(filter, null, rec));
            assertFalse(matches(filter, "Chan", new byte[] {0, 9, 'C'}));
        }
    }

    static Object locale(String code) throws Exception {
        return call(type("unnamed.Locale"), "forCode", code);
    }

    @Test
    public void localesTranslateExpandReferencesAndNameThemselves() throws Exception {
        assertEquals("Kembali", call(locale("id"), "translate", "backLabel"));
        // The field-style key and the constant-style key give the same text.
        assertEquals("Kembali", call(locale("id"), "translate", "LABEL_BACK"));
        // This entry is built from other entries by expanding references.
        assertEquals("RSS Reader\n\nReads RSS and RDF news feeds.", call(locale("en"), "translate", "aboutText"));
        // An unknown key comes back unchanged.
        assertEquals("noSuchKey", call(locale("en"), "translate", "noSuchKey"));
        // Code "de" still gives a locale object, but one with no display name.
        assertNull(call(locale("de"), "getDisplayName"));
        java.util.List<String> names = new ArrayList<>();
        for (Object l : (Object[]) call(type("unnamed.Locale"), "getAll")) names.add((String) call(l, "getDisplayName"));
        // Sorting makes the check independent of getAll's order.
        names.sort(null);
        assertEquals(Arrays.asList("Bahasa Indonesia", "English"), names);
    }

    @Test
    public void defaultChannelsAreStoredOnlyWhenNoneAre() throws Exception {
        addChannel("Kept", url("/kept.xml"));
        int size = list("channelList").size();
        // Reloading must not add the defaults again while stored channels exist.
        call(midlet, "loadChannelList");
        await("the reload", () -> !running());
        assertEquals(size, list("channelList").size());
        assertNotEquals(-1, indexOf(list("channelList"), "Kept"));
        // channels loaded earlier are stored again whole
        Class<?> db = type("unnamed.AppDatabase");
        call(db, "saveChannels", call(db, "loadChannels"));
        // No wait follows, so reloadChannels is expected to have updated the list when it returns.
        call(midlet, "reloadChannels");
        assertEquals(size, list("channelList").size());
        assertNotEquals(-1, indexOf(list("channelList"), "Kept"));
    }

    @Test
    public void elapsedTimeIsInMinutesThenHoursThenDays() throws Exception {
        long min = 60000;
        String[] expected = {"0 mins ago", "59 mins ago", "1 hours ago", "23 hours ago", "2 days ago"};
        long[] spans = {59999, 59 * min, 60 * min, 24 * 60 * min - 1, 48 * 60 * min};
        for (int i = 0; i < spans.length; i++) {
            // From 1000 ms to 1000 plus each span: 59999 ms is under a minute, giving "0 mins
            // ago"; 60 minutes gives "1 hours ago"; one ms short of a day gives "23 hours ago"; 48
            // hours gives "2 days ago".
            assertEquals(expected[i], call(type("unnamed.NewsReader"), "formatElapsed", 1000L, 1000L + spans[i]));
        }
    }

    @Test
    public void theFileBrowserMovesThroughFoldersAndDeletesOnlyWhatItMay() throws Exception {
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        File sub = new File(root, "sub");
        sub.mkdirs();
        new File(sub, "x.jpg").createNewFile();
        Object browser = type("unnamed.FileBrowserForm").getConstructor(midlet.getClass()).newInstance(midlet);
        // ".." at the top stays at "/".
        call(browser, "changeDirectory", "..");
        assertEquals("/", get(browser, "currentPath"));
        // Paths grow by appending entry names that end in "/", and ".." drops the last one.
        call(browser, "changeDirectory", "c/");
        call(browser, "changeDirectory", "sub/");
        assertEquals("c/sub/", get(browser, "currentPath"));
        call(browser, "changeDirectory", "..");
        assertEquals("c/", get(browser, "currentPath"));
        assertEquals(Arrays.asList("..", "sub/"), listing());
        // Deleting ".." is refused with an Alert; then sub/ survives because it still holds x.jpg,
        // and once the file is gone the same call removes it.
        call(browser, "deleteEntry", "..");
        await("the refusal of ..", () -> current() instanceof Alert);
        call(browser, "deleteEntry", "sub/");
        assertTrue(sub.exists());
        call(browser, "changeDirectory", "sub/");
        call(browser, "deleteEntry", "x.jpg");
        assertFalse(new File(sub, "x.jpg").exists());
        call(browser, "changeDirectory", "..");
        call(browser, "deleteEntry", "sub/");
        assertFalse(sub.exists());
        call(browser, "changeDirectory", "..");
        assertEquals("/", get(browser, "currentPath"));
    }

    static java.util.List<String> listing() {
        await("a listing", () -> current() instanceof List && ((List) current()).getTitle().equals("c/"));
        java.util.List<String> out = new ArrayList<>();
        List l = (List) current();
        // Entries ending in ".jpg" are left out, so the check rests on the folders alone.
        for (int i = 0; i < l.size(); i++) if (!l.getString(i).endsWith(".jpg")) out.add(l.getString(i));
        return out;
    }
}
