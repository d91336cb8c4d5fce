package ca.weblite.spreadsheetocrx;

import ca.weblite.ocr.HOCRDocument;
import ca.weblite.ocr.TesseractWrapper;
import ca.weblite.pdf.PDFTool;
import ca.weblite.pdf.ScoobyView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;
import org.xml.sax.SAXException;

/**
 * Turns the pages of a PDF into spreadsheet rows. The words of a page and their boxes come from
 * the PDF's text, or with OCR from Tesseract's hOCR of the rendered page. Lines of words make the
 * rows; column guides split each line into cells. The guides are found in the vertical gaps that
 * run through all lines (inside the scan box when one is set), plus the guides the user adds; with
 * global (static) guides on, every page uses the same guides. Guides and the scan box are in
 * pixels at getResolution() dpi, in the straightened page when straightening is on.
 *
 * Fires "useOCR", "removeGridLines", "straightenImage", "scanBox", "pageRange",
 * "userColumnGuides", "globalColumnGuides", "useGlobalColumnGuides" (Boolean), "converting" and,
 * on the converting thread before each page and at the end, "progress"; a
 * ConversionCancelledException thrown by a "progress" listener ends the conversion.
 */
public class PDFToSpreadsheetConverter {

    private static final int RESOLUTION = 200;

    private final File pdf;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final Map<Integer, PagePreferences> pages = new HashMap<Integer, PagePreferences>();
    private final TreeSet<Integer> userGuides = new TreeSet<Integer>();
    private final TreeSet<Integer> globalGuides = new TreeSet<Integer>();
    private volatile boolean useOCR, removeGridLines, straightenImage, useGlobalGuides, converting;
    private volatile Rectangle scanBox;
    private volatile int progress, currentPage, lastShownPage = -1;
    private volatile String statusMessage = "";
    private int numberOfPages = -1;
    private int[] range;

    public PDFToSpreadsheetConverter(File pdf) {
        this.pdf = pdf;
    }

    /**
     * The dpi at which pages are read; guides and the scan box are in these pixels.
     */
    public int getResolution() {
        return RESOLUTION;
    }

