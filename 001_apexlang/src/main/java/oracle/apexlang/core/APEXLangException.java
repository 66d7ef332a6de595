package oracle.apexlang.core;

/**
 * A checked error raised while typing a value against the metadata.
 */
public class APEXLangException extends Exception {

    /**
     * Checked, so every caller of createDataType must catch or declare it.
     */
    public APEXLangException(String message) {
        super(message);
    }
}
