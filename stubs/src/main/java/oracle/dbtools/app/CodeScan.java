// Stands in for the code-scanning engine's entry: the rule catalogue (rules.properties beside
// this class) and the reporting of a finding unless its rule is excluded.
package oracle.dbtools.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public final class CodeScan {
    private static Map<String, String> catalogue;

    private CodeScan() {
    }

    /** Each rule's id mapped to its quoted "id: name", in id order. */
    public static Map<String, String> listRules() throws IOException {
        Map<String, String> rules = new LinkedHashMap<>();
        catalogue().forEach((id, name) -> rules.put(id, "\"" + id + ": " + name + "\""));
        return rules;
    }

    private static synchronized Map<String, String> catalogue() throws IOException {
        if (catalogue != null) {
            return catalogue;
        }
        Properties properties = new Properties();
        try (InputStream in = CodeScan.class.getResourceAsStream("rules.properties")) {
            if (in == null) {
                throw new IOException("Rule catalogue rules.properties not found");
            }
            properties.load(in);
        }
        catalogue = new TreeMap<>();
        properties.forEach((id, name) -> catalogue.put((String) id, (String) name));
        return catalogue;
    }

    /**
     * Adds a finding of the rule at the token, unless an exclusion names the rule by its id, by
     * "id: text" or by its name (any case).
     */
    static void report(Set<Issue> issues, String rule, Lexer.Token at) {
        String name;
        try {
            name = catalogue().get(rule);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String exclusion : BestPractice.getInstance().ruleExclusions) {
            String id = exclusion.contains(":") ? exclusion.substring(0, exclusion.indexOf(':')) : exclusion;
            if (id.trim().equals(rule) || exclusion.trim().equalsIgnoreCase(name)) {
                return;
            }
        }
        issues.add(new Issue(rule, name, at.line, at.column));
    }
}