    public synchronized int getNumberOfPages() {
        if (numberOfPages < 0) {
            try {
                numberOfPages = PDFTool.getNumberOfPages(pdf.getPath());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return numberOfPages;
    }

    /**
     * A copy of the pages to convert, 0-based inclusive; all pages until set.
     */
    public synchronized int[] getRange() {
        // An unset range means the whole document; a copy is returned so callers can't change the
        // stored range.
        return range == null ? new int[]{0, getNumberOfPages() - 1} : range.clone();
    }

    public void setPageRange(int start, int end) {
        synchronized (this) {
            range = new int[]{start, end};
        }
        // Old value is null so the event always fires, even when the range is unchanged.
        fire("pageRange", null, getRange());
    }

    public boolean getUseOCR() {
        return useOCR;
    }

    public void setUseOCR(boolean b) {
        boolean old = useOCR;
        useOCR = b;
        fire("useOCR", old, b);
    }

    public boolean getRemoveGridLines() {
        return removeGridLines;
    }

    /**
     * With OCR, long horizontal and vertical ruled lines are whitened before the page is read.
     */
    public void setRemoveGridLines(boolean b) {
        boolean old = removeGridLines;
        removeGridLines = b;
        fire("removeGridLines", old, b);
    }

    public boolean getStraightenImage() {
        return straightenImage;
    }

    /**
     * With it on, each page's skew is measured and undone before its words are placed.
     */
    public void setStraightenImage(boolean b) {
        boolean old = straightenImage;
        straightenImage = b;
        fire("straightenImage", old, b);
    }

    /**
     * The region whose words the column guides are detected from; null for the whole page.
     */
    public void setScanBox(Rectangle r) {
        Rectangle old = scanBox;
        // Stored as a copy, so later changes to the caller's rectangle don't move the scan box.
        scanBox = r == null ? null : new Rectangle(r);
        fire("scanBox", old, r);
    }

    /**
     * Adds a guide by hand; needs global column guides.
     */
    public void addUserColumnGuide(int x) throws RequiresGlobalColumnsException {
        synchronized (this) {
            if (!useGlobalGuides) {
                throw new RequiresGlobalColumnsException();
            }
            userGuides.add(x);
        }
        fire("userColumnGuides", null, x);
    }

    /**
     * Removes the guide x (added by hand or global); needs global column guides.
     */
    public void removeUserAndGlobalColumnGuide(int x) throws RequiresGlobalColumnsException {
        boolean user, global;
        synchronized (this) {
            if (!useGlobalGuides) {
                throw new RequiresGlobalColumnsException();
            }
            user = userGuides.remove(x);
            global = globalGuides.remove(x);
        }
        if (user) {
            fire("userColumnGuides", x, null);
        }
        if (global) {
            fire("globalColumnGuides", x, null);
        }
    }

    /**
     * The user or (while in use) global guide nearest x within tolerance, or -1.
     */
    public int getUserOrGlobalColumnGuideNear(int x, int tolerance) {
        int best = -1;
        for (int g : manualGuides()) {
            // Strict < on an ascending set, so of two guides equally far from x the smaller wins.
            if (Math.abs(g - x) <= tolerance && (best == -1 || Math.abs(g - x) < Math.abs(best - x))) {
                best = g;
            }
        }
        return best;
    }

    public boolean useGlobalColumnGuides() {
        return useGlobalGuides;
    }

    /**
     * Switched on, every page uses the same guides, seeded from those detected on the page last
     * shown (or the first page of the range).
     */
    public void setUseGlobalColumnGuides(boolean b) {
        // No event when the setting is unchanged.
        if (b == useGlobalGuides) {
            return;
        }
        if (b) {
            List<Integer> seed;
            try {
                // May render and read the page, so this can block for as long as OCR takes.
                seed = getPagePreferences(lastShownPage >= 0 ? lastShownPage : getRange()[0]).detectedGuides();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            synchronized (this) {
                globalGuides.clear();
                globalGuides.addAll(seed);
            }
            fire("globalColumnGuides", null, seed);
        }
        // The flag turns on only after globalGuides is filled, so manualGuides() never sees it on
        // with stale guides.
        useGlobalGuides = b;
        fire("useGlobalColumnGuides", !b, b);
    }

    private synchronized TreeSet<Integer> manualGuides() {
        TreeSet<Integer> out = new TreeSet<Integer>(userGuides);
        if (useGlobalGuides) {
            out.addAll(globalGuides);
        }
        return out;
    }

    public synchronized PagePreferences getPagePreferences(int page) {
        PagePreferences p = pages.get(page);
        if (p == null) {
            p = new PagePreferences(page);
            pages.put(page, p);
        }
        return p;
    }

    public boolean isConverting() {
        return converting;
    }

    /**
     * 0 to 100.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * The page being converted, 0-based.
     */
    public int getCurrentPageNumber() {
        return currentPage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Converts the pages in the range (blocking) into rows of cells, page after page.
     * @throws ConversionCancelledException when a "progress" listener throws it.
     */
    public List<String[]> convert() throws IOException {
        converting = true;
        fire("converting", false, true);
        try {
            int[] r = getRange();
            List<String[]> rows = new ArrayList<String[]>();
            for (int p = r[0]; p <= r[1]; p++) {
                currentPage = p;
                statusMessage = "Converting page " + (p + 1) + " of " + getNumberOfPages();
                // Share of pages finished before this one. For example, with range 0..3, page 2
                // gives 100*2/4 = 50; 100 is only reached after the loop.
                progress = 100 * (p - r[0]) / (r[1] - r[0] + 1);
                // Fired on the converter alone, not on the pages. Old is null so every value goes
                // out; a ConversionCancelledException thrown here leaves convert() through the
                // finally.
                pcs.firePropertyChange("progress", null, progress);
                rows.addAll(getPagePreferences(p).rows());
            }
            progress = 100;
            pcs.firePropertyChange("progress", null, progress);
            return rows;
        } finally {
            // Reset on every exit, including cancellation and IOException, so isConverting() never
            // stays true.
            converting = false;
            statusMessage = "";
            fire("converting", true, false);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    /**
     * Fires on the converter and on each page's preferences.
     */
    private void fire(String name, Object old, Object value) {
        pcs.firePropertyChange(name, old, value);
        PagePreferences[] ps;
        synchronized (this) {
            // The pages are copied under the lock and fired outside it, so listeners run without
            // the converter's lock held.
            ps = pages.values().toArray(new PagePreferences[0]);
        }
        for (PagePreferences p : ps) {
            p.pcs.firePropertyChange(name, old, value);
        }
    }

    /**
     * Renders the page at RESOLUTION dpi through ScoobyView, as 8-bit gray.
     */
    private BufferedImage render(int page) throws IOException {
        File tif = File.createTempFile("page", ".tif");
        try {
            new ScoobyView().exportPageToTiff(pdf, tif, page, RESOLUTION);
            BufferedImage img = ImageIO.read(tif);
            if (img == null) {
                throw new IOException("Page " + (page + 1) + " of " + pdf + " could not be rendered");
            }
            // The image is filled white first, so transparent areas become white in the 8-bit gray
            // image that pixels() and the pixel passes rely on.
            BufferedImage gray = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = gray.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.drawImage(img, 0, 0, null);
            g.dispose();
            return gray;
        } finally {
            // The temporary TIFF is removed whether or not reading succeeded.
            tif.delete();
        }
    }

    private static byte[] pixels(BufferedImage gray) {
        // Needs a TYPE_BYTE_GRAY image: one byte per pixel at index y*w+x. Writes change the image
        // itself.
        return ((DataBufferByte) gray.getRaster().getDataBuffer()).getData();
    }

    /**
     * The rotation (radians, within 5 degrees) that makes the dark pixels' rows sharpest: the
     * projection profile of every second pixel, tried in 0.1 degree steps.
     */
    static double measureSkew(BufferedImage gray) {
        byte[] px = pixels(gray);
        int w = gray.getWidth(), h = gray.getHeight(), n = 0;
        // Sized for every second pixel on both axes; w=5, h=3 gives 3*2 = 6 slots.
        int[] xs = new int[((w + 1) / 2) * ((h + 1) / 2)], ys = new int[xs.length];
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                if ((px[y * w + x] & 0xff) < 128) {
                    xs[n] = x;
                    ys[n++] = y;
                }
            }
        }
        double best = 0;
        long bestScore = -1;
        // -50..50 tenths of a degree, i.e. ±5°.
        for (int i = -50; i <= 50; i++) {
            double a = Math.toRadians(i / 10.0), sin = Math.sin(a), cos = Math.cos(a);
            int[] hist = new int[h + w];
            for (int k = 0; k < n; k++) {
                // The /2 matches the 2-pixel sampling, and the w/2 offset keeps projections at
                // negative angles above zero; at up to 5° the index stays below h+w.
                hist[(int) Math.round((xs[k] * sin + ys[k] * cos) / 2) + w / 2]++;
            }
            long score = 0;
            for (int c : hist) {
                // Summing squares rewards rows that are concentrated: 10 pixels in one bin score
                // 100, split 5/5 they score 50.
                score += (long) c * c;
            }
            // Ties go to the smaller rotation, so a page without dark pixels (every score 0) gives
            // 0.
            if (score > bestScore || (score == bestScore && Math.abs(a) < Math.abs(best))) {
                bestScore = score;
                best = a;
            }
        }
        return best;
    }

    /**
     * Whitens the dark runs of at least min pixels along rows and columns (ruled lines), with
     * the two pixels either side of them.
     */
    static void removeLines(BufferedImage gray, int min) {
        byte[] px = pixels(gray);
        int w = gray.getWidth(), h = gray.getHeight();
        // Marks are gathered first and whitened at the end, so the row pass can't cut the runs the
        // column pass measures.
        boolean[] line = new boolean[px.length];
        for (int pass = 0; pass < 2; pass++) {
            int outer = pass == 0 ? h : w, inner = pass == 0 ? w : h;
            for (int o = 0; o < outer; o++) {
                int run = 0;
                // Runs to inner inclusive so a run touching the edge is still flushed.
                for (int i = 0; i <= inner; i++) {
                    int idx = pass == 0 ? o * w + i : i * w + o;
                    if (i < inner && (px[idx] & 0xff) < 160) {
                        run++;
                    } else {
                        // Runs shorter than min are left untouched.
                        for (int j = i - run; run >= min && j < i; j++) {
                            // Also marks two pixels either side across the run, so thick or
                            // blurred rules go too.
                            for (int a = Math.max(0, o - 2); a <= Math.min(outer - 1, o + 2); a++) {
                                line[pass == 0 ? a * w + j : j * w + a] = true;
                            }
                        }
                        run = 0;
                    }
                }
            }
        }
        for (int i = 0; i < px.length; i++) {
            if (line[i]) {
                px[i] = (byte) 255;
            }
        }
    }

    /**
     * Collects each word of a page (split at white space) and its box, in RESOLUTION pixels.
     */
    private static class WordStripper extends PDFTextStripper {
        final List<Word> words = new ArrayList<Word>();
        StringBuilder text = new StringBuilder();
        Rectangle2D box;

        WordStripper() throws IOException {
            // Chunks arrive sorted by position on the page.
            setSortByPosition(true);
        }

        @Override
        protected void writeString(String s, List<TextPosition> positions) {
            // PDF units are 1/72 inch; k = 200/72, so 72 units become 200 pixels.
            double k = RESOLUTION / 72.0;
            for (TextPosition tp : positions) {
                // White space ends a word rather than joining it.
                if (tp.getCharacter().trim().isEmpty()) {
                    endWord();
                    continue;
                }
                Rectangle2D r = new Rectangle2D.Double(tp.getXDirAdj() * k, (tp.getYDirAdj() - tp.getHeightDir()) * k,
                        tp.getWidthDirAdj() * k, tp.getHeightDir() * k);
                box = box == null ? r : box.createUnion(r);
                text.append(tp.getCharacter());
            }
            // A word never spans two chunks.
            endWord();
        }

        void endWord() {
            if (box != null) {
                words.add(new Word(text.toString(), box.getBounds()));
            }
            text = new StringBuilder();
            box = null;
        }
    }

    static class Word {
        final String text;
        final Rectangle box;

        Word(String text, Rectangle box) {
            this.text = text;
            this.box = box;
        }
    }

    /**
     * Words whose vertical centres fall within one another's extent, left to right.
     */
    static class Line {
        final List<Word> words = new ArrayList<Word>();
        Rectangle box;
    }

    static List<Line> lines(List<Word> words) {
        List<Word> sorted = new ArrayList<Word>(words);
        Collections.sort(sorted, new Comparator<Word>() {
            public int compare(Word a, Word b) {
                return Double.compare(a.box.getCenterY(), b.box.getCenterY());
            }
        });
        List<Line> out = new ArrayList<Line>();
        Line line = null;
        for (Word w : sorted) {
            // Words are sorted by centre, so a word starts a new line only when its centre lies
            // below the current line's bottom.
            if (line == null || w.box.getCenterY() > line.box.getMaxY()) {
                line = new Line();
                line.box = new Rectangle(w.box);
                out.add(line);
            }
            line.words.add(w);
            // The line box grows with each word, so a tall word can draw the following words into
            // its line.
            line.box.add(w.box);
        }
        for (Line l : out) {
            Collections.sort(l.words, new Comparator<Word>() {
                public int compare(Word a, Word b) {
                    return a.box.x - b.box.x;
                }
            });
        }
        return out;
    }

    /**
     * The preferences and computed layout of one page. Its words are read on first use and kept
     * until the OCR, grid-line or straightening setting changes; calls that need them block.
     */
    public class PagePreferences {
        private final int page;
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        private List<Word> words;
        private String wordsKey;
        private Double angle;
        private int width, height;
        private AffineTransform transform;
        private double transformScale;

        PagePreferences(int page) {
            this.page = page;
        }

        /**
         * The page's column guides, in pixels at the given dpi.
         */
        public List<Integer> getColumnGuides(int resolution) throws IOException {
            // Remembered so switching on global guides seeds from this page.
            lastShownPage = page;
            return scale(columnGuides(), resolution);
        }

        /**
         * The guides between the page's lines, in pixels at the given dpi.
         */
        public List<Integer> getRowGuides(int resolution) throws IOException {
            List<Integer> out = new ArrayList<Integer>();
            List<Line> lines = lines(words());
            for (int i = 1; i < lines.size(); i++) {
                // Midpoint between one line's bottom and the next line's top; 100 and 120 give
                // 110.
                out.add((int) (lines.get(i - 1).box.getMaxY() + lines.get(i).box.getMinY()) / 2);
            }
            return scale(out, resolution);
        }

        private List<Integer> scale(List<Integer> guides, int resolution) {
            List<Integer> out = new ArrayList<Integer>();
            for (int g : guides) {
                // A guide at 400 pixels becomes 144 at 72 dpi.
                out.add((int) Math.round(g * (double) resolution / RESOLUTION));
            }
            return out;
        }

        /**
         * The straightening rotation about the page centre, in the pixels of the page as PDFView
         * renders it (PDFView.DPI); null while straightening is off.
         */
        public synchronized AffineTransform getTransform() {
            if (!straightenImage) {
                return null;
            }
            // angle(null) runs first and sets width and height, which the rotation centre needs.
            double a = angle(null), k = (int) PDFView.DPI / (double) RESOLUTION;
            // The angle is measured once; the transform is rebuilt only when the scale changes.
            if (transform == null || transformScale != k) {
                transform = AffineTransform.getRotateInstance(a, width * k / 2, height * k / 2);
                transformScale = k;
            }
            return transform;
        }

        public boolean getStraightenImage() {
            return straightenImage;
        }

        /**
         * The page's skew, measured once; renders the page when img is null.
         */
        private synchronized double angle(BufferedImage img) {
            if (angle == null) {
                try {
                    img = img == null ? render(page) : img;
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
                width = img.getWidth();
                height = img.getHeight();
                angle = measureSkew(img);
            }
            return angle;
        }

        synchronized List<Word> words() throws IOException {
            // Words are cached per combination of these three settings; changing any of them
            // rereads the page.
            String key = useOCR + " " + removeGridLines + " " + straightenImage;
            if (key.equals(wordsKey)) {
                return words;
            }
            List<Word> out = new ArrayList<Word>();
            if (useOCR) {
                BufferedImage img = render(page);
                if (straightenImage) {
                    BufferedImage r = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                    Graphics2D g = r.createGraphics();
                    g.setColor(Color.white);
                    g.fillRect(0, 0, r.getWidth(), r.getHeight());
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    // Passing the rendered image lets the skew be measured without a second
                    // render, unless it is already measured. The white fill keeps the corners
                    // exposed by the rotation white.
                    g.drawImage(img, AffineTransform.getRotateInstance(angle(img), img.getWidth() / 2.0, img.getHeight() / 2.0), null);
                    g.dispose();
                    img = r;
                }
                if (removeGridLines) {
                    // 200/3 = 66 pixels, a third of an inch.
                    removeLines(img, RESOLUTION / 3);
                }
                File png = File.createTempFile("ocr", ".png");
                try {
                    ImageIO.write(img, "png", png);
                    HOCRDocument doc = new TesseractWrapper(png.getPath(), "eng").getHOCRDocument();
                    // One pixel wider on every side, so words touching the image edge are
                    // included.
                    for (HOCRDocument.OCRWord w : doc.findWordsInShape(new Rectangle(-1, -1, img.getWidth() + 2, img.getHeight() + 2))) {
                        if (!w.toString().isEmpty()) {
                            out.add(new Word(w.toString(), w.getBBox()));
                        }
                    }
                } catch (SAXException ex) {
                    throw new IOException(ex);
                } finally {
                    png.delete();
                }
            } else {
                WordStripper s = new WordStripper();
                // PDFTextStripper counts pages from 1.
                s.setStartPage(page + 1);
                s.setEndPage(page + 1);
                PDDocument doc = PDDocument.load(pdf);
                try {
                    s.getText(doc);
                } finally {
                    doc.close();
                }
                out = s.words;
                if (straightenImage) {
                    // angle(null) is evaluated before width and height are read, so they are set
                    // by the time the centre is computed.
                    AffineTransform t = AffineTransform.getRotateInstance(angle(null), width / 2.0, height / 2.0);
                    for (Word w : out) {
                        Point2D c = t.transform(new Point2D.Double(w.box.getCenterX(), w.box.getCenterY()), null);
                        // Only the centre moves; each box keeps its size.
                        w.box.setLocation((int) Math.round(c.getX() - w.box.width / 2.0), (int) Math.round(c.getY() - w.box.height / 2.0));
                    }
                }
            }
            words = out;
            wordsKey = key;
            return out;
        }

        /**
         * Guides at the middle of each vertical gap, at least 3/4 of the median line height
         * wide, that no line of the words inside the scan box crosses.
         */
        List<Integer> detectedGuides() throws IOException {
            Rectangle box = scanBox;
            List<Word> in = new ArrayList<Word>();
            for (Word w : words()) {
                if (box == null || box.contains(w.box.getCenterX(), w.box.getCenterY())) {
                    in.add(w);
                }
            }
            List<Integer> out = new ArrayList<Integer>();
            List<Line> lines = lines(in);
            if (lines.isEmpty()) {
                return out;
            }
            int[] heights = new int[lines.size()];
            int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
            for (int i = 0; i < heights.length; i++) {
                Rectangle r = lines.get(i).box;
                heights[i] = r.height;
                min = Math.min(min, r.x);
                max = Math.max(max, r.x + r.width);
            }
            Arrays.sort(heights);
            // With a median line height of 20, gaps must be at least 15 pixels wide. The max keeps
            // zero-height lines from allowing 0-wide gaps.
            int minGap = Math.max(1, heights[heights.length / 2] * 3 / 4);
            boolean[] covered = new boolean[max - min + 1];
            for (Word w : in) {
                // The end is exclusive, so the rightmost word leaves the last slot uncovered.
                Arrays.fill(covered, w.box.x - min, w.box.x + w.box.width - min, true);
            }
            int start = -1;
            // A gap counts only when a covered pixel closes it, so gaps at the right edge never
            // yield a guide.
            for (int i = 0; i < covered.length; i++) {
                if (!covered[i] && start < 0) {
                    start = i;
                } else if (covered[i] && start >= 0) {
                    if (i - start >= minGap) {
                        // A gap from 100 to 130 gives a guide at min+115.
                        out.add(min + (start + i) / 2);
                    }
                    start = -1;
                }
            }
            return out;
        }

        /**
         * Detected (or global) guides plus the user's, in RESOLUTION pixels.
         */
        private List<Integer> columnGuides() throws IOException {
            TreeSet<Integer> g = manualGuides();
            // With global guides on, detection is skipped and manualGuides() already holds the
            // global guides. The TreeSet keeps the guides sorted and free of duplicates, as rows()
            // needs.
            if (!useGlobalGuides) {
                g.addAll(detectedGuides());
            }
            return new ArrayList<Integer>(g);
        }

        /**
         * One row per line, one cell per column: the words whose centres fall between its guides.
         */
        List<String[]> rows() throws IOException {
            List<Integer> guides = columnGuides();
            List<String[]> out = new ArrayList<String[]>();
            for (Line l : lines(words())) {
                // One more cell than guides, so the row width can differ between pages whose
                // guides differ.
                String[] cells = new String[guides.size() + 1];
                Arrays.fill(cells, "");
                for (Word w : l.words) {
                    int c = 0;
                    // The cell is the number of guides left of the word's centre: with guides
                    // [100, 300], a centre at 250 goes to cell 1. A centre exactly on a guide
                    // stays in the left cell.
                    while (c < guides.size() && guides.get(c) < w.box.getCenterX()) {
                        c++;
                    }
                    cells[c] = cells[c].isEmpty() ? w.text : cells[c] + " " + w.text;
                }
                out.add(cells);
            }
            return out;
        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            pcs.removePropertyChangeListener(l);
        }
    }

    /**
     * Adding or removing a guide by hand needs global column guides.
     */
    public static class RequiresGlobalColumnsException extends Exception {
        public RequiresGlobalColumnsException() {
            super("Adding or removing column guides requires global column guides.");
        }
    }

    /**
     * Thrown by a "progress" listener to end the conversion.
     */
    public static class ConversionCancelledException extends RuntimeException {
    }
}
