/*
 * Builds the main window and keeps its source list, content area and status bar in step with the
 * open files and their conversions. The status, content and list updates all pass their Swing work
 * through onEDT, which runs it at once on the event thread or else blocks the caller until the
 * event thread has run it. fileItems maps each listed file to its entry, whose children are the
 * conversion entries, while spreadsheets holds one SpreadsheetView per conversion, built on first
 * showConversion and announced to the listeners. currContent records what is showing, so removing
 * a file can swap its spreadsheet for the page view.
 */
package ca.weblite.spreadsheetocrx;

import com.explodingpixels.macwidgets.MacWidgetFactory;
import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * The main window (the view of the MVC pattern): a toolbar, a source list of the open files
 * with their conversions on the left, a content area on the right (welcome page, page view or a
 * spreadsheet) and a status bar. The controller calls most methods from worker threads, so they
 * hand their Swing work to the event thread and wait for it.
 */
public class ApplicationWindow extends JFrame {

    ApplicationModel model = new ApplicationModel();
    PDFView pdfView = new PDFView();
    SourceListModel leftModel = new SourceListModel();
    SourceListCategory filesCategory = new SourceListCategory("FILES");
    SourceList leftList = new SourceList(leftModel);
    /**
     * Keyed by the File as passed in; File.equals compares paths, so a relative and an absolute
     * path to the same file are different keys.
     */
    Map<File, FileListItem> fileItems = new HashMap<File, FileListItem>();
    /**
     * One view per conversion, created lazily in showConversion and dropped when its file's entry
     * is removed; it is read and written only inside onEDT tasks.
     */
    Map<ApplicationModel.ConversionModel, SpreadsheetView> spreadsheets = new HashMap<ApplicationModel.ConversionModel, SpreadsheetView>();
    /**
     * Each listener is told once for every SpreadsheetView created, on the event thread.
     */
    List<ApplicationWindowListener> listeners = new ArrayList<ApplicationWindowListener>();

    /**
     * The component shown in the content area (the controller compares it to the page view).
     */
    Component currContent;
    JPanel content = new JPanel(new BorderLayout());

    JButton openButton = new JButton(), closeButton = new JButton(), prevButton = new JButton(),
            nextButton = new JButton(), convertButton = new JButton();
    JMenu fileMenu = new JMenu("File"), editMenu = new JMenu("Edit"),
            settingsMenu = new JMenu("Settings"), helpMenu = new JMenu("Help");
    JLabel statusLabel = new JLabel(" ");
    /**
     * Stays hidden until setStatusMessage is called with busy set to true.
     */
    JProgressBar progressBar = new JProgressBar();

    public ApplicationWindow() {
        super("PDF to Spreadsheet");
        // Closing the window ends the JVM.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // The category must be in the model before addFileToLeftList can add items to it.
        leftModel.addCategory(filesCategory);

        JMenuBar bar = new JMenuBar();
        bar.add(fileMenu);
        bar.add(editMenu);
        bar.add(settingsMenu);
        bar.add(helpMenu);
        setJMenuBar(bar);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // The buttons start empty; their text, icon and behaviour come from the Actions given to
        // the setXButtonAction setters.
        for (JButton b : new JButton[]{openButton, closeButton, prevButton, nextButton, convertButton}) {
            toolBar.add(b);
        }

        JPanel status = new JPanel(new BorderLayout());
        status.add(statusLabel, BorderLayout.CENTER);
        status.add(progressBar, BorderLayout.EAST);
        progressBar.setVisible(false);

        // These preferred sizes give the starting split: a 200 pixel list beside a 750 pixel
        // content area, both 600 high.
        leftList.getComponent().setPreferredSize(new Dimension(200, 600));
        content.setPreferredSize(new Dimension(750, 600));
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(MacWidgetFactory.createSplitPaneForSourceList(leftList, content), BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
    }

    /**
     * Runs r on the event thread and waits for it.
     */
    static void onEDT(Runnable r) {
        // invokeAndWait throws when called from the event thread itself, so the task runs directly
        // here.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception ex) {
            // Wraps an interrupt, or an exception thrown by r (which arrives inside an
            // InvocationTargetException), so callers need no checked exception.
            throw new RuntimeException(ex);
        }
    }

    public ApplicationModel getModel() { return model; }
    public PDFView getPDFView() { return pdfView; }
    public SourceList getLeftList() { return leftList; }
    public JMenu getFileMenu() { return fileMenu; }
    public JMenu getEditMenu() { return editMenu; }
    public JMenu getSettingsMenu() { return settingsMenu; }
    public JMenu getHelpMenu() { return helpMenu; }

    public void setOpenButtonAction(Action a) { openButton.setAction(a); }
    public void setCloseButtonAction(Action a) { closeButton.setAction(a); }
    public void setPrevButtonAction(Action a) { prevButton.setAction(a); }
    public void setNextButtonAction(Action a) { nextButton.setAction(a); }
    public void setConvertButtonAction(Action a) { convertButton.setAction(a); }

    public void addApplicationWindowListener(ApplicationWindowListener l) {
        listeners.add(l);
    }

