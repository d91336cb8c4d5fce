/*
 * Checked exception that carries a message and the language file the failure concerns. The file
 * can be replaced later through its setter.
 */
package calbevex.bean;

import java.io.File;

public class LanguageInstallationException extends Exception{
    private File languageFile;
    public LanguageInstallationException(String msg, File languageFile){
        super(msg);
        this.languageFile = languageFile;
    }

    /**
     * @return the languageFile
     */
    public File getLanguageFile() {
        return languageFile;
    }

    /**
     * @param languageFile the languageFile to set
     */
    public void setLanguageFile(File languageFile) {
        this.languageFile = languageFile;
    }
}
