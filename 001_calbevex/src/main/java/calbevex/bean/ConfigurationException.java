package calbevex.bean;

/**
 * Thrown (unchecked) when a setting that an operation needs is missing. The key names the bean
 * property and the label is its display name.
 */
public class ConfigurationException extends RuntimeException {
    private String key, label;
    /**
     * Both strings are stored as given. The key lets a caller point at the setting to fix, and the
     * label names it to the user.
     */
    public ConfigurationException(String key, String label, String message){
        super(message);
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }
}
