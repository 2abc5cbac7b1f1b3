/*
 * Runs the RSS/RDF reader on a MIDP phone. startApp builds the channel list once and hands the
 * rest of setup to the splash and Initializer. All user-facing texts live in static fields.
 * loadLanguage overwrites them from the chosen Locale and rebuilds the channel list's commands and
 * the item list, and setLocale then rebuilds the screens that read those labels when they are
 * built. Channel names are the keys of channelIndexes, so reloadChannels refills the list and that
 * map together. commandAction uses the map to turn the selected entry into activeChannelId before
 * it opens the reader or the main menu.
 */
package com.ayuku.mobile.rss;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import unnamed.AppDatabase;
import unnamed.Channel;
import unnamed.ChannelUpdater;
import unnamed.ChannelUpdater2;
import unnamed.FeedItem;
import unnamed.Initializer;
import unnamed.ItemListScreen;
import unnamed.LanguageForm;
import unnamed.Locale;
import unnamed.MainMenu;
import unnamed.MainMenu2;
import unnamed.NewsItemForm;
import unnamed.NewsReader;
import unnamed.NewsReaderList;
import unnamed.SplashCanvas;
import unnamed.WaitForm;

/** The RSS/RDF feed reader MIDlet. It holds the screens and the state they share, and is the
  * listener of the channel list, its main screen.
  */
public class AyukuRssMIDlet extends MIDlet implements CommandListener {

    /* texts, in English until loadLanguage takes them from the chosen language */
    public static String appTitle = "RSS Reader";
    public static String aboutText = "RSS Reader\n\nReads RSS and RDF news feeds.";
    public static String backLabel = "Back";
    public static String cancelLabel = "Cancel";
    public static String updateLabel = "Update";
    public static String channelFormLabel = "Add channel";
    public static String deleteLabel = "Delete";
    public static String itemsLabel = "Items";
    public static String detailsLabel = "Details";
    public static String aboutLabel = "About";
    public static String helpLabel = "Help";
    public static String menuLabel = "Menu";
    public static String updateAllLabel = "Update all";
    public static String languageLabel = "Language";
    public static String nameLabel = "Name";
    public static String urlLabel = "URL";
    /**
     * The LABEL_ names overlap the lower-case ones (LABEL_BACK and backLabel, LABEL_CANCEL and
     * cancelLabel), but each is translated from its own key, so a language may give them different
     * words.
     */
    public static String LABEL_BACK = "Back";
    public static String LABEL_BROWSER = "Open in browser";
    public static String LABEL_CANCEL = "Cancel";
    public static String LABEL_COPY = "Copy";
    public static String LABEL_COUNT = "Item count";
    public static String LABEL_DELETE = "Delete";
    public static String LABEL_DESCRIPTION = "Description";
    public static String LABEL_EXIT = "Exit";
    public static String LABEL_FONT = "Font";
    public static String LABEL_OK = "OK";
    public static String LABEL_SAVE = "Save";
    public static String LABEL_SAVE_IMAGE = "Save image";
    public static String LABEL_SETTINGS = "Settings";
    public static String LABEL_SORT = "Sort";
    public static String LABEL_SORT_DEFAULT = "Newest first";
    public static String LABEL_SORT_ALTERNATIVE = "Oldest first";
    public static String LABEL_TITLE = "Title";
    public static String LABEL_ZOOM = "Zoom";

    /** Text copied from an item. */
    public static char[] clipboard;

    /* screens */
    public Display display;
    /**
     * Created once in startApp. Later calls retitle it and swap its commands but never replace it,
     * so the listener set on it stays.
     */
    public List channelList;
    /** Channel name to its record id. */
    public Hashtable channelIndexes = new Hashtable();
    /**
     * Replaced by a new NewsReaderList on every loadLanguage, so its back label and title follow
     * the language; the items of the previous instance are not carried over.
     */
    public NewsReaderList readerList;
    public NewsItemForm newsForm;
    public WaitForm waitForm;
    public MainMenu mainMenu;
    public ChannelForm channelForm;
    public ItemListScreen itemListScreen;
    public NewsReader newsReader;

    /* state */
    public Channel activeChannel;
    /**
     * Record id of the channel selected when select or Menu was last pressed. It keeps its old
     * value when the list has no selection.
     */
    public int activeChannelId;
    public FeedItem currentItem;
    /** 0 reads stored items where there are any, 1 fetches the channel from its URL. */
    public int readMode;
    /**
     * Cleared by commandAction before Update all starts ChannelUpdater2, so that a cancel from an
     * earlier run doesn't stop the new one.
     */
    public boolean cancelled;
    public boolean connectionActive;
    public boolean returningToList;
    /** Read, unread and sub menu icons. */
    public Image[] icons = new Image[3];
    public Image[] arrowIcons = new Image[31];
    /** Code of the language in use, e.g. "en". */
    public String locale;

    /**
     * Locale behind the current labels; loadLanguage sets it, getLocale returns it.
     */
    private Locale language;

