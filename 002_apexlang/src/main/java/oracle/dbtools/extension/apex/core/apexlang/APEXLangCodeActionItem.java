/*
 * Immutable description of one code action: a title and kind, an optional command id with
 * arguments, text edits and file changes. It is created only through its Builder; any field may be
 * left null, and the lists are kept as the same references the builder was given.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.util.List;

public class APEXLangCodeActionItem {

    private final String title;
    private final String kind;
    private final String commandId;
    private final List<Object> commandArguments;
    private final List<APEXLangEditItem> edits;
    private final List<APEXLangFileChange> fileChanges;

    /**
     * Takes the builder's values at build time; later builder calls do not change this item, but
     * the lists remain shared with the builder's caller.
     */
    private APEXLangCodeActionItem(Builder builder) {
        title = builder.title;
        kind = builder.kind;
        commandId = builder.commandId;
        commandArguments = builder.commandArguments;
        edits = builder.edits;
        fileChanges = builder.fileChanges;
    }

    public String title() {
        return title;
    }

    public String kind() {
        return kind;
    }

    public String commandId() {
        return commandId;
    }

    public List<Object> commandArguments() {
        return commandArguments;
    }

    public List<APEXLangEditItem> edits() {
        return edits;
    }

    public List<APEXLangFileChange> fileChanges() {
        return fileChanges;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable builder whose setters return itself for chaining; each build makes a new item from
     * the current values, so one builder can produce several items.
     */
    public static class Builder {

        private String title;
        private String kind;
        private String commandId;
        private List<Object> commandArguments;
        private List<APEXLangEditItem> edits;
        private List<APEXLangFileChange> fileChanges;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder kind(String kind) {
            this.kind = kind;
            return this;
        }

        public Builder commandId(String commandId) {
            this.commandId = commandId;
            return this;
        }

        public Builder commandArguments(List<Object> commandArguments) {
            this.commandArguments = commandArguments;
            return this;
        }

        public Builder edits(List<APEXLangEditItem> edits) {
            this.edits = edits;
            return this;
        }

        public Builder fileChanges(List<APEXLangFileChange> fileChanges) {
            this.fileChanges = fileChanges;
            return this;
        }

        public APEXLangCodeActionItem build() {
            return new APEXLangCodeActionItem(this);
        }
    }
}
