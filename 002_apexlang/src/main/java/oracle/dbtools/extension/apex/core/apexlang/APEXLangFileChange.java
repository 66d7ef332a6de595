/*
 * Immutable pair of URIs for one file change, the old location and the new one, made through its
 * Builder; either may be left null.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.net.URI;

public class APEXLangFileChange {

    private final URI oldUri;
    private final URI newUri;

    private APEXLangFileChange(Builder builder) {
        oldUri = builder.oldUri;
        newUri = builder.newUri;
    }

    public URI oldUri() {
        return oldUri;
    }

    public URI newUri() {
        return newUri;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters return the builder for chaining; each build makes a new change from the current
     * values.
     */
    public static class Builder {

        private URI oldUri;
        private URI newUri;

        public Builder oldUri(URI oldUri) {
            this.oldUri = oldUri;
            return this;
        }

        public Builder newUri(URI newUri) {
            this.newUri = newUri;
            return this;
        }

        public APEXLangFileChange build() {
            return new APEXLangFileChange(this);
        }
    }
}
