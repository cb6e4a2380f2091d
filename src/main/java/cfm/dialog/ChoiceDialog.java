package cfm.dialog;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A dialog, not modal, offering one choice among radio buttons. Its Select button sets
 * selectButtonPressed, hides it and hands on the identifier of the choice; closing it otherwise
 * leaves selectButtonPressed false. With nothing selected, the last choice is taken.
 */
@SuppressWarnings("serial")
public abstract class ChoiceDialog extends JDialog {

    public volatile boolean selectButtonPressed = false;
    private final ButtonGroup group = new ButtonGroup();
    private final JRadioButton[] buttons;
    private final String[] identifiers;

    /**
     * @param choices a label and an identifier for each choice
     */
    protected ChoiceDialog(Frame owner, String title, String[][] choices) {
        // Not modal, so setVisible returns at once and the caller never waits for the choice.
        super(owner, title, false);
        JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttons = new JRadioButton[choices.length];
        identifiers = new String[choices.length];
        for (int i = 0; i < choices.length; i++) {
            buttons[i] = new JRadioButton(choices[i][0]);
            identifiers[i] = choices[i][1];
            group.add(buttons[i]);
            panel.add(buttons[i]);
        }
        JButton select = new JButton("Select");
        select.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Default is the last choice: with three choices and none selected, index 2.
                int chosen = identifiers.length - 1;
                // The ButtonGroup allows at most one selected button, so at most one index
                // matches.
                for (int i = 0; i < buttons.length; i++)
                    if (buttons[i].isSelected())
                        chosen = i;
                // Set before hiding and before chosen is called, so anything watching the hide
                // already sees it.
                selectButtonPressed = true;
                setVisible(false);
                chosen(identifiers[chosen]);
            }
        });
        panel.add(select);
        setContentPane(panel);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Indexes follow the order of the choices array. Subclass field initializers run after this
     * constructor, so buttons is already filled.
     */
    protected JRadioButton choice(int index) {
        return buttons[index];
    }

    /** Shows the dialog with the saved choice selected. */
    public void display(String saved) {
        selectButtonPressed = false;
        // A saved value that matches nothing leaves no button selected, so Select takes the last
        // choice.
        group.clearSelection();
        for (int i = 0; i < identifiers.length; i++)
            if (identifiers[i].equalsIgnoreCase(saved))
                buttons[i].setSelected(true);
        setVisible(true);
    }

    /** Hands on the identifier of the choice made. */
    protected abstract void chosen(String identifier);
}
