package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** The item list of the channel being read. NewsReader fills it, one entry per feed item; select
  * opens the item in a new NewsItemForm.
  */
public final class NewsReaderList extends List implements CommandListener {
    private AyukuRssMIDlet midlet;

    private Command backCommand;

    /** Number of items added since the list was last emptied. */
    public int itemCount = 0;

    /** The items behind the list entries, index for index. */
    public Vector items = new Vector();

    /** Class constructor.
      */
    public NewsReaderList(AyukuRssMIDlet midlet) {
        // The title and back label are read once, here, so loadLanguage makes a new list to change
        // them.
        super(AyukuRssMIDlet.appTitle, List.IMPLICIT);
        this.midlet = midlet;
        backCommand = new Command(AyukuRssMIDlet.backLabel, Command.BACK, 2);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /** Appends an item with the unread icon.
      * @param  item the feed item
      */
    public final void addItem(FeedItem item) {
        // The icon, the entry and the item are added together, which keeps items index for index
        // with the entries.
        append(item.title, midlet.icons[1]);
        items.addElement(item);
        itemCount++;
    }

    /** Select opens the item; back returns to the channel list.
      * @param  cmd command to handle
      * @param  s reference to object
      */
    public final void commandAction(Command cmd, Displayable s) {
        if(cmd == List.SELECT_COMMAND) {
            int index = getSelectedIndex();
            // Covers no selection (-1) and an entry that has no item behind it.
            if(index < 0 || index >= items.size()) {
                return;
            }
            midlet.currentItem = (FeedItem)items.elementAt(index);
            // a new form each time, so one item's text never stands under another's
            midlet.newsForm = new NewsItemForm(midlet);
            // The form learns the item's index before it is shown.
            midlet.newsForm.itemIndex = index;
            midlet.show(midlet.newsForm);
            midlet.newsForm.showNews(midlet.currentItem);
        } else {
            midlet.show(midlet.channelList);
        }
    }
}
