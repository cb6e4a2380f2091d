/*
 * Offers three language choices; Select queues a SET_LANGUAGES_HIDE command carrying AUTO,
 * ALPHABET or ASIAN, and MasterTask then hides the dialog and saves the choice only when the menu
 * opened it.
 */
package cfm.dialog;

import cfm.GuiCommand;
import cfm.MasterTask;

import java.awt.Frame;

import javax.swing.JRadioButton;

/**
 * Asks which language bundle to install: chosen automatically, alphabet or Asian languages.
 */
@SuppressWarnings("serial")
public class LanguageDialog extends ChoiceDialog {

    /**
     * Field initializers run after the ChoiceDialog constructor has made the buttons, so choice
     * can be called here; indexes follow the choices array: 0 AUTO, 1 ALPHABET, 2 ASIAN.
     */
    public final JRadioButton automaticRB = choice(0);
    public final JRadioButton selectAlphabetRB = choice(1);
    public final JRadioButton selectAsianRB = choice(2);

    public LanguageDialog(Frame owner) {
        super(owner, "Select languages", new String[][]{
            {"Automatic", "AUTO"}, {"Alphabet languages", "ALPHABET"}, {"Asian languages", "ASIAN"}});
    }

    @Override
    protected void chosen(String identifier) {
        MasterTask.add(GuiCommand.Types.SET_LANGUAGES_HIDE, identifier);
    }
}
