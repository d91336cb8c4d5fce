package calbevex.bean;

import java.io.File;

/**
 * Thrown when an input file cannot be added or removed. The cause says why.
 */
public class InputFileException extends Exception {
    private File file;
    public InputFileException(File file, Throwable cause){
        // Uses the cause's message, which may itself be null. Without a cause it uses the file's
        // path, or "null" when the file is null.
        super(cause == null ? String.valueOf(file) : cause.getMessage(), cause);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
