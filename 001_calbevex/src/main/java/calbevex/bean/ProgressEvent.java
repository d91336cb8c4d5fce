package calbevex.bean;

import java.util.EventObject;

/**
 * Progress of a conversion: which file of how many, and which page up to which end page.
 */
public class ProgressEvent extends EventObject {
    private int fileIndex, fileCount, page, endPage;
    /**
     * As the bean reports them, fileIndex runs from 1 to fileCount and page from 0 to endPage; the
     * second page of a two-page file is page 1 of 1.
     */
    public ProgressEvent(CALBEVEXBean source, int fileIndex, int fileCount, int page, int endPage){
        super(source);
        this.fileIndex = fileIndex;
        this.fileCount = fileCount;
        this.page = page;
        this.endPage = endPage;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getPage() {
        return page;
    }

    public int getEndPage() {
        return endPage;
    }
}
