/*
 * Immutable diagnostic with a start and end position, a file name, a message text and a status,
 * built through its Builder. Values left unset take defaults: the end line is the start line, the
 * end character is the start character plus three, and the status is Error.
 * APEXLangApplicationState fills every field when it converts compiler alerts.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.util.Objects;

public class APEXLangMessage {
    private final int startLine;
    private final int startCharacter;
    private final int endLine;
    private final int endCharacter;
    private final String filename;
    private final String message;
    private final Status status;

    public enum Status {
        Error,
        Warning
    }

    /**
     * Defaults are applied here. Example: start 4:10 with no end set gives an end of 4:13.
     */
    private APEXLangMessage(APEXLangMessage.Builder b) {
        startLine = b.startLine;
        startCharacter = b.startCharacter;
        endLine = Objects.requireNonNullElse(b.endLine, startLine);
        // The supplier runs only when no end character was set.
        endCharacter = Objects.requireNonNullElseGet(b.endCharacter, () -> startCharacter + 3);
        status = Objects.requireNonNullElse(b.status, Status.Error);
        message = b.message;
        filename = b.filename;
    }

    public static APEXLangMessage.Builder builder() {
        return new APEXLangMessage.Builder();
    }

    public int startLine() {
        return startLine;
    }

    public int startCharacter() {
        return startCharacter;
    }

    public int endLine() {
        return endLine;
    }

    public int endCharacter() {
        return endCharacter;
    }

    public String filename() {
        return filename;
    }

    public String message() {
        return message;
    }

    public Status status() {
        return status;
    }

    public static final class Builder {
        /**
         * Start line and character are primitives, so unset they are 0.
         */
        private int startLine;
        private int startCharacter;
        // Left null when unset so the message falls back to defaults
        private Integer endLine;
        private Integer endCharacter;
        private String filename;
        private String message;
        private Status status;

        /**
         * Private, so builders come only from builder().
         */
        private Builder() {
        }

        public APEXLangMessage.Builder startLine(int startLine) {
            this.startLine = startLine;
            return this;
        }

        public APEXLangMessage.Builder startCharacter(int startCharacter) {
            this.startCharacter = startCharacter;
            return this;
        }

        public APEXLangMessage.Builder endLine(int endLine) {
            this.endLine = endLine;
            return this;
        }

        public APEXLangMessage.Builder endCharacter(int endCharacter) {
            this.endCharacter = endCharacter;
            return this;
        }

        public APEXLangMessage.Builder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public APEXLangMessage.Builder message(String message) {
            this.message = message;
            return this;
        }

        public APEXLangMessage.Builder status(Status status) {
            this.status = status;
            return this;
        }

        public APEXLangMessage build() {
            return new APEXLangMessage(this);
        }
    }
}