    /**
     * Kept so that loadLanguage can remove exactly these instances from the channel list before it
     * adds translated ones.
     */
    private Command menuCommand;
    private Command updateAllCommand;
    private Command languageCommand;
    private Command aboutCommand;
    private Command exitCommand;

    /** On the first start builds the channel list and the splash, then Initializer does the rest,
      * the item list included.
      */
    public void startApp() {
        // startApp runs again when the MIDlet resumes from a pause. A display that is already set
        // shows that setup was done, so the screens and the initializer thread are not created
        // twice.
        if(display != null) {
            return;
        }
        display = Display.getDisplay(this);
        channelList = new List(appTitle, List.IMPLICIT);
        channelList.setCommandListener(this);
        new SplashCanvas(this);
        // Initializer runs on its own thread, so startApp returns at once while the splash is
        // showing.
        new Initializer(this).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /** Handles the channel list's commands.
      * @param  c command to handle
      * @param  d the channel list
      */
    public void commandAction(Command c, Displayable d) {
        // This is -1 when the list is empty. Select then does nothing, and Menu opens the main
        // menu with the previous activeChannelId.
        int selected = channelList.getSelectedIndex();
        if(selected != -1 && (c == List.SELECT_COMMAND || c == menuCommand)) {
            // The entry's text is the map key, e.g. an entry "News" mapped to Integer 7 makes
            // activeChannelId 7.
            activeChannelId = ((Integer)channelIndexes.get(channelList.getString(selected))).intValue();
        }
        if(c == List.SELECT_COMMAND && selected != -1) {
            // prepare runs before the wait form is shown and the reader's thread is started.
            // readMode 0 makes the reader use the stored items where the channel has any.
            newsReader.prepare();
            readMode = 0;
            show(waitForm);
            newsReader.start();
        } else if(c == menuCommand) {
            show(mainMenu);
        } else if(c == updateAllCommand) {
            cancelled = false;
            show(waitForm);
            new ChannelUpdater2(this).start();
        } else if(c == languageCommand) {
            LanguageForm form = new LanguageForm(this);
            // A new form is built on each press and filled with every locale Locale.getAll
            // returns.
            form.setLocales(Locale.getAll());
            show(form);
        } else if(c == aboutCommand) {
            show(new MainMenu2(this));
        } else if(c == exitCommand) {
            // notifyDestroyed does not call destroyApp, so it is called here first.
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public void show(Displayable d) {
        display.setCurrent(d);
    }

    public void showAlert(Alert alert) {
        display.setCurrent(alert);
    }

    public void showAlert(Alert alert, Displayable next) {
        display.setCurrent(alert, next);
    }

    /** Refills the channel list and the channel indexes from the stored channels.
      */
    public void reloadChannels() {
        // Both are emptied first so that a deleted channel leaves no entry. A null result from
        // loadChannels leaves the list empty.
        channelList.deleteAll();
        channelIndexes.clear();
        Vector channels = AppDatabase.loadChannels();
        for(int i = 0; channels != null && i < channels.size(); i++) {
            Channel ch = (Channel)channels.elementAt(i);
            // icons[2] is the sub menu icon, shown for every channel.
            channelList.append(ch.name, icons[2]);
            // Channels with the same name share one key, so the id put last is the one used for
            // each entry of that name.
            channelIndexes.put(ch.name, new Integer(ch.index));
        }
    }

    /** Stores the default channels when none are stored, then lists the channels.
      */
    public void loadChannelList() {
        // The work runs on ChannelUpdater's thread, so this returns before the list is filled.
        new ChannelUpdater(this).start();
    }

    /** Called after the channel settings were saved.
      */
    public void applySettings() {
        reloadChannels();
    }

    public Locale getLocale() {
        return language;
    }

    /** Switches to the chosen language and builds the screens made from the labels again; null
      * changes nothing. Then the channel list.
      */
    public void setLocale(Locale chosen) {
        // null changes nothing, so the language form can use it as cancel and still return to the
        // channel list.
        if(chosen != null) {
            locale = chosen.localeCode;
            // Must come before the screens below are rebuilt, because their constructors read the
            // static labels.
            loadLanguage();
            channelList.setTicker(new Ticker(appTitle));
            // These three take their labels when they are built, so only new instances show the
            // new language.
            waitForm = new WaitForm(this);
            mainMenu = new MainMenu(this);
            channelForm = new ChannelForm(this);
        }
        show(channelList);
    }

    /** Takes the labels from the language of locale, or English where lang.lst doesn't list it,
      * and gives the channel list its commands and the item list its back in that language.
      */
    public void loadLanguage() {
        // forCode returns an object even for a code that isn't listed. A null display name marks
        // that case, and English replaces it.
        language = Locale.forCode(locale);
        if(language.getDisplayName() == null) {
            locale = "en";
            language = Locale.forCode(locale);
        }
        Locale l = language;
        appTitle = l.translate("appTitle");
        aboutText = l.translate("aboutText");
        backLabel = l.translate("backLabel");
        cancelLabel = l.translate("cancelLabel");
        updateLabel = l.translate("updateLabel");
        channelFormLabel = l.translate("channelFormLabel");
        deleteLabel = l.translate("deleteLabel");
        itemsLabel = l.translate("itemsLabel");
        detailsLabel = l.translate("detailsLabel");
        aboutLabel = l.translate("aboutLabel");
        helpLabel = l.translate("helpLabel");
        menuLabel = l.translate("menuLabel");
        updateAllLabel = l.translate("updateAllLabel");
        languageLabel = l.translate("languageLabel");
        nameLabel = l.translate("nameLabel");
        urlLabel = l.translate("urlLabel");
        LABEL_BACK = l.translate("LABEL_BACK");
        LABEL_BROWSER = l.translate("LABEL_BROWSER");
        LABEL_CANCEL = l.translate("LABEL_CANCEL");
        LABEL_COPY = l.translate("LABEL_COPY");
        LABEL_COUNT = l.translate("LABEL_COUNT");
        LABEL_DELETE = l.translate("LABEL_DELETE");
        LABEL_DESCRIPTION = l.translate("LABEL_DESCRIPTION");
        LABEL_EXIT = l.translate("LABEL_EXIT");
        LABEL_FONT = l.translate("LABEL_FONT");
        LABEL_OK = l.translate("LABEL_OK");
        LABEL_SAVE = l.translate("LABEL_SAVE");
        LABEL_SAVE_IMAGE = l.translate("LABEL_SAVE_IMAGE");
        LABEL_SETTINGS = l.translate("LABEL_SETTINGS");
        LABEL_SORT = l.translate("LABEL_SORT");
        LABEL_SORT_DEFAULT = l.translate("LABEL_SORT_DEFAULT");
        LABEL_SORT_ALTERNATIVE = l.translate("LABEL_SORT_ALTERNATIVE");
        LABEL_TITLE = l.translate("LABEL_TITLE");
        LABEL_ZOOM = l.translate("LABEL_ZOOM");

        channelList.setTitle(appTitle);
        // The old commands are removed by identity. On the first call all of them are still null
        // and are skipped.
        Command[] old = { menuCommand, updateAllCommand, languageCommand, aboutCommand, exitCommand };
        for(int i = 0; i < old.length; i++) {
            if(old[i] != null) {
                channelList.removeCommand(old[i]);
            }
        }
        // Priorities 1 to 5 give the menu order. Exit has type EXIT so the device may place it on
        // its own key.
        menuCommand = new Command(menuLabel, Command.SCREEN, 1);
        updateAllCommand = new Command(updateAllLabel, Command.SCREEN, 2);
        languageCommand = new Command(languageLabel, Command.SCREEN, 3);
        aboutCommand = new Command(aboutLabel, Command.SCREEN, 4);
        exitCommand = new Command(LABEL_EXIT, Command.EXIT, 5);
        channelList.addCommand(menuCommand);
        channelList.addCommand(updateAllCommand);
        channelList.addCommand(languageCommand);
        channelList.addCommand(aboutCommand);
        channelList.addCommand(exitCommand);
        // Built after the labels are loaded so that its title and back command use the new
        // language.
        readerList = new NewsReaderList(this);
    }

    /** Form that adds a channel: a name, which may stay empty and is then taken from the feed's
      * title on the first read, and a URL.
      */
    public class ChannelForm extends Form implements CommandListener {
        private AyukuRssMIDlet midlet;
        private TextField nameField;
        private TextField urlField;
        private Command saveCommand;
        private Command backCommand;

        public ChannelForm(AyukuRssMIDlet midlet) {
            // The labels are read here, which is why setLocale creates a new ChannelForm after a
            // language change.
            super(channelFormLabel);
            this.midlet = midlet;
            nameField = new TextField(nameLabel, "", 64, TextField.ANY);
            // 64 and 256 are the fields' maximum sizes. The URL field starts with the scheme
            // already typed.
            urlField = new TextField(urlLabel, "http://", 256, TextField.URL);
            append(nameField);
            append(urlField);
            saveCommand = new Command(LABEL_SAVE, Command.SCREEN, 1);
            backCommand = new Command(backLabel, Command.BACK, 2);
            addCommand(saveCommand);
            addCommand(backCommand);
            setCommandListener(this);
        }

        public void commandAction(Command c, Displayable d) {
            // Any other command, i.e. back, returns to the channel list without saving.
            if(c == saveCommand) {
                Channel ch = new Channel();
                // The id is the current time in milliseconds, as text.
                ch.id = String.valueOf(System.currentTimeMillis());
                ch.name = nameField.getString();
                ch.url = urlField.getString();
                AppDatabase.saveChannel(ch);
                // Reloading refreshes both the list and the name-to-id map, so the new channel can
                // be selected at once.
                midlet.reloadChannels();
            }
            midlet.show(midlet.channelList);
        }
    }
}
