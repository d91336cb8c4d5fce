package ca.weblite.spreadsheetocrx;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Shows one conversion as an editable table. Its copy, cut and paste actions ask the delegate
 * first, and work whatever component fired them (such as the Edit menu).
 */
public class SpreadsheetView extends JPanel {

    ApplicationModel.ConversionModel conversion;
    JTable table;
    Delegate delegate;

    public SpreadsheetView(final ApplicationModel.ConversionModel conversion) {
        super(new BorderLayout());
        this.conversion = conversion;
        table = new JTable(new AbstractTableModel() {
            public int getRowCount() { return conversion.getRowCount(); }
            public int getColumnCount() { return conversion.getColumnCount(); }
            public Object getValueAt(int row, int col) { return conversion.getValueAt(row, col); }
            // Every cell can be edited.
            public boolean isCellEditable(int row, int col) { return true; }
            public void setValueAt(Object v, int row, int col) {
                // Setting a cell marks the conversion unsaved.
                conversion.setValueAt(v == null ? "" : v.toString(), row, col);
                // Repaints the edited cell.
                fireTableCellUpdated(row, col);
            }
        });
        // Columns keep their width and the table scrolls horizontally.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setCellSelectionEnabled(true);
        ActionMap am = table.getActionMap();
        for (String name : new String[]{"copy", "cut", "paste"}) {
            // The table's own actions are kept and wrapped.
            am.put(name, new DelegatingAction(name, am.get(name)));
        }
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public void setDelegate(Delegate delegate) { this.delegate = delegate; }

    /**
     * Runs the table's own transfer action, as fired by the table, between the delegate's
     * before and after calls; an ActionNotPermittedException from before stops it.
     */
    class DelegatingAction extends AbstractAction {
        Action action;

        DelegatingAction(String name, Action action) {
            super(name);
            this.action = action;
        }

        public void actionPerformed(ActionEvent ae) {
            String name = (String)getValue(NAME);
            try {
                if (delegate != null) {
                    // Any name other than copy or cut is treated as paste.
                    if ("copy".equals(name)) delegate.beforeCopy();
                    else if ("cut".equals(name)) delegate.beforeCut();
                    else delegate.beforePaste();
                }
            } catch (ActionNotPermittedException ex) {
                // A refusal skips both the table's action and the after call.
                return;
            }
            // The table is the event source, so the transfer acts on this table whatever component
            // fired it.
            action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, name));
            if (delegate != null) {
                if ("copy".equals(name)) delegate.afterCopy();
                else if ("cut".equals(name)) delegate.afterCut();
                else delegate.afterPaste();
            }
        }
    }

    public interface Delegate {
        public void beforeCopy() throws ActionNotPermittedException;
        public void afterCopy();
        public void beforeCut() throws ActionNotPermittedException;
        public void afterCut();
        public void beforePaste() throws ActionNotPermittedException;
        public void afterPaste();
    }

    /**
     * Thrown by a delegate to stop a copy, cut or paste.
     */
    public static class ActionNotPermittedException extends Exception {
    }
}
