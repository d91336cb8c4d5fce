/*
 * Renders each page of a generated PDF and checks it pixel by pixel. The file has a blank first
 * page and a second page filled black. After each page change the viewer is painted into an
 * off-screen image and its centre pixel is compared with white or black. The "page" property
 * events fired along the way are recorded and must read 0, 1, 0.
 */
package ca.weblite.imageviewer;

import static org.junit.Assert.assertEquals;

import ca.weblite.spreadsheetocrx.PDFView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.junit.Test;

public class PDFViewerTest {

    /** Colour at the middle of the shown page. */
    private static int centre(PDFViewer v) throws Exception {
        // The image takes the viewer's size as set by the last refreshPage, so the centre sampled
        // is the centre of the rendered page.
        BufferedImage img = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Painting runs on the event dispatch thread, and invokeAndWait blocks until it finishes,
        // so every pixel is drawn before getRGB reads it.
        SwingUtilities.invokeAndWait(() -> v.paint(img.getGraphics()));
        // Masking with 0xffffff drops the alpha byte, so a white page reads 0xffffff and a black
        // one reads 0.
        return img.getRGB(img.getWidth() / 2, img.getHeight() / 2) & 0xffffff;
    }

    @Test
    public void showsThePagesOfAPdf() throws Exception {
        File pdf = File.createTempFile("viewer", ".pdf");
        pdf.deleteOnExit();
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage());
        PDPage black = new PDPage();
        doc.addPage(black);
        PDPageContentStream cs = new PDPageContentStream(doc, black);
        cs.setNonStrokingColor(Color.BLACK);
        // 612 by 792 points is 8.5 by 11 inches at 72 points per inch, so this fills the whole
        // second page.
        cs.fillRect(0, 0, 612, 792);
        cs.close();
        doc.save(pdf.getPath());
        doc.close();

        PDFView view = new PDFView();
        PDFViewer v = view.getViewer();
        List<Object> pages = new ArrayList<>();
        v.addPropertyChangeListener("page", e -> pages.add(e.getNewValue()));
        v.setFile(pdf);
        assertEquals(2, v.getNumberOfPages());
        v.refreshPage();
        // The expected width is 8.5 inches times the view's pixels per inch, with one pixel
        // allowed for rounding.
        assertEquals(Math.round(8.5 * view.getResolution()), v.getWidth(), 1);
        assertEquals(0xffffff, centre(v));
        v.setPage(1);
        v.refreshPage();
        assertEquals(0, centre(v));
        // Loading the same file again goes back to page 0, which is why the event list ends with a
        // second 0.
        v.setFile(pdf);
        v.refreshPage();
        assertEquals(0xffffff, centre(v));
        assertEquals(Arrays.asList(0, 1, 0), pages);
    }
}
