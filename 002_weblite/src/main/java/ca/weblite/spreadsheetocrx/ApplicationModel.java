package ca.weblite.spreadsheetocrx;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The model in the MVC pattern: the open files, the selected one, and the conversions made from
 * each. Fires "openedFiles" (old/new FileModel: null to the model when opened, the model to null
 * when closed) and "selectedFile" (old/new FileModel). Its methods may be called from any thread.
 */
public class ApplicationModel {

    /**
     * Keyed by absolute file, in opening order; closeFile relies on that order. Guarded by this.
     */
    private final Map<File, FileModel> openedFiles = new LinkedHashMap<File, FileModel>();
    /**
     * Copy-on-write, so the filter can iterate while extensions are added from other threads.
     */
    private final List<String> allowedExtensions = new CopyOnWriteArrayList<String>();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private FileModel selected;

    /**
     * Opens the file and selects it.
     */
    public void openFile(File f) throws FileAlreadyOpenedException, FileNotFoundException {
        FileModel m;
        synchronized (this) {
            // The lookup uses the absolute form, so a relative and an absolute path resolving to
            // the same name count as one file.
            if (getOpenedFile(f) != null) {
                throw new FileAlreadyOpenedException(f);
            }
            // Checked after the duplicate test, so an open file that has since vanished still
            // reports as already open.
            if (!f.isFile() || !f.canRead()) {
                throw new FileNotFoundException(f.getPath());
            }
            m = new FileModel(f.getAbsoluteFile());
            openedFiles.put(m.getFile(), m);
        }
        // Events fire outside the lock, so listeners never run while holding the model's monitor.
        pcs.firePropertyChange("openedFiles", null, m);
        setSelectedFile(f);
    }

    public void closeFile(File f) throws FileNotOpenedException, FileNotSavedException {
        closeFile(f, false);
    }

    /**
     * Closes the file; unless forced, a file with unsaved conversions stays open. Closing the
     * selected file selects the last other open file, or none.
     */
    public void closeFile(File f, boolean force) throws FileNotOpenedException, FileNotSavedException {
        FileModel m;
        File next = null;
        synchronized (this) {
            m = getOpenedFile(f);
            if (m == null) {
                throw new FileNotOpenedException(f);
            }
            if (!force && m.isDirty()) {
                throw new FileNotSavedException(f);
            }
            openedFiles.remove(m.getFile());
            // Closing another file keeps the selection; refiring an unchanged selection sends no
            // event.
            next = getSelectedFile();
            if (selected == m) {
                next = null;
                // Keeps the last key, the most recently opened file still open; with none left,
                // next stays null.
                for (File o : openedFiles.keySet()) {
                    next = o;
                }
            }
        }
        pcs.firePropertyChange("openedFiles", m, null);
        setSelectedFile(next);
    }

    public synchronized FileModel getOpenedFile(File f) {
        return f == null ? null : openedFiles.get(f.getAbsoluteFile());
    }

    public synchronized File getSelectedFile() {
        return selected == null ? null : selected.getFile();
    }

    /**
     * Selects the open file f; null (or a file that is not open) selects none.
     */
    public void setSelectedFile(File f) {
        FileModel old, m;
        synchronized (this) {
            old = selected;
            m = selected = getOpenedFile(f);
        }
        pcs.firePropertyChange("selectedFile", old, m);
    }

    /**
     * @param ext A file name ending such as ".pdf" (case is ignored).
     */
    public void addAllowedExtension(String ext) {
        // Stored in lower case; accept lower-cases the name too, so ".PDF" and ".pdf" match alike.
        allowedExtensions.add(ext.toLowerCase());
    }

