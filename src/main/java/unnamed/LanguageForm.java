package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form for choosing the application language.
 */

public final class LanguageForm extends Form implements CommandListener
{

	/** A reference to the calling MIDlet. */
	private AyukuRssMIDlet midlet;
	
	/** Command for language selection. */
	private Command okCommand;
	
	/** Command for back without language selection. */
	private Command cancelCommand;
	
	private ChoiceGroup languageChoice;

	private Locale[] locales;

	public LanguageForm(AyukuRssMIDlet midlet)
	{
		super(midlet.getLocale().translate("lang"));
		this.midlet = midlet;
		buildCommands();
		initChoices();
	}
	
	/** Initializes languageChoice. */
	private void initChoices()
	{
		// The group stays empty until setLocales fills it.
		languageChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
		append(languageChoice);
	}
	
	/** Builds the commands to be used. */
	private void buildCommands()
	{
		okCommand = new Command(midlet.getLocale().translate("ok"),
				Command.OK, 1);
		cancelCommand = new Command(midlet.getLocale().translate("cancel"),
				Command.CANCEL, 1);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	/**
	 * Sets the available locales.
	 * @param locales
	 */
	public final void setLocales(Locale[] locales)
	{
		this.locales = locales;
		// A second call appends again without clearing, which misaligns the choice indexes with
		// the new array.
		for ( int i=0; i<locales.length; i++ )
		{
			languageChoice.append(locales[i].getDisplayName(), null);
		}
	}
	
	/**
	 * Passes the chosen locale to the MIDlet, or null when cancelled.
	 * @param command
	 * @param displayable
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		Locale chosenLocale = null;
		if ( command == okCommand )
		{
			// Assumes setLocales was called and that the choice order matches the array.
			// getSelectedIndex returns -1 on an empty group, which throws here.
			chosenLocale = locales[languageChoice.getSelectedIndex()];
		}
		
		// null signals that the user cancelled.
		midlet.setLocale(chosenLocale);
	}

}
