package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * MainMenu
 * Provide Main Menu for the application
 */

public final class MainMenu extends List implements CommandListener {

	private AyukuRssMIDlet midlet;
	private Command backCommand;
	private Form detailForm;

	public MainMenu(AyukuRssMIDlet middleT) {
		super("Newsleaf Reader", List.IMPLICIT);
		midlet = middleT;

		// Main Menu Command Listener
		backCommand = new Command(AyukuRssMIDlet.backLabel, Command.BACK, 2);
		addCommand(backCommand);
		setCommandListener(this);
		
		// Main Menu List

		 append(AyukuRssMIDlet.updateLabel, midlet.icons[2]);
		 append(AyukuRssMIDlet.channelFormLabel, midlet.icons[2]);
		 append(AyukuRssMIDlet.deleteLabel, midlet.icons[2]);
		 append(AyukuRssMIDlet.itemsLabel,midlet.icons[2]);
		 append(AyukuRssMIDlet.detailsLabel,midlet.icons[2]);
		 
		setCommandListener(this);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command c, Displayable s) {
		// In an IMPLICIT list, a selection arrives as SELECT_COMMAND. Every other command,
		// including back, falls through to the channel list.
		if (c == SELECT_COMMAND) {
			String selection = getString(getSelectedIndex());

			// test for pick
			if (selection.equals(AyukuRssMIDlet.channelFormLabel)) {
				if (null == midlet.channelForm)
					midlet.channelForm = midlet.new ChannelForm(
							midlet);
				midlet.show(midlet.channelForm);
				return;
			} else if (selection.equals(AyukuRssMIDlet.deleteLabel)) {
				// loadChannel may return null for an unknown id. This branch does not return, so
				// it goes on to show the channel list.
				midlet.currentChannel = AppDatabase.loadChannel(midlet.selectedChannelId);
				AppDatabase.deleteChannel(midlet.currentChannel);
				midlet.reloadChannels(); // reload channels list
			} else if (selection.equals(AyukuRssMIDlet.itemsLabel)) {
				midlet.currentChannel = AppDatabase.loadChannel(midlet.selectedChannelId);
				if (midlet.itemListScreen == null)
					midlet.itemListScreen = new ItemListScreen(midlet);
				midlet.show(midlet.itemListScreen);
				return;
			} else if (selection.equals( AyukuRssMIDlet.updateLabel ) ) {
				midlet.waitForm.setMessage("Connecting to internet...");
				midlet.show(midlet.waitForm);
				if (null == midlet.updater)
					midlet.updater = new Updater(midlet);
				// connectionActive and updateMode are set after prepare but before start, so the
				// thread sees them when it begins.
				midlet.updater.prepare();
				midlet.connectionActive = false;
				midlet.updateMode = 1; // Update data from Internet
				midlet.updater.start();
				
				return;
			} else if (selection.equals( AyukuRssMIDlet.detailsLabel ) ) {
				// display Channel  Details
				midlet.currentChannel = AppDatabase.loadChannel(midlet.selectedChannelId);
				midlet.show(buildDetailForm());
				return;
			} else {
				return;
			}
		}
		midlet.show(midlet.channelListScreen);
	}

	/**
	 * Build Form which display detail information of Channel 
	 * @return the detail form
	 */
	private Form buildDetailForm() {
		if (detailForm == null) {
			detailForm = new Form("Newsleaf Reader");
			detailForm.addCommand(backCommand);
			detailForm.setCommandListener(this);
		} else
			detailForm.setTitle("Newsleaf Reader");
		// The form is reused, so old items are removed before the text is rebuilt.
		while (detailForm.size() > 0)
			detailForm.delete(0);
		String tx = midlet.currentChannel.name + "";
		tx += "\n\nDescription: " + midlet.currentChannel.description;
		tx += "\n\nLast update: ";
		if (midlet.currentChannel.lastUpdate > 0)
			tx += Updater.formatElapsed(midlet.currentChannel.lastUpdate, System
					.currentTimeMillis());
		else
			tx += "(never)";

		tx += "\nMin update: " + midlet.currentChannel.minUpdate + "mins";
		tx += "\nItems: " + midlet.currentChannel.getItemCount();
		tx += "\nLast build: " + midlet.currentChannel.lastBuild;
		tx += "\nLast size: ";
		if (midlet.currentChannel.lastSize > 0)
			tx += midlet.currentChannel.lastSize + "b";
		else
			tx += "-";

		tx += "\nURL: " + midlet.currentChannel.url;

		detailForm.append(tx);
		return detailForm;
	}

}
