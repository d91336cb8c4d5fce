/*
 * Stand-in for the licensing client's registration dialog (the client is not rebuilt here): a
 * code field and a Register button that hands the code to LicenseClient.register.
 */
package ca.weblite.license;

import java.awt.Frame;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class RegistrationDialog extends JDialog {

    private final LicenseClient client;

    public RegistrationDialog(Frame owner, LicenseClient client) {
        super(owner, "Register", true);
        this.client = client;
        JTextField code = new JTextField(32);
        JButton register = new JButton("Register");
        register.addActionListener(e -> {
            register.setEnabled(false);
            String key = code.getText();
            new Thread(() -> {
                try {
                    client.register(key);
                    SwingUtilities.invokeLater(() -> {
                        dispose();
                        JDialog d = getRegistrationDetailsDialog();
                        d.pack();
                        d.setVisible(true);
                    });
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> {
                        register.setEnabled(true);
                        JOptionPane.showMessageDialog(this, "Registration failed: " + ex.getMessage(),
                                "Register", JOptionPane.ERROR_MESSAGE);
                    });
                }
            }).start();
        });
        JPanel p = new JPanel();
        p.add(new JLabel("Registration code:"));
        p.add(code);
        p.add(register);
        if (getObtainCodeAction() != null) {
            p.add(new JButton(getObtainCodeAction()));
        }
        setContentPane(p);
    }

    /**
     * The dialog shown once registration succeeds.
     */
    public JDialog getRegistrationDetailsDialog() {
        return new RegistrationDetailsDialog((Frame)getOwner(), client);
    }

    /**
     * An action for obtaining a registration code, shown as a button; none by default.
     */
    public Action getObtainCodeAction() {
        return null;
    }
}
