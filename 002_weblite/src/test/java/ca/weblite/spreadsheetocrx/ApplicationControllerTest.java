/*
 * Drives the real controller and window through the program's jobs: opening PDFs, paging, column
 * guides, scan boxes, conversion, editing, copying, saving and closing. Each test builds an
 * ApplicationController, usually through open, which generates a PDF of labelled cells. It then
 * acts through actions, menu items, synthetic mouse events and buttons found by their text in
 * showing windows. Results are checked by polling, because most effects arrive later on the event
 * dispatch thread or on worker threads. Stored preferences are reset before every test and all
 * windows are disposed after it, so prompts only appear where a test asks for them.
 */
package ca.weblite.spreadsheetocrx;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import javax.swing.*;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.*;

/**
 * The program's jobs through the real controller and window (run under Xvfb). Dialogs are
 * answered by clicking their buttons; files are opened the way OpenAction does after its dialog.
 */
public class ApplicationControllerTest {
    /**
     * This preferences node is shared with the controller, so values written here decide whether
     * the first-run question and the quick tips appear.
     */
    Preferences prefs = Preferences.userNodeForPackage(ApplicationController.class);
    ApplicationController c;
    File pdf;

    @Before
    public void setUp() throws Exception {
        // Both prompts are switched off by default; the tests that need the first-run question or
        // a tip set the flag back before starting the controller.
        prefs.clear();
        prefs.putBoolean("firstRun", false);
        prefs.putBoolean("disable_quick_tips", true);
    }

