/*
 * Takes one ApplicationModel through a file's life: it rejects a missing file and a second open of
 * the same file, then opens two real ones. It converts page 1, enforces the rules on closing
 * unsaved work and saving with no target, and writes edited cells to CSV. Model events are
 * recorded as "property:old>new" strings using file names, so the order of openedFiles and
 * selectedFile changes after each close can be asserted.
 */
package ca.weblite.spreadsheetocrx;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ApplicationModelTest {

    @Test
    public void openConvertEditSaveClose() throws Exception {
        File a = PDFToSpreadsheetConverterTest.textPdf(), b = PDFToSpreadsheetConverterTest.textPdf();
        ApplicationModel m = new ApplicationModel();
        final List<String> events = new ArrayList<String>();
        // name turns files and file models into their file names, so the recorded events do not
        // depend on temporary paths.
        m.addPropertyChangeListener(e -> events.add(e.getPropertyName() + ":" + name(e.getOldValue()) + ">" + name(e.getNewValue())));
        try {
            m.openFile(new File(a.getPath() + ".missing"));
            fail();
        } catch (FileNotFoundException ex) {
        }
        m.openFile(a);
        m.openFile(b);
        try {
            m.openFile(a);
            fail();
        } catch (ApplicationModel.FileAlreadyOpenedException ex) {
        }
        // The file opened last becomes selected, held in its absolute form.
        assertEquals(b.getAbsoluteFile(), m.getSelectedFile());
        m.setSelectedFile(a);
        assertEquals(a.getAbsoluteFile(), m.getSelectedFile());

        ApplicationModel.FileModel fm = m.getOpenedFile(a);
        // A range of 0 to 0 converts the first page only, and the new conversion leaves the file
        // unsaved.
        fm.getConverter().setPageRange(0, 0);
        ApplicationModel.ConversionModel cm = fm.convert();
        assertTrue(fm.isDirty());
        try {
            m.closeFile(a);
            fail();
        } catch (ApplicationModel.FileNotSavedException ex) {
        }
        try {
            cm.save(null);
            fail();
        } catch (ApplicationModel.NoFileChosenException ex) {
        }
        File csv = File.createTempFile("out", ".csv");
        cm.setFile(csv);
        final boolean[] after = {false};
        // save with a target runs the given callback, shown by after becoming true, and clears the
        // file's dirty state.
        cm.save(() -> after[0] = true);
        assertTrue(after[0]);
        assertFalse(fm.isDirty());

        final List<Object> dirty = new ArrayList<Object>();
        cm.addPropertyChangeListener(e -> dirty.add(e.getPropertyName() + "=" + e.getNewValue()));
        cm.setValueAt("Apple, \"Gala\"", 1, 0);
        cm.setValueAt("one\ntwo", 1, 2);
        // Two edits fire just one dirty=true event, because the second edit does not change the
        // flag.
        assertEquals("[dirty=true]", dirty.toString());
        assertTrue(cm.isDirty());
        cm.save(null);
        // CSV quoting: the comma field is quoted with its inner quotes doubled, the field with a
        // newline is quoted, and plain fields stay bare.
        assertEquals("Fruit,Colour,Price\n\"Apple, \"\"Gala\"\"\",Red,\"one\ntwo\"\nBanana,Yellow,0.50\nCherry,Dark red,3.75\n",
                new String(Files.readAllBytes(csv.toPath()), "UTF-8"));

        // Closing the selected file selects the other; closing that one leaves none.
        events.clear();
        m.closeFile(a);
        m.getOpenedFile(b).convert();
        // The true argument closes b even though its fresh conversion is unsaved; a second close
        // of it then throws FileNotOpenedException.
        m.closeFile(b, true);
        assertNull(m.getSelectedFile());
        assertEquals("[openedFiles:a>null, selectedFile:a>b, openedFiles:b>null, selectedFile:b>null]",
                events.toString().replace(name(a), "a").replace(name(b), "b"));
        try {
            m.closeFile(b, true);
            fail();
        } catch (ApplicationModel.FileNotOpenedException ex) {
        }
    }

    static String name(Object fm) {
        return fm == null ? "null" : fm instanceof File ? ((File) fm).getName() : ((ApplicationModel.FileModel) fm).getFile().getName();
    }
}
