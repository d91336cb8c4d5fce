package calbevex.bean;

import java.io.File;
import java.util.EventObject;

/**
 * Event about a file in a CALBEVEXBean's input list. getSource returns that bean, which must not be
 * null for EventObject.
 */
public class InputFileEvent extends EventObject {
    private File file;
    /**
     * Stored as given and never checked against the EVENT_TYPE constants.
     */
    private int eventType;
    public final static int EVENT_TYPE_FILE_ADDED = 1;
    public final static int EVENT_TYPE_FILE_REMOVED = 2;

    /**
     * @return the EVENT_TYPE_FILE_ADDED
     */
    public static int getEVENT_TYPE_FILE_ADDED() {
        return EVENT_TYPE_FILE_ADDED;
    }

    
    public InputFileEvent(CALBEVEXBean source, File file, int eventType){
        super(source);
        this.file = file;
        this.eventType = eventType;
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
     * @return the eventType
     */
    public int getEventType() {
        return eventType;
    }

    /**
     * @param eventType the eventType to set
     */
    public void setEventType(int eventType) {
        this.eventType = eventType;
    }
    
    
    
    
    
}
