/*
 * Shows one feed item on a form. showNews stores the item and starts a thread that runs run(),
 * which appends the author, title, summary and link, marks the item read in the reader list and in
 * AppDatabase, and then shows the picture named by the item's guid, taking it from storage or
 * downloading and storing it first. Once a picture is shown, zoom and save commands take the place
 * of exit. commandAction toggles the summary font, scales the picture once, opens a
 * FileBrowserForm to save it, copies the summary to the shared clipboard, opens the link in a
 * browser, returns to the reader list or exits. imageUrl is public so that saving can load the
 * same stored picture.
 */
package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

public final class NewsItemForm extends Form implements CommandListener,
		Runnable {
	/* design/construction */
	private AyukuRssMIDlet midlet = null;
	/* main form state */
	private Command saveImageCommand = null;
	private Command copyCommand = null;
	private Command zoomCommand = null;
	private Command fontCommand = null;
	private Command backCommand = null;
	private Command exitCommand = null;
	private Command browserCommand = null;
	/* main form content */
	private ImageItem imageItem = null;
	private StringItem descriptionItem = null;
	/* app state based misc */
	public int fontState = 0;
	/**
	 * Set to 0 when a picture is loaded and to 2 after a zoom; the zoom command does nothing while
	 * the value is 2, so each picture is enlarged at most once.
	 */
	public int imageState = 0;
	private StringItem labelItem = null;
	private FeedItem newsItem = null;
	/* news content */
	public int itemIndex;
	/**
	 * Copied from the item's guid in run(); the save path in FileBrowserForm reads it through
	 * midlet.newsForm.imageUrl to load the stored picture.
	 */
	public String imageUrl = null;

	public NewsItemForm(AyukuRssMIDlet midlet) {
		super("Sample Feed Reader");
		this.midlet = midlet;
		backCommand = new Command(AyukuRssMIDlet.LABEL_BACK, Command.BACK, 2);
		fontCommand = new Command(AyukuRssMIDlet.LABEL_FONT, Command.SCREEN, 1);
		copyCommand = new Command(AyukuRssMIDlet.LABEL_COPY, Command.SCREEN, 1);
		zoomCommand = new Command(AyukuRssMIDlet.LABEL_ZOOM, Command.SCREEN, 1);
		saveImageCommand = new Command(AyukuRssMIDlet.LABEL_SAVE_IMAGE, Command.SCREEN, 1);
		browserCommand = new Command(AyukuRssMIDlet.LABEL_BROWSER, Command.SCREEN, 1);
		exitCommand = new Command(AyukuRssMIDlet.LABEL_EXIT, Command.SCREEN, 1);
		descriptionItem = new StringItem(" ", "");
		labelItem = new StringItem(" ", "");
		addCommand(backCommand);
		addCommand(fontCommand);
		addCommand(copyCommand);
		addCommand(browserCommand);
		addCommand(exitCommand);
		setCommandListener(this);
		// An empty ImageItem that stays off the form until showImage puts a real picture in its
		// place.
		imageItem = new ImageItem(null, null, ImageItem.LAYOUT_DEFAULT, null);
		itemIndex = 0;
		fontState = 0;
		imageState = 0;
	}

	public final void commandAction(final Command c, final Displayable d) {
		if (c == fontCommand) {
			if (fontState == 0) {
				descriptionItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				fontState = 1;
			} else {
				descriptionItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_PLAIN, Font.SIZE_SMALL));
				fontState = 0;
			}
		} else if (c == zoomCommand) {
			if (imageState == 2) {
				return;
			}
			// get source image
			final Image sourceImage = imageItem.getImage();
			Image img = HtmlUtil.scaleImage(sourceImage);
			// delete old and add new
			delete(0);
			imageItem = new ImageItem("", img, ImageItem.LAYOUT_CENTER
					| ImageItem.LAYOUT_NEWLINE_AFTER, null);
			insert(0, imageItem);
			imageState = 2;
		} else if (c == saveImageCommand) {
			// A new browser is made for every save request, so browsing always starts again from
			// the list of roots.
			FileBrowserForm fb = new FileBrowserForm(midlet);
			fb.openFileBrowser();
		} else if (c == exitCommand) {
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
		} else if (c == backCommand) {
			midlet.returningToList = true;
			midlet.display.setCurrent(midlet.readerList);
		} else if (c == copyCommand) {
			if (copyToClipboard()) {
				final Alert a = new Alert("Info");
				a.setString("News content has copied to clipboard !");
				a.setTimeout(Alert.FOREVER);
				midlet.showAlert(a);
			}
		} else if (c == browserCommand) {
			try {
				// The item's category is the same value fillNewsItem shows after "Link: ", and it
				// is handed to the platform to open.
				midlet.platformRequest(midlet.currentItem.category);
			} catch (Exception e) {
				final Alert a = new Alert("Info");
				a.setTimeout(30000);
				a.setString("System can't launc browser atomatically : " + e);
				midlet.showAlert(a);
			}
		}
	}

	private boolean copyToClipboard() {
		if (descriptionItem.getText() != null) {
			// The clipboard array is sized to the summary text and filled with its characters;
			// copying fails, and no alert is shown, only when the summary text is null.
			AyukuRssMIDlet.clipboard = new char[descriptionItem.getText().length()];
			descriptionItem.getText().getChars(0, AyukuRssMIDlet.clipboard.length,
					AyukuRssMIDlet.clipboard, 0);
			return true;
		}
		return false;
	}

	public final void run() {
		// The text is built first. The image commands are then removed from the form held in
		// midlet.newsForm, so a stale zoom or save is not left over from the previous item.
		fillNewsItem(newsItem);
		midlet.newsForm.removeImageCommands();
		if (midlet.activeChannel != null) {
			midlet.newsForm.setTicker(new Ticker(midlet.activeChannel.name));
		}
		midlet.currentItem.read = true;
		// mark list item as read
		midlet.readerList.delete(itemIndex);
		midlet.readerList.insert(itemIndex, midlet.currentItem.title, midlet.icons[0]);
		midlet.readerList.setFont(itemIndex, Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		AppDatabase.saveItem(midlet.currentItem);
		imageUrl = newsItem.guid;
		// check guid
		if (!("-".equals(imageUrl)) && imageUrl != null) {
			imageState = 0;
			String image = null;
			try {
				image = AppDatabase.loadImage(imageUrl);
				if (image == null) {
					// The indeterminate gauge sits at index 0 only during the download, and it is
					// deleted once the fetched text has been saved.
					insert(0, new Gauge("Downloading picture ...", false,
							Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
					image = AppDatabase.fetchUrlText(imageUrl);
					AppDatabase.saveImage(image, imageUrl);
					delete(0);
				}
				showImage(image);
			} catch (Exception e) {
				// the downloading gauge goes, and the failure is told
				if (size() > 0 && get(0) instanceof Gauge) {
					delete(0);
				}
				final Alert a = new Alert("Info");
				a.setString("Can't show the picture : " + e);
				midlet.showAlert(a);
				return;
			}
		}
	}

	/**
	 * The picture is stored as a String, one char per byte, and decoded from its ISO-8859-1 bytes.
	 * Exit is swapped for zoom and save, and run() removes those again on the next item.
	 */
	private void showImage(String image) throws UnsupportedEncodingException {
		// The picture is kept one char per byte, so ISO-8859-1 gives back exactly image.length()
		// bytes.
		final Image newImage = Image.createImage(image.getBytes("ISO-8859-1"), 0,
				image.length());
		imageItem = new ImageItem("", newImage, ImageItem.LAYOUT_CENTER
				| ImageItem.LAYOUT_NEWLINE_AFTER, null);
		insert(0, imageItem);
		/* show image commands */
		removeCommand(exitCommand);
		addCommand(zoomCommand);
		addCommand(saveImageCommand);
	}

	private void fillNewsItem(final FeedItem n) {
		// Items are only appended here: an author line and a blank spacer when an author exists,
		// then the underlined title, the summary, a spacer, the link and a final spacer.
		fontState = 0;
		if (n.author != null) {
			labelItem = new StringItem(null, "   ");
			labelItem.setText(n.author);
			labelItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
			labelItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_SMALL));
			this.append(labelItem);
			labelItem = new StringItem(null, "   ");
			labelItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
			labelItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_SMALL));
			this.append(labelItem);
		}
		labelItem = new StringItem(null, "   ");
		labelItem.setText(n.title);
		labelItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		labelItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
		this.append(labelItem);

		descriptionItem.setText(n.summary);
		descriptionItem
				.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		descriptionItem.setFont(Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
		this.append(descriptionItem);

		labelItem = new StringItem(null, "   ");
		labelItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		labelItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
		this.append(labelItem);

		labelItem = new StringItem(null, "   ");
		labelItem.setText("Link: " + n.category);
		labelItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		labelItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
		this.append(labelItem);

		labelItem = new StringItem(null, "   ");
		labelItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
		labelItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
		this.append(labelItem);
	}

	private void removeImageCommands() {
		// In MIDP, removing a command that is not on the screen has no effect, so this can run
		// before any picture has been shown.
		removeCommand(zoomCommand);
		removeCommand(saveImageCommand);
	}

	public final void showNews(final FeedItem item) {
		newsItem = item;
		// If the thread cannot start, the item is silently left unshown.
		final Thread th = new Thread(this);
		try {
			th.start();
		} catch (Exception e) {
			return;
		}
	}
}
