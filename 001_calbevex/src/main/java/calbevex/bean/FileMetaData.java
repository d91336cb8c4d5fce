package calbevex.bean;

import java.io.File;

/**
 * This little utility class is used to hold file metadata.  This includes
 * things like the number of pages in a PDF file.
 */
public class FileMetaData {
    /**
     * Both fields are mutable and set without checks, so numPages may be zero or negative.
     */
    private File file;
    private int numPages;
    
    public FileMetaData(File f, int numPages){
        this.file = f;
        this.numPages = numPages;
    }
    
    /**
     * @return the file
     */
    public File getFile() {
        return file;
    }

    /**
     * @param file the file to set
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * @return the numPages
     */
    public int getNumPages() {
        return numPages;
    }

    /**
     * @param numPages the numPages to set
     */
    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }
    
    
    
}
