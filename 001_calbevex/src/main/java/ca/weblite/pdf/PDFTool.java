package ca.weblite.pdf;

import java.io.IOException;

/**
 * Static helpers for PDF files that take a plain path string rather than a File.
 */
public class PDFTool {
    
    public static int getNumberOfPages(String path) throws IOException {
        throw new  RuntimeException("Not implemented yet");
    }
	
}