    @After
    public void tearDown() throws Exception {
        // Every window is disposed, including dialogs a failed test left open, so they cannot be
        // matched by a later find.
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    @Test
    public void startsOnWelcomePageWithMenusAndAsksOnce() throws Exception {
        prefs.putBoolean("firstRun", true);
        // The constructor runs on its own thread because, with firstRun set, it waits on a modal
        // question. The test thread has to stay free to find that question and click "No".
        Thread t = new Thread(() -> c = new ApplicationController(false));
        t.start();
        find(k -> k instanceof JOptionPane && ((JOptionPane)k).getMessage().toString().contains("share this information"));
        click("No");
        // The join has a 20 second limit; if the constructor never returns, c stays null and the
        // assertions below fail.
        t.join(20000);
        assertFalse(prefs.getBoolean("firstRun", true));
        assertTrue(c.view.currContent instanceof WelcomePage);
        JMenuBar mb = c.view.getJMenuBar();
        assertEquals("File Edit Settings Help", mb.getMenu(0).getText()+" "+mb.getMenu(1).getText()+" "+mb.getMenu(2).getText()+" "+mb.getMenu(3).getText());
        // With no file open, the convert button is expected to be shown but disabled.
        find(k -> k instanceof JButton && "Convert to Spreadsheet".equals(((JButton)k).getText()) && !k.isEnabled());
    }

    @Test
    public void opensPdfOnItsFirstPageWithTip() throws Exception {
        // Quick tips are turned back on so that a tip appears once the PDF is shown. Its "Don't
        // show this again" button is expected to store disable_quick_tips as true.
        prefs.putBoolean("disable_quick_tips", false);
        open(3);
        assertEquals(pdf, ((ApplicationWindow.FileListItem)c.view.getLeftList().getSelectedItem()).getFile());
        assertSame(c.view.getPDFView(), c.view.currContent);
        // A viewer wider than 300 pixels means the first page has been rendered, and this is
        // waited for before the tip is answered.
        waitFor(() -> c.view.getPDFView().getViewer().getWidth() > 300 && c.convertAction.isEnabled());
        click("Don't show this again");
        waitFor(() -> prefs.getBoolean("disable_quick_tips", false));

        // openFile is private, so it is reached through reflection. A path that does not exist is
        // expected to produce an error dialog rather than an exception.
        java.lang.reflect.Method openFile = ApplicationController.class.getDeclaredMethod("openFile", File.class);
        openFile.setAccessible(true);
        openFile.invoke(c, new File(pdf.getParentFile(), "missing.pdf"));
        find(k -> k instanceof JOptionPane && ((JOptionPane)k).getMessage().toString().contains("does not exist"));
        click("OK");
        // After the selection is cleared, opening the already open PDF again must select it
        // without adding a second entry to the file list.
        c.model.setSelectedFile(null);
        openFile.invoke(c, pdf);
        waitFor(() -> pdf.equals(c.model.getSelectedFile()));
        assertEquals(1, c.view.getLeftList().getModel().getCategories().get(0).getItemCount());
    }

    @Test
    public void helpMenuOpensItsPages() throws Exception {
        // BROWSER must be set, or new File(null) throws NullPointerException. A shell script is
        // written at that path; it appends each URL it receives to a ".seen" file, so Help menu
        // clicks can be observed.
        File browser = new File(System.getenv("BROWSER")), seen = new File(browser+".seen");
        Files.createDirectories(browser.toPath().getParent());
        Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" >> "+seen+"\n").getBytes());
        browser.setExecutable(true);
        // Deleting the record from earlier runs lets the length check count only this run's
        // output.
        seen.delete();
        c = new ApplicationController(false);
        for (Component m : c.view.getHelpMenu().getMenuComponents()) edt(((JMenuItem)m)::doClick);
        // Each echo adds a newline, so the expected length is both URLs plus 2. For example, URLs
        // of 30 and 40 characters give 72 bytes. Comparing the lines as sets allows the two
        // launches to finish in either order.
        waitFor(() -> seen.length() == (ApplicationController.SUPPORT_URL+ApplicationController.IMPROVE_CELL_DETECTION_URL).length()+2);
        assertEquals(new java.util.HashSet<>(Arrays.asList(ApplicationController.SUPPORT_URL, ApplicationController.IMPROVE_CELL_DETECTION_URL)),
                new java.util.HashSet<>(Files.readAllLines(seen.toPath())));
    }

    @Test
    public void conversionDialogPreviewShows() throws Exception {
        // The dialog's main method is expected to show a preview on its own, so the test only
        // waits for a showing ConversionDialog.
        ConversionDialog.main(new String[0]);
        find(k -> k instanceof ConversionDialog && k.isShowing());
    }

    @Test
    public void nextAndPrevPage() throws Exception {
        open(2);
        // On page 1 of 2, previous must be disabled and next enabled; after next, the title and
        // the disabled next action confirm page 2.
        waitFor(() -> !c.prevPageAction.isEnabled() && c.nextPageAction.isEnabled());
        c.nextPageAction.actionPerformed(null);
        waitFor(() -> c.view.getTitle().endsWith("(Page 2 of 2)") && !c.nextPageAction.isEnabled());
        c.prevPageAction.actionPerformed(null);
        waitFor(() -> c.view.getTitle().endsWith("(Page 1 of 2)"));
    }

    @Test
    public void rulerClickTogglesStaticColumnGuideOrOffersThem() throws Exception {
        open(1);
        PDFToSpreadsheetConverter conv = c.activeConverter;
        PDFView.Ruler ruler = c.view.getPDFView().getRuler();
        // x is the view pixel at 560 points, and xpos is the same place in converter pixels,
        // scaled by the ratio of the two resolutions. For example, x of 700 with view and
        // converter resolutions of 100 and 200 gives xpos 1400.
        int x = (int)(560*PDFView.DPI/72), xpos = (int)Math.round(x*(double)conv.getResolution()/c.view.getPDFView().getResolution());
        edt(() -> c.globalColumnGuides.setSelected(true));
        waitFor(() -> conv.useGlobalColumnGuides());
        // Two clicks at the same spot must toggle the guide: the first adds one within 3 pixels of
        // xpos, and the second removes it.
        for (int i = 0; i < 2; i++) {
            final boolean added = i == 0;
            edt(() -> ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_CLICKED, 0, 0, x, 10, 1, false)));
            waitFor(() -> (conv.getUserOrGlobalColumnGuideNear(xpos, 3) != -1) == added);
        }
        edt(() -> c.globalColumnGuides.setSelected(false));
        waitFor(() -> !conv.useGlobalColumnGuides());
        // With global guides off, a ruler click is expected to offer them through a dialog.
        // Accepting must both add the guide and tick the menu item.
        edt(() -> ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_CLICKED, 0, 0, x, 10, 1, false)));
        click("Enable Static Column Guides");
        waitFor(() -> conv.getUserOrGlobalColumnGuideNear(xpos, 3) != -1 && c.globalColumnGuides.isSelected());
    }

    @Test
    public void dragSetsScanBoxAndMenuStraightensPage() throws Exception {
        open(1);
        PDFToSpreadsheetConverter conv = c.model.getOpenedFile(pdf).getConverter();
        // A one-element array lets the listener lambda store the latest "scanBox" value.
        Rectangle[] box = {null};
        conv.addPropertyChangeListener(e -> { if ("scanBox".equals(e.getPropertyName())) box[0] = (Rectangle)e.getNewValue(); });
        Component v = c.view.getPDFView().getViewer();
        edt(() -> {
            // The drag presses at (40, 40) and releases at (140, 90), marking a box 100 by 50 view
            // pixels.
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED}) {
                v.dispatchEvent(new MouseEvent(v, id, 0, 0, id == MouseEvent.MOUSE_PRESSED ? 40 : 140, id == MouseEvent.MOUSE_PRESSED ? 40 : 90, 1, false));
            }
        });
        // s converts view pixels to converter pixels. The expected box is each of 40, 40, 100 and
        // 50 times s, rounded.
        double s = conv.getResolution()/(double)c.view.getPDFView().getResolution();
        waitFor(() -> new Rectangle((int)Math.round(40*s), (int)Math.round(40*s), (int)Math.round(100*s), (int)Math.round(50*s)).equals(box[0]));
        edt(c.straightenImageMenuItem::doClick);
        waitFor(() -> conv.getStraightenImage());
    }

    @Test
    public void convertEditCopySaveAndClose() throws Exception {
        open(1);
        // invokeLater is used because the action opens a modal dialog; invokeAndWait would block
        // the test thread until the dialog closed.
        SwingUtilities.invokeLater(() -> c.convertAction.actionPerformed(null));
        ConversionDialog dlg = (ConversionDialog)find(k -> k instanceof ConversionDialog);
        click("From:");
        JTextField end = dlg.getEndPageField();
        edt(() -> {
            end.setText("9");
            // The field's focus listeners are called directly, running their leave-field handling
            // without a real focus change. On this one-page file, an end page of 9 must come back
            // as 1.
            for (java.awt.event.FocusListener l : end.getFocusListeners()) l.focusLost(new java.awt.event.FocusEvent(end, java.awt.event.FocusEvent.FOCUS_LOST));
        });
        waitFor(() -> "1".equals(end.getText()));
        click("Start");
        waitFor(() -> c.view.currContent instanceof SpreadsheetView);
        SpreadsheetView sv = (SpreadsheetView)c.view.currContent;
        ApplicationWindow.ConversionListItem item = (ApplicationWindow.ConversionListItem)c.view.getLeftList().getSelectedItem();
        assertSame(sv.conversion, item.getConversion());
        assertEquals(pdf, item.getFile());
        // Each non-empty cell is followed by "|" and each row by a newline. The leading "\n" lets
        // even the first row match a pattern that begins with one, so row 1 must appear as
        // "R1C0|R1C1|R1C2|".
        String rows = "\n";
        for (int r = 0; r < sv.table.getRowCount(); r++, rows += "\n") {
            for (int k = 0; k < sv.table.getColumnCount(); k++) {
                Object v = sv.table.getValueAt(r, k);
                rows += v == null || "".equals(v) ? "" : v+"|";
            }
        }
        assertTrue(rows, rows.contains("\nR1C0|R1C1|R1C2|\n"));

        // Saving to a fresh directory must write the CSV and then disable save, since nothing is
        // left unsaved.
        File csv = new File(Files.createTempDirectory("csv").toFile(), "out.csv");
        sv.conversion.setFile(csv);
        c.saveAction.actionPerformed(null);
        waitFor(() -> csv.exists() && !c.saveAction.isEnabled());
        assertTrue(Files.readAllLines(csv.toPath()).stream().anyMatch(l -> l.matches(".*R1C0.*,.*R1C1.*,.*R1C2.*")));

        // A cell edit must mark the conversion dirty and enable save again.
        edt(() -> sv.table.setValueAt("Edited", 0, 0));
        assertTrue(sv.conversion.isDirty());
        waitFor(() -> c.saveAction.isEnabled());
        // Copy acts on the focused table, so the table must be the permanent focus owner before
        // the action fires with the Edit menu as its source.
        edt(() -> { sv.table.changeSelection(0, 0, false, false); c.view.toFront(); sv.table.requestFocus(); });
        waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == sv.table);
        edt(() -> c.copyAction.actionPerformed(new ActionEvent(c.view.getEditMenu(), ActionEvent.ACTION_PERFORMED, "copy")));
        assertEquals("Edited", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // Closing with unsaved changes asks first. Cancel keeps the file selected, while No
        // discards and closes it, leaving no selection, convert disabled and an empty file list.
        SwingUtilities.invokeLater(() -> c.closeAction.actionPerformed(null));
        find(k -> k instanceof JOptionPane && ((JOptionPane)k).getMessage().toString().contains("unsaved changes"));
        click("Cancel");
        assertEquals(pdf, c.model.getSelectedFile());
        SwingUtilities.invokeLater(() -> c.closeAction.actionPerformed(null));
        click("No");
        waitFor(() -> c.model.getSelectedFile() == null && !c.convertAction.isEnabled()
                && c.view.getLeftList().getModel().getCategories().get(0).getItemCount() == 0);
    }

    @Test
    public void cancelStopsRunningConversion() throws Exception {
        open(3);
        PDFToSpreadsheetConverter conv = c.model.getOpenedFile(pdf).getConverter();
        SwingUtilities.invokeLater(() -> c.convertAction.actionPerformed(null));
        ConversionDialog dlg = (ConversionDialog)find(k -> k instanceof ConversionDialog);
        // The listener holds the conversion thread at its first progress event until Cancel has
        // been clicked. This guarantees the cancel lands while a conversion is under way.
        java.util.concurrent.CountDownLatch atPage = new java.util.concurrent.CountDownLatch(1), cancelled = new java.util.concurrent.CountDownLatch(1);
        conv.addPropertyChangeListener(e -> {
            if ("progress".equals(e.getPropertyName()) && atPage.getCount() > 0) {
                atPage.countDown();
                try { cancelled.await(); } catch (InterruptedException ex) {}
            }
        });
        click("Start");
        atPage.await();
        click("Cancel");
        cancelled.countDown();
        waitFor(() -> !dlg.isShowing() && !conv.isConverting());
        // A cancelled run must stop short of 100 percent and leave the file clean, with no
        // conversion added.
        assertTrue(conv.getProgress() < 100);
        assertFalse(c.model.getOpenedFile(pdf).isDirty());
    }

    @Test
    public void delegateCanStopCopy() throws Exception {
        // This view is built from a one-cell model with no controller, so only the delegate
        // decides whether copy goes ahead.
        SpreadsheetView sv = new SpreadsheetView(new ApplicationModel.ConversionModel(Arrays.asList(new String[][]{{"a"}})));
        boolean[] refuse = {true}, after = {false};
        sv.setDelegate(new SpreadsheetView.Delegate() {
            public void beforeCopy() throws SpreadsheetView.ActionNotPermittedException {
                if (refuse[0]) throw new SpreadsheetView.ActionNotPermittedException();
            }
            public void afterCopy() { after[0] = true; }
            public void beforeCut() {}
            public void afterCut() {}
            public void beforePaste() {}
            public void afterPaste() {}
        });
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        // "old" is put on the clipboard first, so an unchanged clipboard proves the refused copy
        // wrote nothing and afterCopy was skipped.
        cb.setContents(new StringSelection("old"), null);
        sv.table.changeSelection(0, 0, false, false);
        ActionEvent ae = new ActionEvent(new JButton(), ActionEvent.ACTION_PERFORMED, "copy");
        edt(() -> sv.table.getActionMap().get("copy").actionPerformed(ae));
        assertEquals("old", cb.getData(DataFlavor.stringFlavor));
        assertFalse(after[0]);
        refuse[0] = false;
        edt(() -> sv.table.getActionMap().get("copy").actionPerformed(ae));
        assertEquals("a", cb.getData(DataFlavor.stringFlavor));
        assertTrue(after[0]);
    }

    /** Starts the program and opens a drawn PDF of that many pages, each a 4x3 table. */
    void open(int pages) throws Exception {
        // Each page draws R<row>C<col> at x 72, 222 and 372 points and y 700, 670, 640 and 610,
        // giving four rows of three cells.
        pdf = File.createTempFile("table", ".pdf");
        PDDocument doc = new PDDocument();
        for (int p = 0; p < pages; p++) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.setFont(PDType1Font.HELVETICA, 14);
            for (int r = 0; r < 4; r++) {
                for (int k = 0; k < 3; k++) {
                    cs.beginText();
                    cs.moveTextPositionByAmount(72+150*k, 700-30*r);
                    cs.drawString("R"+r+"C"+k);
                    cs.endText();
                }
            }
            cs.close();
        }
        doc.save(pdf.getPath());
        doc.close();
        // The file goes through the model directly instead of a file dialog. The title "<name>
        // (Page 1 of n)" then shows the PDF view has loaded it.
        c = new ApplicationController(false);
        c.model.openFile(pdf);
        c.view.setCurrContent(c.view.getPDFView());
        waitFor(() -> c.view.getTitle().equals(pdf.getName()+" (Page 1 of "+pages+")"));
    }

    static void edt(Runnable r) throws Exception {
        // Runs r on the event dispatch thread and waits for it. invokeAndWait throws an Error if
        // called from that thread itself, and it wraps failures in InvocationTargetException.
        SwingUtilities.invokeAndWait(r);
    }

    static void waitFor(BooleanSupplier s) throws Exception {
        // Polls every 100 milliseconds and fails with "timed out" once 30 seconds have passed.
        for (long end = System.currentTimeMillis()+30000; !holds(s); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static boolean holds(BooleanSupplier s) {
        try {
            // A RuntimeException, such as a cast of a component that has not been replaced yet,
            // counts as "not yet" instead of failing the test.
            return s.getAsBoolean();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** Waits for a showing component that p accepts. */
    static Component find(Predicate<Component> p) throws Exception {
        // The array carries the match out of the polling lambda. Each showing window is searched
        // depth first, and the first match found is returned.
        Component[] found = new Component[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                found[0] = w.isShowing() ? find(w, p) : null;
                if (found[0] != null) return true;
            }
            return false;
        });
        return found[0];
    }

    static Component find(Component k, Predicate<Component> p) {
        // A component matches only while showing. Components that are not containers have no
        // children, so the search stops there.
        if (k.isShowing() && p.test(k)) return k;
        for (Component x : k instanceof Container ? ((Container)k).getComponents() : new Component[0]) {
            Component f = find(x, p);
            if (f != null) return f;
        }
        return null;
    }

    static void click(String text) throws Exception {
        // When several buttons share the label, the first one found in window order is clicked, on
        // the event dispatch thread.
        AbstractButton b = (AbstractButton)find(k -> k instanceof AbstractButton && text.equals(((AbstractButton)k).getText()));
        edt(b::doClick);
    }
}
