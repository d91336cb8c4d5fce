package ca.weblite.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Dialog helper.
 */
public class DialogTool {

    /**
     * Shows a modal dialog with one button per option.
     * @param parent The dialog's parent component.
     * @param title The dialog title.
     * @param message The message to show.
     * @param options The button labels.
     * @param defaultIndex The index of the default button.
     * @return The index of the chosen option, or -1 if the dialog was closed.
     */
    public static int showDialog(Component parent, String title, String message, String[] options, int defaultIndex) {
        // options[defaultIndex] is read before the dialog opens, so an empty array or an index
        // outside options throws ArrayIndexOutOfBoundsException instead of showing anything.
        return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[defaultIndex]);
    }
}
