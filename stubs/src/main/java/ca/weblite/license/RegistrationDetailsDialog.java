/*
 * Stand-in for the licensing client's registration details dialog (the client is not rebuilt
 * here): a grid of the rows getRegistrationDetails gives.
 */
package ca.weblite.license;

import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegistrationDetailsDialog extends JDialog {

    private final LicenseClient client;

    public RegistrationDetailsDialog(Frame owner, LicenseClient client) {
        super(owner, "Registration Details");
        this.client = client;
        JPanel p = new JPanel(new GridLayout(0, 2, 10, 4));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for (Object[] row : getRegistrationDetails()) {
            p.add(new JLabel(String.valueOf(row[0])));
            p.add(new JLabel(String.valueOf(row[1])));
        }
        setContentPane(p);
    }

    /**
     * The rows to show, each a label and a value; by default the licence data.
     */
    public Object[][] getRegistrationDetails() {
        Set<String> keys = client.getData().stringPropertyNames();
        Object[][] rows = new Object[keys.size()][];
        int i = 0;
        for (String k : keys) {
            rows[i++] = new Object[]{k, client.getData().getProperty(k)};
        }
        return rows;
    }
}