    /**
     * Accepts the names that end with an allowed extension.
     */
    public FilenameFilter getInputFilenameFilter() {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // A plain suffix test; with no extensions added, every name is refused.
                for (String ext : allowedExtensions) {
                    if (name.toLowerCase().endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    /**
     * One open file: its converter and the conversions made from it. Fires "conversions" (new
     * value: the ConversionModel added).
     */
    public static class FileModel {
        private final File file;
        private final PDFToSpreadsheetConverter converter;
        private final List<ConversionModel> conversions = new CopyOnWriteArrayList<ConversionModel>();
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

        FileModel(File file) {
            this.file = file;
            this.converter = new PDFToSpreadsheetConverter(file);
        }

        public File getFile() {
            return file;
        }

        public PDFToSpreadsheetConverter getConverter() {
            return converter;
        }

        public PDFToSpreadsheetConverter.PagePreferences getPagePreferences(int page) {
            return converter.getPagePreferences(page);
        }

        /**
         * True while one of its conversions is unsaved.
         */
        public boolean isDirty() {
            for (ConversionModel c : conversions) {
                if (c.isDirty()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Runs the converter over its page range (blocking) and adds the result as a conversion.
         */
        public ConversionModel convert() throws IOException {
            // Blocks until the converter finishes; on IOException nothing is added and no event
            // fires.
            ConversionModel c = new ConversionModel(converter.convert());
            conversions.add(c);
            pcs.firePropertyChange("conversions", null, c);
            return c;
        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            pcs.removePropertyChangeListener(l);
        }
    }

    /**
     * The rows of one conversion and the CSV file it is saved to. It is dirty until saved, and
     * again after an edit; "dirty" fires when that changes.
     */
    public static class ConversionModel {
        private final List<String[]> rows = new ArrayList<String[]>();
        private final int columns;
        private File file;
        /**
         * Starts dirty, so an unsaved conversion keeps its file from closing without force.
         */
        private boolean dirty = true;
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

        /**
         * Rows are copied into new arrays padded with "" to the widest row: rows of 2 and 3 cells
         * give 3 columns, the first becoming ["a","b",""]. An empty list gives no rows and no
         * columns.
         */
        ConversionModel(List<String[]> rows) {
            int n = 0;
            for (String[] r : rows) {
                n = Math.max(n, r.length);
            }
            columns = n;
            for (String[] r : rows) {
                String[] row = new String[n];
                Arrays.fill(row, "");
                System.arraycopy(r, 0, row, 0, r.length);
                this.rows.add(row);
            }
        }

        public synchronized File getFile() {
            return file;
        }

        public synchronized void setFile(File f) {
            file = f;
        }

        public synchronized boolean isDirty() {
            return dirty;
        }

        private void setDirty(boolean d) {
            boolean old;
            synchronized (this) {
                old = dirty;
                dirty = d;
            }
            pcs.firePropertyChange("dirty", old, d);
        }

        /**
         * The list and the column count are fixed after construction, so these read without the
         * lock.
         */
        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return columns;
        }

        public synchronized String getValueAt(int row, int col) {
            return rows.get(row)[col];
        }

        public void setValueAt(String v, int row, int col) {
            synchronized (this) {
                // null is stored as "", so save never meets a null cell.
                rows.get(row)[col] = v == null ? "" : v;
            }
            // Fires outside the lock, and only when the flag actually changes.
            setDirty(true);
        }

        /**
         * Writes the rows to the file as CSV (cells holding a comma, quote or line break are
         * quoted), clears dirty, then runs afterSave (may be null).
         * @throws NoFileChosenException while no file is set.
         */
        public void save(Runnable afterSave) throws IOException {
            StringBuilder sb = new StringBuilder();
            File f;
            // The text is built under the lock so an edit cannot land mid-row; the write happens
            // outside it.
            synchronized (this) {
                f = file;
                if (f == null) {
                    throw new NoFileChosenException();
                }
                for (String[] row : rows) {
                    for (int c = 0; c < columns; c++) {
                        String s = row[c];
                        if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
                            // Quotes are doubled inside the quotes: a,"b becomes "a,""b".
                            s = "\"" + s.replace("\"", "\"\"") + "\"";
                        }
                        sb.append(c > 0 ? "," : "").append(s);
                    }
                    // Every row, the last included, ends with a single "\n".
                    sb.append("\n");
                }
            }
            // Replaces the file's content; if this throws, dirty stays set and afterSave does not
            // run.
            Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            setDirty(false);
            if (afterSave != null) {
                afterSave.run();
            }
        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            pcs.removePropertyChangeListener(l);
        }
    }

    public static class FileAlreadyOpenedException extends Exception {
        public FileAlreadyOpenedException(File f) {
            super("The file " + f + " is already open.");
        }
    }

    public static class FileNotOpenedException extends Exception {
        public FileNotOpenedException(File f) {
            super("The file " + f + " is not open.");
        }
    }

    public static class FileNotSavedException extends Exception {
        public FileNotSavedException(File f) {
            super("The file " + f + " has unsaved conversions.");
        }
    }

    /**
     * Thrown by ConversionModel.save while no file has been chosen for it.
     */
    public static class NoFileChosenException extends IOException {
        public NoFileChosenException() {
            super("No file has been chosen to save to.");
        }
    }
}
