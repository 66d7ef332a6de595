package oracle.apexlang.core;

import java.util.Collection;
import java.util.List;

/**
 * A completion offered to an editor: what kind of item it is, the text to insert and a detail.
 */
public class APEXLangSuggestion {

    public enum SuggestionType {
        VALUE,
        COMPONENT,
        GROUP,
        PROPERTY,
        REFERENCE
    }

    private SuggestionType type;
    private String value;

    public APEXLangSuggestion(SuggestionType type, String value, String detail) {
        this.type = type;
        this.value = value;
    }

    /**
     * One suggestion per string, in the collection's order and with no detail; the list returned
     * cannot be modified.
     */
    public static List<APEXLangSuggestion> fromStrings(Collection<String> values, SuggestionType type) {
        return values.stream().map(value -> new APEXLangSuggestion(type, value, null)).toList();
    }

    public SuggestionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Gives only the text to insert, so a printed list reads as plain values.
        return value;
    }
}
