package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/** Wait form.
  */
public final class WaitForm extends Form implements CommandListener {
    private AyukuRssMIDlet midlet;

    private Command       cancelCommand;
    private StringItem    statusItem;

    /** Class constructor.
      */
    public WaitForm(AyukuRssMIDlet midlet) {
        super("Pocket Feed Reader");
        this.midlet = midlet;

        cancelCommand = new Command(AyukuRssMIDlet.cancelLabel, Command.CANCEL, 2);

        statusItem = new StringItem("Please wait","");
        this.addCommand(cancelCommand);
        this.append(statusItem);
        // Non-interactive gauge with indefinite range, so it animates without a known amount of
        // progress.
        Gauge progressBar = new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        this.append(progressBar);
        this.setCommandListener(this);
    }

    /** Handles a <code>Command</code> event.
      * @param  cmd command to handle
      * @param  s reference to object
      */
    public final void commandAction(Command cmd, Displayable s) {
        if(cmd == cancelCommand) {
            // indicate a break to the reader/updater thread
            midlet.cancelled = true;
        }
        // Does not wait for the worker; the thread finishes in the background.
        midlet.display.setCurrent(midlet.channelList);
    }

    /** Sets the status text the user should currently read.
      * @param  status new status text
      */
    public final void setStatus(String status) { statusItem.setText(status); }
}
