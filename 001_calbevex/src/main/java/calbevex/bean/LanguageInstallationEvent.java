package calbevex.bean;

import java.io.File;
import java.util.EventObject;

/**
 * An event that is fired after the system has attempted to install a language pack.
 */
public class LanguageInstallationEvent extends EventObject {
    /** 
     * The source language pack.
     */
    private File sourceFile;
    
    /**
     * The installed language file.
     */
    private File installedFile;
    
    /**
     * Language code.
     */
    private String code;
    
    /**
     * The source must not be null, because EventObject's constructor throws
     * IllegalArgumentException on null. The file arguments are stored unchecked.
     */
    public LanguageInstallationEvent(CALBEVEXBean source, String code, File sourceFile, File installedFile){
        super(source);
        this.code = code;
        this.sourceFile = sourceFile;
        this.installedFile = installedFile;
    }
    /**
     * Helper method to allow users to get the CALBEVEX bean that the language
     * installation occurred on.
     */
    public CALBEVEXBean getCALBEVEXBean(){
        // The only constructor takes a CALBEVEXBean, so this cast matches what was stored.
        return (CALBEVEXBean)super.getSource();
    }
    
    
    /**
     * @return the source
     */
    public File getSourceFile() {
        return sourceFile;
    }
    
    /**
     * @param source the source to set
     */
    public void setSourceFile(File source) {
        // The setters change this same event object, so every listener that holds it sees the
        // change.
        this.sourceFile = source;
    }
    
    /**
     * @return the dest
     */
    public File getInstalledFile() {
        return installedFile;
    }
    
    /**
     * @param dest the dest to set
     */
    public void setInstalledFile(File dest) {
        this.installedFile = dest;
    }
    
    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }
    
    /**
     * @param code the code to set
     */
    public void setCode(String code) {
        this.code = code;
    }
}
