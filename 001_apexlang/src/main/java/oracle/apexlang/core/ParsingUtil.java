package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Splits the tokens of the grammar into their parts: parameters into key and value, component
 * declarations into the ranges of their type keyword and external id.
 */
public class ParsingUtil {

    /**
     * Reads a `key: value` or `key: [a, b]` token. Array items are split on commas and new lines
     * outside double quotes, trimmed, and joined with new lines.
     */
    public static RawParameter contentParser(TerminalNode node, String groupName, boolean isArray) {
        Token token = node.getSymbol();
        String text = token.getText();
        // Only the first colon splits the key from the value, so the value may contain colons: "a:
        // b:c" gives key a and value "b:c". The token must contain a colon.
        int colon = text.indexOf(':');
        String key = text.substring(0, colon).trim();
        String value = text.substring(colon + 1).trim();
        if (isArray) {
            // Drops the first and last characters of the trimmed value, taking them as the
            // brackets, so the value must be at least two characters long.
            value = String.join("\n", splitArray(value.substring(1, value.length() - 1)));
        }
        return new RawParameter(groupName, key, value, isArray, token);
    }

    private static List<String> splitArray(String content) {
        List<String> items = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // Inside quotes, a backslash keeps the next character as it is, so an escaped quote
            // does not end the quoted part.
            if (c == '\\' && quoted && i + 1 < content.length()) {
                item.append(c).append(content.charAt(++i));
                continue;
            }
            // The quote character stays in the item; only separators outside quotes split.
            if (c == '"') {
                quoted = !quoted;
            }
            // Commas, CR and LF all split, so "a,\r\nb" gives a and b once the empty pieces are
            // dropped.
            if (!quoted && (c == ',' || c == '\n' || c == '\r')) {
                addItem(items, item);
            } else {
                item.append(c);
            }
        }
        addItem(items, item);
        return items;
    }

    /**
     * Trims the item and drops it if empty, so "a,,b" gives two items. The buffer is always
     * cleared.
     */
    private static void addItem(List<String> items, StringBuilder item) {
        String value = item.toString().trim();
        if (!value.isEmpty()) {
            items.add(value);
        }
        item.setLength(0);
    }

    /**
     * From the start of the type keyword to the end of the external id.
     */
    public static Range externalIDRange(TerminalNode declaration) {
        return new Range(declaration.getSymbol().getStartIndex(), externalIDValueRange(declaration).getEnd());
    }

    /**
     * The type keyword that the external id follows.
     */
    public static Range externalIDKeyRange(TerminalNode declaration) {
        String text = declaration.getText();
        int start = declaration.getSymbol().getStartIndex();
        // The end is exclusive: a declaration "page 10 {" starting at offset 100 gives 100..104.
        return new Range(start, start + text.split("\\s+")[0].length());
    }

    /**
     * The external id: the text inside the quotes if there are any, else the second word.
     */
    public static Range externalIDValueRange(TerminalNode declaration) {
        String text = declaration.getText();
        int start = declaration.getSymbol().getStartIndex();
        int firstQuote = text.indexOf('"');
        // A quote at index 0 is not used, since the text starts with the type keyword. The range
        // runs from just after the first quote to the last quote (exclusive), so a quote between
        // them is part of the id.
        if (firstQuote > 0) {
            return new Range(start + firstQuote + 1, start + text.lastIndexOf('"'));
        }
        String type = text.split("\\s+")[0];
        int idStart = type.length();
        // There must be a non-space character after the keyword, or charAt throws.
        while (Character.isWhitespace(text.charAt(idStart))) {
            idStart++;
        }
        int idEnd = idStart;
        // The id ends at whitespace, at an opening brace or at the end of the text: "page 10{" at
        // offset 0 gives 5..7.
        while (idEnd < text.length() && !Character.isWhitespace(text.charAt(idEnd)) && text.charAt(idEnd) != '{') {
            idEnd++;
        }
        return new Range(start + idStart, start + idEnd);
    }
}