    /**
     * Shows a message in the status bar, with a running progress bar while busy.
     */
    public void setStatusMessage(final String msg, final boolean busy) {
        onEDT(new Runnable() {
            public void run() {
                statusLabel.setText(msg);
                progressBar.setIndeterminate(busy);
                progressBar.setVisible(busy);
            }
        });
    }

    /**
     * Replaces the component in the content area.
     */
    public void setCurrContent(final Component c) {
        // Set on the calling thread before the swap; onEDT then blocks until the swap is done, so
        // removeFileFromLeftList compares against the component about to be shown.
        currContent = c;
        onEDT(new Runnable() {
            public void run() {
                // The content panel holds a single component in its centre, so the previous one is
                // dropped first.
                content.removeAll();
                content.add(c, BorderLayout.CENTER);
                content.revalidate();
                content.repaint();
            }
        });
    }

    public void addFileToLeftList(final File f) {
        onEDT(new Runnable() {
            public void run() {
                // Adding a file that is already listed leaves its single entry unchanged.
                if (!fileItems.containsKey(f)) {
                    FileListItem item = new FileListItem(f);
                    fileItems.put(f, item);
                    leftModel.addItemToCategory(item, filesCategory);
                }
            }
        });
    }

    /**
     * Removes the file and its conversions; a spreadsheet of it that is showing gives way to
     * the page view.
     */
    public void removeFileFromLeftList(final File f) {
        onEDT(new Runnable() {
            public void run() {
                FileListItem item = fileItems.remove(f);
                if (item == null) return;
                for (SourceListItem child : item.getChildItems()) {
                    // remove returns the view that was cached or null; when that same object is
                    // showing, the page view replaces it, and the nested setCurrContent runs
                    // directly because this is already the event thread.
                    if (spreadsheets.remove(((ConversionListItem)child).getConversion()) == currContent) {
                        setCurrContent(pdfView);
                    }
                }
                // The file entry goes only after its children's spreadsheets have been handled.
                leftModel.removeItemFromCategory(item, filesCategory);
            }
        });
    }

    /**
     * Selects the file in the left list; null clears the selection.
     */
    public void setLeftListFileSelection(final File f) {
        onEDT(new Runnable() {
            public void run() {
                FileListItem item = f == null ? null : fileItems.get(f);
                // A non-null file that is not listed leaves the current selection untouched.
                if (item != null) {
                    leftList.setSelectedItem(item);
                } else if (f == null) {
                    // Clears the selection on the tree found inside the source list component.
                    findTree(leftList.getComponent()).clearSelection();
                }
            }
        });
    }

    static JTree findTree(Container c) {
        for (Component k : c.getComponents()) {
            // Depth-first search that returns the first JTree in component order, descending into
            // each nested container.
            JTree t = k instanceof JTree ? (JTree)k : k instanceof Container ? findTree((Container)k) : null;
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Lists a conversion under its file.
     */
    public void addConversionToLeftList(final File f, final ApplicationModel.ConversionModel cm) {
        onEDT(new Runnable() {
            public void run() {
                FileListItem item = fileItems.get(f);
                if (item == null) return;
                // Numbers follow the child count, so a file that already lists two conversions
                // labels the new one "Conversion 3".
                leftModel.addItemToItem(new ConversionListItem(f, cm, item.getChildItems().size()+1), item);
                // Expands the file entry so that the new conversion entry is visible.
                leftList.setExpanded(item, true);
            }
        });
    }

    /**
     * Shows the conversion's spreadsheet (made on first use) and selects it in the left list.
     */
    public void showConversion(final ApplicationModel.ConversionModel cm) {
        onEDT(new Runnable() {
            public void run() {
                SpreadsheetView sv = spreadsheets.get(cm);
                if (sv == null) {
                    sv = new SpreadsheetView(cm);
                    spreadsheets.put(cm, sv);
                    // Fired only when the view is first created, before it is shown.
                    for (ApplicationWindowListener l : listeners) {
                        l.spreadsheetCreated(sv);
                    }
                }
                // Finds the conversion's entry by identity across every file's children and
                // selects it.
                for (FileListItem item : fileItems.values()) {
                    for (SourceListItem child : item.getChildItems()) {
                        if (((ConversionListItem)child).getConversion() == cm) {
                            leftList.setSelectedItem(child);
                        }
                    }
                }
                // Runs directly, since this task is already on the event thread.
                setCurrContent(sv);
            }
        });
    }

    public interface ApplicationWindowListener {
        public void spreadsheetCreated(SpreadsheetView view);
    }

    /**
     * A left list entry for an open file.
     */
    public static class FileListItem extends SourceListItem {
        File file;

        public FileListItem(File file) {
            super(file.getName());
            this.file = file;
        }

        public File getFile() { return file; }
    }

    /**
     * A left list entry for a conversion, under the entry of its file.
     */
    public static class ConversionListItem extends SourceListItem {
        File file;
        ApplicationModel.ConversionModel conversion;

        public ConversionListItem(File file, ApplicationModel.ConversionModel conversion, int number) {
            // The label number comes from the caller; addConversionToLeftList passes the file's
            // child count plus one.
            super("Conversion "+number);
            this.file = file;
            this.conversion = conversion;
        }

        public File getFile() { return file; }
        public ApplicationModel.ConversionModel getConversion() { return conversion; }
    }
}
