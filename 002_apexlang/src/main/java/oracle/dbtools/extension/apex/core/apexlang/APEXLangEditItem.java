/*
 * Immutable edit made through its Builder: the range of text to replace and the new text, either
 * of which may be left null.
 */
package oracle.dbtools.extension.apex.core.apexlang;

public class APEXLangEditItem {

    private final APEXLangRange range;
    private final String text;

    private APEXLangEditItem(Builder builder) {
        range = builder.range;
        text = builder.text;
    }

    public APEXLangRange range() {
        return range;
    }

    public String text() {
        return text;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters return the builder for chaining; each build makes a new edit from the current
     * values.
     */
    public static class Builder {

        private APEXLangRange range;
        private String text;

        public Builder range(APEXLangRange range) {
            this.range = range;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public APEXLangEditItem build() {
            return new APEXLangEditItem(this);
        }
    }
}
