/*
 * Offers the AAM or GEM variant; Select queues SET_VARIANT_HIDE with the identifier, and
 * MasterTask hides the dialog and saves it only when the menu opened it.
 */
package cfm.dialog;

import cfm.GuiCommand;
import cfm.MasterTask;

import java.awt.Frame;

import javax.swing.JRadioButton;

/**
 * Asks which application variant to install: Alt-Az (AAM) or equatorial (GEM).
 */
@SuppressWarnings("serial")
public class VariantDialog extends ChoiceDialog {

    /**
     * Indexes follow the choices array given to the constructor: 0 AAM, 1 GEM.
     */
    public final JRadioButton selectAltAzRB = choice(0);
    public final JRadioButton selectGemRB = choice(1);

    public VariantDialog(Frame owner) {
        super(owner, "Select variant", new String[][]{
            {"Alt-Az mount (AAM)", "AAM"}, {"Equatorial mount (GEM)", "GEM"}});
    }

    @Override
    protected void chosen(String identifier) {
        MasterTask.add(GuiCommand.Types.SET_VARIANT_HIDE, identifier);
    }
}
