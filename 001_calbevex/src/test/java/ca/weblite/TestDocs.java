package ca.weblite;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;

/**
 * Test input made on the fly: images drawn with Java2D, PDFs drawn with PDFBox 1.8.
 */
public class TestDocs {

    /** A white 1600px wide image; column c holds its lines in 48px black text from x=50+800c. */
    public static BufferedImage image(String[]... columns){
        int lines = 0;
        for ( String[] c : columns ) lines = Math.max(lines, c.length);
        // Baselines are at 90+80i, so 100+80*lines leaves room below the last line. Two lines give
        // 1600x260.
        BufferedImage im = new BufferedImage(1600, 100+80*lines, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, im.getWidth(), im.getHeight());
        g.setColor(Color.black);
        g.setFont(new Font("SansSerif", Font.BOLD, 48));
        for ( int c=0; c<columns.length; c++){
            for ( int i=0; i<columns[c].length; i++){
                // Column 1 starts at x=850; the blank space before it is the gutter OCRImage
                // splits at.
                g.drawString(columns[c][i], 50+800*c, 90+80*i);
            }
        }
        g.dispose();
        return im;
    }

    /** A letter-size PDF, one page per entry, each line in 30pt Helvetica. */
    public static File pdf(File f, String[]... pages) throws Exception {
        PDDocument doc = new PDDocument();
        for ( String[] lines : pages ){
            // PDPage() defaults to US letter, 612x792 points.
            PDPage p = new PDPage();
            doc.addPage(p);
            PDPageContentStream cs = new PDPageContentStream(doc, p);
            cs.setFont(PDType1Font.HELVETICA, 30);
            for ( int i=0; i<lines.length; i++){
                cs.beginText();
                // Baselines are 700 pt above the bottom and 50 pt apart.
                cs.moveTextPositionByAmount(72, 700-50*i);
                cs.drawString(lines[i]);
                cs.endText();
            }
            cs.close();
        }
        doc.save(f.getPath());
        doc.close();
        return f;
    }

    /** A scan-like one-page PDF: the image across the page's width at its top, and no text. */
    public static File scanPDF(File f, BufferedImage im) throws Exception {
        PDDocument doc = new PDDocument();
        PDPage p = new PDPage();
        doc.addPage(p);
        PDPageContentStream cs = new PDPageContentStream(doc, p);
        // Scales the image to the 612 pt page width; a 1600x260 image gets h = 612*260/1600 =
        // 99.45 pt, drawn from 792-h so it touches the top edge.
        float h = 612f*im.getHeight()/im.getWidth();
        cs.drawXObject(new PDPixelMap(doc, im), 0, 792-h, 612, h);
        cs.close();
        doc.save(f.getPath());
        doc.close();
        return f;
    }
}
