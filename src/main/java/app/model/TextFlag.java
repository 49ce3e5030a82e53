package app.model;

/**
 *
 * A String value with a corresponding boolean flag.
 *
 */
public class TextFlag {
    /**
     * A String to hold the text
    */
    public String text;

    /**
     * The flag that goes with the text
     */
    public boolean enabled;

    /**
     * A default constructor
     */
    public TextFlag() {
        // Starts as empty text rather than null, and not enabled.
        text = "";
        enabled = false;
    }
}
