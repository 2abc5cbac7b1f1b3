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

	public MainMenu(AyukuRssMIDlet midlet) {
		super("Newsleaf Reader", List.IMPLICIT);
		this.midlet = midlet;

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
				midlet.activeChannel = AppDatabase.loadChannel(midlet.activeChannelId);
				AppDatabase.deleteChannel(midlet.activeChannel);
				midlet.reloadChannels(); // reload channels list
			} else if (selection.equals(AyukuRssMIDlet.itemsLabel)) {
				midlet.activeChannel = AppDatabase.loadChannel(midlet.activeChannelId);
				// With no channel under the id, as when the list is empty, the channel list shows.
				if (midlet.activeChannel != null) {
					midlet.itemListScreen = new ItemListScreen(midlet);
					midlet.show(midlet.itemListScreen);
					return;
				}
			} else if (selection.equals( AyukuRssMIDlet.updateLabel ) ) {
				midlet.waitForm.setStatus("Connecting to internet...");
				midlet.show(midlet.waitForm);
				if (null == midlet.newsReader)
					midlet.newsReader = new NewsReader(midlet);
				// connectionActive and readMode are set after prepare but before start, so the
				// thread sees them when it begins.
				midlet.newsReader.prepare();
				midlet.connectionActive = false;
				midlet.readMode = 1; // Update data from Internet
				midlet.newsReader.start();
				
				return;
			} else if (selection.equals( AyukuRssMIDlet.detailsLabel ) ) {
				// display Channel  Details
				midlet.activeChannel = AppDatabase.loadChannel(midlet.activeChannelId);
				if (midlet.activeChannel != null) {
					midlet.show(buildDetailForm());
					return;
				}
			} else {
				return;
			}
		}
		midlet.show(midlet.channelList);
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
		String tx = midlet.activeChannel.name + "";
		tx += "\n\nDescription: " + midlet.activeChannel.description;
		tx += "\n\nLast update: ";
		if (midlet.activeChannel.lastUpdate > 0)
			tx += NewsReader.formatElapsed(midlet.activeChannel.lastUpdate, System
					.currentTimeMillis());
		else
			tx += "(never)";

		tx += "\nMin update: " + midlet.activeChannel.minUpdate + "mins";
		tx += "\nItems: " + midlet.activeChannel.getItemCount();
		tx += "\nLast build: " + midlet.activeChannel.lastBuild;
		tx += "\nLast size: ";
		if (midlet.activeChannel.lastSize > 0)
			tx += midlet.activeChannel.lastSize + "b";
		else
			tx += "-";

		tx += "\nURL: " + midlet.activeChannel.url;

		detailForm.append(tx);
		return detailForm;
	}

}
