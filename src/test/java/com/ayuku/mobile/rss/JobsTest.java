/*
 * Drives each job of the reader through its screens in one emulated phone, which is started once
 * for the whole class. Feeds and pictures are served per path through serve, either as fixed
 * bodies or by HTTP handlers. Each test adds channels under its own names, presses commands and
 * selects entries by their labels, then waits with await until the expected screen is current and
 * no background job runs. After that it checks the MIDlet's fields and the stored channels through
 * reflection helpers. All tests share one MIDlet and one store, so names and paths differ from
 * test to test, and the language test ends by restoring English.
 */
package com.ayuku.mobile.rss;

import static com.ayuku.mobile.rss.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

/** One short test for each job of the app, driven through its screens as a user would. */
public class JobsTest {
    /**
     * Started once, so channels and settings carry over from one test to the next.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * The channel description is "About " plus the title, which later tests compare against the
     * stored and edited values.
     */
    static byte[] rss(String title, String... items) {
        return ("<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>" + title
            + "</title><description>About " + title + "</description>\n" + String.join("\n", items)
            + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The link's path is the title's length, e.g. "Alpha" gives /5, as the read test checks.
     */
    static String item(String title, String description) {
        return "<item><title>" + title + "</title><link>http://news.example/" + title.length()
            + "</link><pubDate>Fri, 11 Dec 2026</pubDate><description>" + description + "</description></item>";
    }

    static byte[] three(String title) {
        return rss(title, item("One", "first"), item("Two", "second"), item("Three", "third"));
    }

    /** A feed cut off in its second item, which has a title alone; its channel's description is empty. */
    static byte[] cut(String title) {
        // The document stops after the second item's title and has no closing tags. The tests
        // expect both items to be kept and the missing fields to be stored as "-".
        return ("<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>" + title + "</title><description/>"
            + item("Whole", "w") + "<item><title>Half</title>").getBytes(StandardCharsets.UTF_8);
    }

    static int id(String name) {
        // Reads the MIDlet's name-to-id map, so the channel must already be listed. An unknown
        // name gives null, and unboxing it throws.
        return (Integer) ((java.util.Hashtable<?, ?>) get(midlet, "channelIndexes")).get(name);
    }

    /** The channel as stored, with its items. */
    static Object stored(int id) throws Exception {
        // Returns null once the channel has been deleted, as the delete test expects.
        return call(type("unnamed.AppDatabase"), "loadChannel", id);
    }

    static int storedItems(int id) throws Exception {
        return (Integer) call(stored(id), "getItemCount");
    }

    /** The stored item of the channel that has the title. */
    static Object storedItem(int id, String title) throws Exception {
        // Loads the channel again on each pass and throws AssertionError when no item has the
        // title.
        for (int i = 0; i < storedItems(id); i++) {
            Object item = call(stored(id), "getItem", i);
            if (title.equals(get(item, "title"))) return item;
        }
        throw new AssertionError("no stored item " + title);
    }

    static java.util.List<String> entries(List l) {
        java.util.List<String> out = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) out.add(l.getString(i));
        return out;
    }

    /** Selects the channel's entry in the main menu. */
    static void menu(String channel, String entry) {
        List channels = home();
        // The selection must be set before Menu is pressed, because commandAction reads
        // activeChannelId from it on that command.
        channels.setSelectedIndex(indexOf(channels, channel), true);
        press(channels, "Menu");
        select((List) get(midlet, "mainMenu"), entry);
    }

    static String text(Form f) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            // Only StringItems count, each followed by a newline; image and text field items are
            // skipped.
            if (f.get(i) instanceof StringItem) b.append(((StringItem) f.get(i)).getText()).append('\n');
        }
        return b.toString();
    }

    /** Opens the item at index and waits until its form is filled. */
    static Form read(List items, int index) {
        select(items, index);
        // The form can be read right after select, because commandAction creates it before it
        // shows the item. The wait covers the work that fills it.
        Form form = (Form) get(midlet, "newsForm");
        await("the item form", () -> current() == form && !running());
        return form;
    }

    @Test
    public void startListsTheDefaultChannels() {
        List channels = list("channelList");
        for (String name : new String[] {"BBC", "Yahoo Top Stories", "Kompas Entertainment"}) {
            assertNotEquals(name, -1, indexOf(channels, name));
        }
        // Expects the English label, which holds only while no other test has left a different
        // language set.
        assertTrue(labels(channels).contains("Update all"));
    }

    @Test
    public void openFetchesEveryItemThenListsTheStoredOnes() throws Exception {
        serve("/open.xml", "text/xml", three("Open"));
        addChannel("Open", url("/open.xml"));
        List items = open("Open");
        assertEquals(java.util.Arrays.asList("One", "Two", "Three"), entries(items));
        assertSame(((Object[]) get(midlet, "icons"))[1], items.getImage(0));
        items = open("Open");
        assertEquals(3, items.size());
        // The second open reads the stored items, so the server sees one request in total.
        assertEquals(1, (int) hits.get("/open.xml"));
        assertEquals("About Open", get(stored(id("Open")), "description"));
        serve("/cut.xml", "text/xml", cut("Cut"));
        addChannel("Cut", url("/cut.xml"));
        assertEquals(java.util.Arrays.asList("Whole", "Half"), entries(open("Cut")));
        // The cut-off item had no category or summary, and "-" is stored for each.
        assertEquals("-", get(storedItem(id("Cut"), "Half"), "category"));
        assertEquals("-", get(storedItem(id("Cut"), "Half"), "summary"));
    }

    @Test
    public void updateSendsTheStoredValidatorsAndKeepsTheItemsOn304() throws Exception {
        serve("/cond.xml", ex -> {
            // Answers 304 only when the update sends back the ETag given earlier, so the
            // assertions pass only if the validators were stored and sent.
            if ("\"v1\"".equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1);
            } else {
                byte[] body = rss("Cond", item("A", "a"), item("B", "b"));
                ex.getResponseHeaders().set("ETag", "\"v1\"");
                ex.getResponseHeaders().set("Last-Modified", "Fri, 11 Dec 2026 10:00:00 GMT");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        addChannel("Cond", url("/cond.xml"));
        open("Cond");
        menu("Cond", "Update");
        // Two requests: the first open and the update.
        await("the update", () -> hits.get("/cond.xml") == 2 && current() == list("readerList") && !running());
        // The Last-Modified value of the first answer comes back as If-Modified-Since.
        assertEquals("Fri, 11 Dec 2026 10:00:00 GMT", lastRequest.get("/cond.xml").getFirst("If-Modified-Since"));
        // The 304 left the two stored items in place.
        assertEquals(2, storedItems(id("Cond")));
    }

    @Test
    public void updateAllStoresTheItemsOfEachChannelItReaches() throws Exception {
        serve("/all.xml", "text/xml", three("All"));
        addChannel("All", url("/all.xml"));
        serve("/cutall.xml", "text/xml", cut("CutAll"));
        addChannel("CutAll", url("/cutall.xml"));
        press(home(), "Update all");
        int id = id("All"), cut = id("CutAll");
        // The condition cannot throw checked exceptions, so any failure to load counts as not yet
        // done.
        await("update all", () -> {
            try {
                return storedItems(id) == 3 && storedItems(cut) == 2 && !running();
            } catch (Exception e) {
                return false;
            }
        });
        await("the channel list", () -> current() == list("channelList"));
        assertEquals("-", get(storedItem(cut, "Half"), "category"));
    }

    @Test
    public void cancelReturnsToTheChannelListAndShowsNoItems() throws Exception {
        // Counted down when the request arrives, so Cancel is pressed while the download is still
        // running.
        CountDownLatch asked = new CountDownLatch(1);
        serve("/slow.xml", ex -> {
            asked.countDown();
            try {
                // The 1500 ms delay keeps the download open long enough to be cancelled.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            byte[] body = three("Slow");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        List channels = home();
        addChannel("Slow", url("/slow.xml"));
        select(channels, indexOf(channels, "Slow"));
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        press((Displayable) get(midlet, "waitForm"), "Cancel");
        await("the download to end", () -> !running());
        // After a cancel the channel list is shown again and the item list stays empty.
        assertSame(channels, current());
        assertEquals(0, list("readerList").size());
        // Update all stops at the channel whose download was cancelled
        serve("/after.xml", "text/xml", three("After"));
        addChannel("After slow", url("/after.xml"));
        // Request count before Update all, so the wait below sees the new request.
        int slow = hits.get("/slow.xml");
        press(home(), "Update all");
        await("the slow channel's update", () -> hits.get("/slow.xml") > slow);
        press((Displayable) get(midlet, "waitForm"), "Cancel");
        await("update all to end", () -> !running());
        // No request ever reached /after.xml.
        assertNull(hits.get("/after.xml"));
    }

    @Test
    public void readingAnItemShowsItMarksItReadAndCopiesItsText() throws Exception {
        // The description holds escaped markup, which the form must show decoded and with the tags
        // removed.
        serve("/read.xml", "text/xml", rss("Read", item("Alpha", "&lt;b&gt;Bold&lt;/b&gt; text"), item("Beta", "b")));
        addChannel("Read", url("/read.xml"));
        List items = open("Read");
        int alpha = indexOf(items, "Alpha");
        Form form = read(items, alpha);
        // Lines are date, separator, title, the plain text, separator and link.
        assertEquals("Fri, 11 Dec 2026\n   \nAlpha\nBold text\n   \nLink: http://news.example/5\n   \n", text(form));
        Object[] icons = (Object[]) get(midlet, "icons");
        // Opening the item swapped its unread icon for the read icon, icons[0].
        assertSame(icons[0], items.getImage(alpha));
        press(form, "Copy");
        // Copy takes the plain text that the form shows, not the markup.
        assertEquals("Bold text", new String((char[]) get(midlet.getClass(), "clipboard")));
        press(form, "Font");
        // One press of Font moves fontState from its start to 1.
        assertEquals(1, get(form, "fontState"));
        assertTrue(labels(form).contains("Open in browser"));
        press(form, "Back");
        await("the item list", () -> current() == items);
        List again = open("Read");
        // Read state survives reopening the channel, while the unopened item keeps the unread
        // icon.
        assertSame(icons[0], again.getImage(indexOf(again, "Alpha")));
        assertSame(icons[1], again.getImage(indexOf(again, "Beta")));
    }

    static byte[] jpeg() throws Exception {
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        // A diagonal of coloured pixels so the image isn't blank; 20 by 10 is the size checked
        // later.
        for (int x = 0; x < 20; x++) img.setRGB(x, x / 2, 0xff8000 + x * 40);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Opens an item whose description holds a picture, and waits until the picture shows. */
    static Form pictureItem(String channel, byte[] jpeg) {
        serve("/" + channel + ".jpg", "image/jpeg", jpeg);
        // The CDATA keeps the img tag as text inside the description, where the reader has to find
        // it.
        String description = "<![CDATA[<p><img src=\"" + url("/" + channel + ".jpg") + "\"> Picture</p>]]>";
        serve("/" + channel + ".xml", "text/xml", rss(channel, item("Pic", description)));
        addChannel(channel, url("/" + channel + ".xml"));
        Form form = read(open(channel), 0);
        // The picture is shown once the form's first item becomes an ImageItem.
        await("the picture", () -> form.get(0) instanceof ImageItem && !running());
        return form;
    }

    @Test
    public void aPictureIsStoredShownAndZoomed() throws Exception {
        byte[] jpeg = jpeg();
        Form form = pictureItem("Picture", jpeg);
        Image shown = ((ImageItem) form.get(0)).getImage();
        assertEquals(20, shown.getWidth());
        assertEquals(10, shown.getHeight());
        String kept = (String) call(type("unnamed.AppDatabase"), "loadImage", url("/Picture.jpg"));
        // The stored string holds one byte per char, so decoding it with ISO-8859-1 gives back the
        // exact JPEG bytes.
        assertArrayEquals(jpeg, kept.getBytes(StandardCharsets.ISO_8859_1));
        press(form, "Zoom");
        Image zoomed = ((ImageItem) form.get(0)).getImage();
        // Zoom scales by 1.5: 20 by 10 becomes 30 by 15.
        assertEquals(30, zoomed.getWidth());
        assertEquals(15, zoomed.getHeight());
    }

    @Test
    public void thePictureIsSavedOnThePhoneAndAnEmptyNameIsRefused() throws Exception {
        byte[] jpeg = jpeg();
        Form form = pictureItem("Saved", jpeg);
        press(form, "Save image");
        // The file browser opens on the roots, a list titled "/".
        await("the roots", () -> current() instanceof List && "/".equals(current().getTitle()));
        List roots = (List) current();
        roots.setSelectedIndex(indexOf(roots, "c/"), true);
        press(roots, "Open");
        await("the folder", () -> current() instanceof List && "c/".equals(current().getTitle()));
        press(current(), "Save");
        Form save = shown(Form.class);
        // OK with the name still empty must bring up an Alert and not a save.
        press(save, "OK");
        await("the refusal", () -> current() instanceof Alert);
        ((TextField) save.get(0)).setString("saved");
        press(save, "OK");
        await("the listing", () -> current() instanceof List && indexOf((List) current(), "saved.jpg") != -1);
        // The emulator keeps root c/ in this folder under the user's home, so the saved bytes can
        // be compared directly.
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/saved.jpg");
        assertArrayEquals(jpeg, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aChannelAddedWithoutANameTakesTheFeedsTitle() throws Exception {
        serve("/named.xml", "text/xml", three("Named Feed"));
        addChannel("", url("/named.xml"));
        // The map is keyed by the empty name at this point, so the id is taken before the feed
        // renames the channel.
        int id = id("");
        open("");
        // The stored name is now the feed's title.
        assertEquals("Named Feed", get(stored(id), "name"));
        assertEquals(3, storedItems(id));
    }

    @Test
    public void deleteRemovesTheSelectedChannel() throws Exception {
        addChannel("Gone", url("/gone.xml"));
        int id = id("Gone");
        menu("Gone", "Delete");
        await("the channel list", () -> indexOf(list("channelList"), "Gone") == -1);
        // The channel is gone from the store as well as from the list.
        assertNull(stored(id));
    }

    @Test
    public void itemsEditsTheSelectedChannelsSettingsAndOrder() throws Exception {
        // a name over 30 characters and a description over 70: longer than their fields
        String setA = "SetA, a channel whose name is too long", title = setA + " for its field, as is its feed's";
        serve("/seta.xml", "text/xml", three(title));
        addChannel(setA, url("/seta.xml"));
        addChannel("SetB", url("/setb.xml"));
        open(setA);
        java.util.List<String> newestFirst = entries(open(setA));
        menu(setA, "Items");
        Form a = shown(Form.class);
        // The name field and the description field still show the full long texts.
        assertEquals(setA, ((TextField) a.get(1)).getString());
        assertEquals("About " + title, ((TextField) a.get(2)).getString());
        ((TextField) a.get(3)).setString("5");
        ((ChoiceGroup) a.get(4)).setSelectedIndex(1, true);
        press(a, "Save");
        menu("SetB", "Items");
        Form b = shown(Form.class);
        // A channel that was never fetched shows "-" as its description, 20 items and the first
        // order.
        assertEquals("-", ((TextField) b.get(2)).getString());
        assertEquals("20", ((TextField) b.get(3)).getString());
        assertEquals(0, ((ChoiceGroup) b.get(4)).getSelectedIndex());
        java.util.List<String> oldestFirst = entries(open(setA));
        java.util.Collections.reverse(oldestFirst);
        // After choosing the second order, the same items come in reverse.
        assertEquals(newestFirst, oldestFirst);
        // The count typed into the form is stored as maxItems.
        assertEquals(5, get(stored(id(setA)), "maxItems"));
        menu(setA, "Items");
        assertEquals(1, ((ChoiceGroup) shown(Form.class).get(4)).getSelectedIndex());
    }

    @Test
    public void detailsShowTheLastUpdateAsElapsedTime() {
        serve("/detail.xml", "text/xml", three("Detail"));
        addChannel("Detail", url("/detail.xml"));
        open("Detail");
        menu("Detail", "Details");
        String details = text(shown(Form.class));
        // Read right after the open, so the time elapsed since the update rounds to 0 minutes.
        assertTrue(details, details.contains("Last update: 0 mins ago"));
        assertTrue(details, details.contains("URL: " + url("/detail.xml")));
        // with no channel under the id, as when the list is empty, the channel list stays
        menu("Detail", "Delete");
        List mainMenu = (List) get(midlet, "mainMenu");
        // With the channel deleted, activeChannelId names no stored channel, and each entry must
        // fall back to the channel list.
        for (String entry : new String[] {"Details", "Items", "Update"}) {
            select(mainMenu, entry);
            await(entry + " to end", () -> current() == list("channelList") && !running());
        }
    }

    @Test
    public void aboutShowsTheAboutText() {
        press(home(), "About");
        select(shown(List.class), "About");
        // text() adds one newline after the single item, which holds aboutText.
        assertEquals(get(midlet.getClass(), "aboutText") + "\n", text(shown(Form.class)));
    }

    /** Chooses a language in the language form, or cancels it where name is null. */
    static void language(String name, String confirm) {
        press(home(), (String) get(midlet.getClass(), "languageLabel"));
        Form form = shown(Form.class);
        ChoiceGroup choice = (ChoiceGroup) form.get(0);
        // Selects only the entry with the given name and clears all the others.
        for (int i = 0; i < choice.size(); i++) choice.setSelectedIndex(i, choice.getString(i).equals(name));
        press(form, confirm);
        await("the channel list", () -> current() == list("channelList"));
    }

    @Test
    public void theLanguageFormSwitchesTheLabels() {
        try {
            // Confirming a language retitles the channel list's commands and rebuilds the main
            // menu with the new labels.
            language("Bahasa Indonesia", "OK");
            assertTrue(labels(list("channelList")).contains("Perbarui semua"));
            assertEquals("Perbarui", ((List) get(midlet, "mainMenu")).getString(0));
            // Confirms with "Batal" instead of OK, and the labels stay as they were.
            language("English", "Batal");
            assertTrue(labels(list("channelList")).contains("Perbarui semua"));
        } finally {
            // Runs even when an assertion fails, so later tests still find the English labels.
            language("English", "OK");
        }
        assertTrue(labels(list("channelList")).contains("Update all"));
        assertEquals("Update", ((List) get(midlet, "mainMenu")).getString(0));
    }
}
