/*
 * Opens the PDF at the given path with PDFBox, returns its page count, and closes the document in
 * a finally block even if counting fails.
 */
package ca.weblite.pdf;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PDFTool {
    
    public static int getNumberOfPages(String path) throws IOException {
        PDDocument doc = PDDocument.load(path);
        try {
            return doc.getNumberOfPages();
        } finally {
            doc.close();
        }
    }
	
}
