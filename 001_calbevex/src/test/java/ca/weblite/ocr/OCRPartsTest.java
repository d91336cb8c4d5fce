/*
 * Runs the OCR helpers against real files: text and hOCR recognition, overlaying PDF page ranges,
 * splitting a two-column image, and page export and sizing. All input is drawn by TestDocs in
 * large bold type, so exact text and approximate pixel positions can be asserted.
 */
package ca.weblite.ocr;

import static org.junit.Assert.*;

import ca.weblite.TestDocs;
import ca.weblite.pdf.PDFTool;
import ca.weblite.pdf.ScoobyView;
import ca.weblite.util.ImageTool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OCRPartsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String[] LEFT = {"ALPHA", "BRAVO"}, RIGHT = {"CHARLIE", "DELTA"};

    @Test
    public void tesseractTextAndHOCR() throws Exception {
        File png = tmp.newFile("words.png");
        ImageIO.write(TestDocs.image(new String[]{"HELLO WORLD"}), "png", png);
        assertEquals("HELLO WORLD", new TesseractWrapper(png.getPath(), "eng").getText());

        BufferedImage im = TestDocs.image(LEFT, RIGHT);
        TesseractWrapper w = new TesseractWrapper(im, "eng");
        HOCRDocument doc = w.getHOCRDocument();
        // findElements calls probe.equals(element), so this anonymous probe works as a filter that
        // accepts only OCRPage elements.
        List<HOCRDocument.OCRElement> pages = doc.findElements(new Object(){
            @Override
            public boolean equals(Object o){
                return o instanceof HOCRDocument.OCRPage;
            }
        });
        assertEquals(1, pages.size());
        // TestDocs.image with two lines per column is 1600 by 100+80*2 = 260 pixels, and the page
        // box is expected to cover all of it.
        assertEquals(new Rectangle(0, 0, im.getWidth(), im.getHeight()), pages.get(0).getBBox());
        assertEquals(4, doc.findWordsInShape(pages.get(0).getBBox()).size());
        // Column 1 text starts at x = 850, so a box over x 0..800 holds only the two left-hand
        // words, in document order.
        List<HOCRDocument.OCRWord> left = doc.findWordsInShape(new Rectangle(0, 0, 800, im.getHeight()));
        assertEquals("[ALPHA, BRAVO]", left.toString());
        Rectangle b = left.get(0).getBBox();
        // The first word is drawn from x = 50 at baseline 90 in 48px type, so its top lies near y
        // = 50; the ranges allow for how the OCR sets its box.
        assertTrue(b.toString(), b.x >= 45 && b.x < 60 && b.y > 40 && b.y < 60 && b.width > 100);
        // A second run on the same in-memory image writes it out again.
        assertTrue(w.getText().startsWith("ALPHA"));
    }

    @Test
    public void overlayPageRanges() throws Exception {
        // Three one-line pages, each then given a black 200pt square at 100..300 appended to its
        // content.
        PDDocument dest = PDDocument.load(TestDocs.pdf(tmp.newFile("d.pdf"), new String[]{"ONE"}, new String[]{"TWO"}, new String[]{"THREE"}));
        for ( Object p : dest.getDocumentCatalog().getAllPages() ){
            PDPageContentStream cs = new PDPageContentStream(dest, (PDPage)p, true, true);
            cs.setNonStrokingColor(Color.black);
            cs.fillRect(100, 100, 200, 200);
            cs.close();
        }
        // Overlay page 1 has an empty first line, so "BETA" sits lower than the destination's
        // lines, and it also gets a white 50pt square at 150..200.
        PDDocument over = PDDocument.load(TestDocs.pdf(tmp.newFile("o.pdf"), new String[]{"ALPHA"}, new String[]{"", "BETA"}));
        PDPageContentStream cs = new PDPageContentStream(over, (PDPage)over.getDocumentCatalog().getAllPages().get(1), true, true);
        cs.setNonStrokingColor(Color.white);
        cs.fillRect(150, 150, 50, 50);
        cs.close();

        // Destination pages 1 and 2 (0-based) both receive overlay page 1: for page 2, min(1+2-1,
        // 1) = 1 reuses the last overlay page. Page 0 is left alone.
        new Overlay().setOverlayStartPage(1).setOverlayEndPage(1).setStartPage(1).setEndPage(2).overlay(over, dest);
        File out = tmp.newFile("out.pdf");
        dest.save(out.getPath());
        dest.close();
        over.close();

        PDDocument d = PDDocument.load(out);
        PDFTextStripper s = new PDFTextStripper();
        String[] expected = {"ONE", "TWO BETA", "THREE BETA"};
        // PDFTextStripper pages are 1-based, so i = 1 is destination page 0, which keeps only
        // "ONE".
        for ( int i=1; i<=3; i++){
            s.setStartPage(i);
            s.setEndPage(i);
            assertEquals(expected[i-1], s.getText(d).trim().replaceAll("\\s+", " "));
        }
        d.close();
        // The overlay's white square is drawn over the page's black one.
        BufferedImage page = new ScoobyView().getPageAsImage(out, 1, 72);
        // At 72 dpi a letter page renders to 612 by 792 pixels, so PDF point (175, 175) is pixel
        // (175, 792-175), inside the overlay's white square.
        assertEquals(Color.white.getRGB(), page.getRGB(175, 792-175));
        // Point (120, 120) lies inside the black square but outside the white one, so the page's
        // own drawing shows there.
        assertEquals(Color.black.getRGB(), page.getRGB(120, 792-120));
    }

    @Test
    public void splitTwoColumnPage() throws Exception {
        File png = tmp.newFile("cols.png");
        ImageIO.write(TestDocs.image(LEFT, RIGHT), "png", png);
        // The gutter between the columns is far wider than 1600/40 = 40 pixels, so one cut is
        // expected, giving two sections.
        String[] parts = OCRImage.convertImageToSections(png.getPath());
        assertEquals(2, parts.length);
        // Cuts start at 0 and end at the image width, so the section widths add up to exactly
        // 1600.
        assertEquals(1600, ImageTool.getImageSize(new File(parts[0])).width+ImageTool.getImageSize(new File(parts[1])).width);
        assertEquals("ALPHA\nBRAVO", new TesseractWrapper(parts[0], "eng").getText());
        assertEquals("CHARLIE\nDELTA", new TesseractWrapper(parts[1], "eng").getText());

        ImageIO.write(TestDocs.image(LEFT), "png", png);
        // A single column has ink on one side only, so no cut is made and one section covers the
        // whole image.
        String[] one = OCRImage.convertImageToSections(png.getPath());
        assertEquals(1, one.length);
        // The sections are temporary files outside the test folder, so the test deletes them
        // itself.
        for ( String p : new String[]{parts[0], parts[1], one[0]} ) new File(p).delete();
    }

    @Test
    public void pageExportAndSizes() throws Exception {
        File pdf = TestDocs.pdf(tmp.newFile("p.pdf"), LEFT, RIGHT);
        assertEquals(2, PDFTool.getNumberOfPages(pdf.getPath()));
        ScoobyView sv = new ScoobyView();
        File tif = tmp.newFile("p.tif"), png = tmp.newFile("p.png");
        // Page index 1 at 72 dpi gives the letter page's 612 by 792 points as pixels and holds the
        // second page's text.
        sv.exportPageToTiff(pdf, tif, 1, 72);
        assertEquals(new Dimension(612, 792), ImageTool.getImageSize(tif));
        assertEquals("CHARLIE\nDELTA", new TesseractWrapper(tif.getPath(), "eng").getText());
        // At 36 dpi the page halves to 306 by 396 pixels.
        sv.exportPageToPNG(pdf, png, 0, 36);
        assertEquals(306, ImageIO.read(png).getWidth());
        assertEquals(new Dimension(306, 396), ImageTool.getImageSize(png));
        BufferedImage im = sv.getPageAsImage(pdf, 0, 50);
        // At 50 dpi, 612*50/72 = 425 and 792*50/72 = 550.
        assertEquals(425, im.getWidth());
        assertEquals(550, im.getHeight());
    }
}
