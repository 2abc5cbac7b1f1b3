package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/** The main menu of this MIDlet.
  */
public final class MainMenu2 extends List implements CommandListener {
    private AyukuRssMIDlet midlet;

    private Command backCommand;

    /** Class constructor.
      */
    public MainMenu2(AyukuRssMIDlet midlet) {
        // IMPLICIT means selecting an entry fires SELECT_COMMAND straight to commandAction.
        super("Pocket Feed Reader", List.IMPLICIT);
        this.midlet = midlet;

        // create the menu entries
        backCommand =        new Command(AyukuRssMIDlet.backLabel, Command.BACK, 1);
        this.addCommand(backCommand);
        this.setCommandListener(this);

        append(AyukuRssMIDlet.aboutLabel, midlet.icons[2]);
        append(AyukuRssMIDlet.helpLabel, midlet.icons[2]);
        this.setCommandListener(this);
    }

    /** If a command event occurs on this list, this method handles it.
      * @param  cmd command that occured
      * @param  s reference to the object on which this command occured
      */
    public final void commandAction(Command cmd, Displayable s) {
        // Entries are told apart by their label text, so the labels must stay distinct.
        if(cmd == List.SELECT_COMMAND) {
            // check the selected item
            String selectedString = getString(getSelectedIndex());
            // About
            if(selectedString.equals(AyukuRssMIDlet.aboutLabel)) {
                Form aboutForm = new Form("");
                StringItem aboutText = new StringItem("","");
                aboutText.setText(AyukuRssMIDlet.aboutText);
                aboutForm.append(aboutText);
                // The about form reuses backCommand with this listener, so Back there also returns
                // to the channel list.
                aboutForm.addCommand(backCommand);
                aboutForm.setCommandListener(this);
                midlet.show(aboutForm);
            } else if (selectedString.equals(AyukuRssMIDlet.helpLabel)) { // Help
                String url = "http://www.feedreader.example/help.php";
                try {
                    // platformRequest may launch the browser only after the MIDlet exits; when no
                    // handler exists, an alert shows for 30 seconds.
                    midlet.platformRequest(url);
                } catch (ConnectionNotFoundException ex) {
                    Alert alert = new Alert("Info");
                    alert.setTimeout(30000);
					alert.setString("System can't launc browser atomatically : "+ex);
					midlet.show(alert);
                }
            }
        } else { // handle BACK event
            // Any other command, including Back from the about form, returns to the channel list.
            midlet.display.setCurrent(midlet.channelList);
        }
    }
}
