package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Settings form that edits the channel held by the midlet when the form is built. Later changes to
 * midlet.activeChannel are not picked up.
 */
public final class ItemListScreen extends Form implements
		CommandListener {
	/* design/construction */
	private AyukuRssMIDlet midlet = null;
	private Channel settings = null;
	/* main form state */
	private Command saveCommand = null;
	private Command backCommand = null;
	/* main form content */
	public TextField titleField = null;
	public TextField descriptionField = null;
	public TextField countField = null;
	public ChoiceGroup sortChoice = null;
	private StringItem headerItem = null;

	public ItemListScreen(final AyukuRssMIDlet midlet) {
		super("Sample Feed Reader");
		this.midlet = midlet;
		settings = midlet.activeChannel;
		headerItem = new StringItem(" ", AyukuRssMIDlet.LABEL_SETTINGS);
		headerItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		titleField = new TextField(
				AyukuRssMIDlet.LABEL_TITLE, " ", 30,
				TextField.ANY);
		descriptionField = new TextField(
				AyukuRssMIDlet.LABEL_DESCRIPTION, " ", 70,
				TextField.URL);
		// The count allows at most two characters. The initial "20" is replaced at once by the
		// stored maxItems.
		countField = new TextField(
				AyukuRssMIDlet.LABEL_COUNT, "20", 2,
				TextField.DECIMAL);
		sortChoice = new ChoiceGroup(
				AyukuRssMIDlet.LABEL_SORT,
				ChoiceGroup.EXCLUSIVE, new String[] { AyukuRssMIDlet.LABEL_SORT_DEFAULT,
						AyukuRssMIDlet.LABEL_SORT_ALTERNATIVE }, null);
		this.append(headerItem);
		this.append(titleField);
		this.append(descriptionField);
		this.append(countField);
		this.append(sortChoice);
		saveCommand = new Command(AyukuRssMIDlet.LABEL_SAVE,
				Command.SCREEN, 1);
		backCommand = new Command(AyukuRssMIDlet.LABEL_BACK,
				Command.BACK, 2);
		addCommand(saveCommand);
		addCommand(backCommand);
		// A stored name or description longer than its field widens that field, so setString takes it
		// whole; shorter text keeps the field's size.
		titleField.setMaxSize(Math.max(titleField.getMaxSize(), settings.name.length()));
		descriptionField.setMaxSize(Math.max(descriptionField.getMaxSize(),
				settings.description.length()));
		titleField.setString(settings.name);
		descriptionField.setString(settings.description);
		countField.setString(String.valueOf(settings.maxItems));
		// sortOrder is used as the choice index: 0 for the default order and 1 for the
		// alternative.
		sortChoice.setSelectedIndex(settings.sortOrder, true);
		setCommandListener(this);
	}

	public final void commandAction(final Command c, final Displayable d) {
		if (c == saveCommand) {
			// An empty or unparsable count, such as "1.5" from the decimal field, is stored as 0.
			int count = 0;
			try {
				count = Integer.valueOf(countField.getString()).intValue();
			} catch (Exception e) {
				count = 0;
			}
			// Only the description, count and sort order are written back; the title field is not
			// read.
			settings.description = descriptionField.getString();
			settings.maxItems = count;
			settings.sortOrder = sortChoice.getSelectedIndex();
			AppDatabase.saveChannel(settings);
			midlet.applySettings();
		}
		// Both save and back return to the main screen.
		midlet.show(midlet.channelList);
	}

}// end of class
