package ca.weblite.util;

import javax.swing.text.Document;

/**
 * Checks the text of a text field.
 */
public interface TextFieldValidator {

    /**
     * @param doc The field's document.
     * @param text The field's text.
     * @return True if the text is valid.
     * @throws Throwable If the text cannot be checked.
     */
    boolean validate(Document doc, String text) throws Throwable;
}
