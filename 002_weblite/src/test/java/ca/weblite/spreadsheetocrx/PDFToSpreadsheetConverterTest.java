/*
 * Checks PDF-to-table conversion through ApplicationModel.FileModel on PDFs built here. One is a
 * two-page text PDF whose second page adds a long title above the same table. The other is a
 * single scanned page, drawn as an image with ruled grid lines and an optional rotation. The tests
 * cover page ranges, scan boxes, static column guides, cancelling from a progress event, OCR with
 * grid lines removed, and straightening a skewed scan. Results are compared as lists of rows of
 * cell strings against TABLE.
 */
package ca.weblite.spreadsheetocrx;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.junit.Test;

public class PDFToSpreadsheetConverterTest {

    static final String[][] TABLE = {
        {"Fruit", "Colour", "Price"}, {"Apple", "Red", "1.20"}, {"Banana", "Yellow", "0.50"}, {"Cherry", "Dark red", "3.75"}};
    static final String TITLE = "Fruit sales report for the whole year";

    /** Page 1: the table; page 2: a title over the same table. Cells at x 72, 250, 400 pt. */
    static File textPdf() throws Exception {
        File f = File.createTempFile("table", ".pdf");
        PDDocument doc = new PDDocument();
        for (int p = 0; p < 2; p++) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.setFont(PDType1Font.HELVETICA, 12);
            // r starts at -p, so page 2 gets an extra row -1 holding the title. The baseline 700 -
            // 20*(r + p) puts page 1's rows at 700 to 640 and shifts page 2's rows down by 20, to
            // 680 to 620.
            for (int r = -p; r < TABLE.length; r++) {
                for (int c = 0; c < (r < 0 ? 1 : 3); c++) {
                    cs.beginText();
                    cs.moveTextPositionByAmount(new int[]{72, 250, 400}[c], 700 - 20 * (r + p));
                    cs.drawString(r < 0 ? TITLE : TABLE[r][c]);
                    cs.endText();
                }
            }
            cs.close();
        }
        doc.save(f);
        doc.close();
        return f;
    }

    /** A scanned (image-only) page of the table, ruled, turned by the given degrees. */
    static File scannedPdf(double degrees) throws Exception {
        // 1275 by 1650 pixels is 8.5 by 11 inches at 150 pixels per inch, the size the image is
        // stretched to on the page.
        BufferedImage img = new BufferedImage(1275, 1650, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 1275, 1650);
        // The rotation turns everything drawn afterwards about the image centre.
        g.rotate(Math.toRadians(degrees), 637, 825);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.black);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 30));
        // The loop draws five horizontal rules 80 pixels apart starting at y 240. Each row's text
        // sits 55 pixels below its rule, and the last pass draws only the bottom rule.
        for (int r = 0; r <= TABLE.length; r++) {
            g.fillRect(120, 240 + r * 80, 1050, 3);
            for (int c = 0; c < 3 && r < TABLE.length; c++) {
                g.drawString(TABLE[r][c], 150 + c * 350, 295 + r * 80);
            }
        }
        // Four vertical rules 350 pixels apart close the grid; each is 320 pixels tall, four rows
        // of 80.
        for (int c = 0; c <= 3; c++) {
            g.fillRect(120 + c * 350, 240, 3, 320);
        }
        g.dispose();
        File f = File.createTempFile("scan", ".pdf");
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream cs = new PDPageContentStream(doc, page);
        cs.drawXObject(new PDPixelMap(doc, img), 0, 0, 612, 792);
        cs.close();
        doc.save(f);
        doc.close();
        return f;
    }

    static ApplicationModel.FileModel open(File f) throws Exception {
        ApplicationModel m = new ApplicationModel();
        m.openFile(f);
        return m.getOpenedFile(f);
    }

    static List<List<String>> cells(ApplicationModel.ConversionModel cm) {
        List<List<String>> out = new ArrayList<List<String>>();
        for (int r = 0; r < cm.getRowCount(); r++) {
            List<String> row = new ArrayList<String>();
            for (int c = 0; c < cm.getColumnCount(); c++) {
                row.add(cm.getValueAt(r, c));
            }
            out.add(row);
        }
        return out;
    }

    static List<List<String>> table(int from) {
        List<List<String>> out = new ArrayList<List<String>>();
        for (int r = from; r < TABLE.length; r++) {
            out.add(java.util.Arrays.asList(TABLE[r]));
        }
        return out;
    }

    static int px(double pt) {
        // Converts points to pixels at 200 per inch, the value the tests pass to getRowGuides and
        // getColumnGuides. For example, 72 points gives 200 and 300 points gives 833.
        return (int) Math.round(pt * 200 / 72);
    }

    @Test
    public void tableRowsPageRangeAndScanBox() throws Exception {
        ApplicationModel.FileModel fm = open(textPdf());
        PDFToSpreadsheetConverter c = fm.getConverter();
        assertEquals(2, c.getNumberOfPages());
        c.setPageRange(0, 0);
        assertEquals(table(0), cells(fm.convert()));
        // Four table rows are expected to give three row guides.
        assertEquals(3, fm.getPagePreferences(0).getRowGuides(200).size());

        // Page 2 only: its title crosses the first gap, so two columns; the scan box restores three.
        c.setPageRange(1, 1);
        List<List<String>> rows = cells(fm.convert());
        assertEquals(5, rows.size());
        assertEquals(2, rows.get(0).size());
        assertEquals(java.util.Arrays.asList("Cherry Dark red", "3.75"), rows.get(4));
        // Measured from the top, the box spans 100 to 180 points down. That covers page 2's rows,
        // with baselines 112 to 172 points down, but not the title at 92, so three columns are
        // found. The title is still returned as row 0.
        c.setScanBox(new Rectangle(px(60), px(100), px(450), px(80)));
        rows = cells(fm.convert());
        assertEquals(table(0), rows.subList(1, 5));
        assertEquals(2, fm.getPagePreferences(1).getColumnGuides(100).size());
    }

    @Test
    public void staticColumnGuides() throws Exception {
        ApplicationModel.FileModel fm = open(textPdf());
        final PDFToSpreadsheetConverter c = fm.getConverter();
        List<Integer> detected = c.getPagePreferences(0).getColumnGuides(200);
        int second = detected.get(1);
        try {
            // A user guide is refused with RequiresGlobalColumnsException until global column
            // guides are switched on.
            c.addUserColumnGuide(px(300));
            fail();
        } catch (PDFToSpreadsheetConverter.RequiresGlobalColumnsException ex) {
        }
        final List<Object> events = new ArrayList<Object>();
        c.addPropertyChangeListener(e -> events.add(e.getPropertyName() + "=" + e.getNewValue()));
        c.setUseGlobalColumnGuides(true);
        assertTrue(events.contains("useGlobalColumnGuides=true"));
        // Every page now uses the guides seeded from page 1, though page 2's title hides one.
        assertEquals(detected, c.getPagePreferences(1).getColumnGuides(200));

        // A lookup 8 pixels away with a tolerance of 10 still finds the second guide, and after
        // its removal the same spot finds nothing.
        assertEquals(second, c.getUserOrGlobalColumnGuideNear(second + 8, 10));
        c.removeUserAndGlobalColumnGuide(second);
        assertEquals(-1, c.getUserOrGlobalColumnGuideNear(second, 10));
        // With the second detected guide gone and one added at 140 points (389 pixels), page 1's
        // Cherry row gets an empty middle cell. Its last two cells merge, and page 2's title is
        // split across the three columns.
        c.addUserColumnGuide(px(140));
        c.setPageRange(0, 1);
        List<List<String>> rows = cells(fm.convert());
        assertEquals(java.util.Arrays.asList("Cherry", "", "Dark red 3.75"), rows.get(3));
        assertEquals(java.util.Arrays.asList("Fruit sales", "report for", "the whole year"), rows.get(4));
    }

    @Test
    public void cancelStopsTheConversion() throws Exception {
        ApplicationModel.FileModel fm = open(textPdf());
        final PDFToSpreadsheetConverter c = fm.getConverter();
        final List<Integer> progress = new ArrayList<Integer>();
        c.addPropertyChangeListener(e -> {
            if ("progress".equals(e.getPropertyName())) {
                progress.add(c.getProgress());
                assertTrue(c.isConverting());
                // Throwing at page 1, the second page, cancels the run after progress 0 and 50.
                // The exception must reach convert's caller, and isConverting must be false
                // afterwards.
                if (c.getCurrentPageNumber() == 1) {
                    throw new PDFToSpreadsheetConverter.ConversionCancelledException();
                }
            }
        });
        // A cancelled conversion must fire no event on the file model.
        fm.addPropertyChangeListener(e -> fail("no conversion is added"));
        try {
            fm.convert();
            fail();
        } catch (PDFToSpreadsheetConverter.ConversionCancelledException ex) {
        }
        assertEquals(java.util.Arrays.asList(0, 50), progress);
        assertFalse(c.isConverting());
    }

    @Test
    public void ocrOfRuledTableWithGridLinesRemoved() throws Exception {
        ApplicationModel.FileModel fm = open(scannedPdf(0));
        fm.getConverter().setUseOCR(true);
        fm.getConverter().setRemoveGridLines(true);
        assertEquals(table(0), cells(fm.convert()));
    }

    @Test
    public void skewedScanIsStraightened() throws Exception {
        ApplicationModel.FileModel fm = open(scannedPdf(2.5));
        PDFToSpreadsheetConverter c = fm.getConverter();
        c.setUseOCR(true);
        c.setRemoveGridLines(true);
        c.setStraightenImage(true);
        AffineTransform t = fm.getPagePreferences(0).getTransform();
        // The transform's angle is atan2(shearY, scaleX), which must come out near -2.5 degrees,
        // within 0.3. This undoes the 2.5 degree turn the page was drawn with.
        assertEquals(-2.5, Math.toDegrees(Math.atan2(t.getShearY(), t.getScaleX())), 0.3);
        assertEquals(table(0), cells(fm.convert()));
        c.setStraightenImage(false);
        // Switching straightening off must remove the page transform altogether.
        assertNull(fm.getPagePreferences(0).getTransform());
    }
}
