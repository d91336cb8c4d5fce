package ca.weblite.beans;

/**
 * Unchecked wrapper for an exception thrown by an event listener; getCause() returns it.
 */
public class EventException extends RuntimeException {
    /**
     * The cause may be checked, for example an IOException declared by a listener method.
     */
    public EventException(Throwable cause){
        super(cause);
    }
}
