/*
 * Carries the outcome of one runConversion call back to listeners and callers. It holds an overall
 * status code and message, plus a list that gains one FileConversionResult per input file. Each
 * result records its output file, the page range that was converted and any error for that file.
 */
package calbevex.bean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of runConversion: a status (200 all converted, 201 some failed, 500 none converted),
 * a message, and one result per input file.
 */
public class ConversionEvent extends CALBEVEXBean.BeanEvent {
    private int status;
    private String message;
    private List<FileConversionResult> results = new ArrayList<FileConversionResult>();

    /**
     * The status can still be changed through setStatus after construction, so it can be settled
     * once all files have been tried.
     */
    public ConversionEvent(CALBEVEXBean source, int status, String message){
        super(source);
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the live list, so callers see results added later and can change it.
     */
    public List<FileConversionResult> getResults() {
        return results;
    }

    public void addResult(FileConversionResult result){
        results.add(result);
    }

    /**
     * FileConversionResult is an inner class bound to this event, so results are created through
     * this factory; start and end pages stay 0 and error stays null until set.
     */
    public FileConversionResult newFileConversionResult(File inputFile, File outputFile){
        return new FileConversionResult(inputFile, outputFile);
    }

    /**
     * The result for one input file: its output, the 1-based pages converted, or the error.
     */
    public class FileConversionResult {
        private File inputFile, outputFile;
        private int startPage, endPage;
        private Throwable error;

        FileConversionResult(File inputFile, File outputFile){
            this.inputFile = inputFile;
            this.outputFile = outputFile;
        }

        public File getInputFile() {
            return inputFile;
        }

        public File getOutputFile() {
            return outputFile;
        }

        public int getStartPage() {
            return startPage;
        }

        public void setStartPage(int startPage) {
            this.startPage = startPage;
        }

        public int getEndPage() {
            return endPage;
        }

        public void setEndPage(int endPage) {
            this.endPage = endPage;
        }

        public Throwable getError() {
            return error;
        }

        /**
         * A null error marks the file as converted; the tests check results this way.
         */
        public void setError(Throwable error) {
            this.error = error;
        }
    }
}
