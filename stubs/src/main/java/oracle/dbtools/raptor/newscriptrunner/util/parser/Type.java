// Stands in for the host parser's command type: name, synonyms, options, grammar and help containers.
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

public class Type {
    private static final Pattern WORD = Pattern.compile("\"[^\"]*\"|\\S+");

    private final Id id;
    private final Set<String> synonyms = new LinkedHashSet<>();
    final List<Option> options = new ArrayList<>();
    final List<HelpContainer> helpContainers = new ArrayList<>();
    Factory.Grammar grammar;

    Type(Id id) {
        this.id = id;
        synonyms.add(id.getName());
    }

    /** An option of the command: its id, its spellings and whether it is a flag without a value. */
    static final class Option {
        final Id id;
        final List<String> spellings;
        final boolean flag;

        Option(Id id, List<String> spellings, boolean flag) {
            this.id = id;
            this.spellings = spellings;
            this.flag = flag;
        }
    }

    public Id getId() {
        return id;
    }

    public String getName() {
        return id.getName();
    }

    public Supplier<Collection<String>> getSynonyms() {
        return () -> synonyms;
    }

    /** Sub-commands; this stand-in's Factory builds none. */
    public Collection<Type> getNestedTypes() {
        return List.of();
    }

    public List<HelpContainer> getHelpContainers() {
        return helpContainers;
    }

    /** Splits a typed statement into words; a double-quoted run stays one word, quotes kept. */
    public static List<String> words(String statement) {
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(statement);
        while (m.find()) {
            words.add(m.group());
        }
        return words;
    }

    /** True when the word names this command (its name or an abbreviation, any case). */
    public boolean isNamedBy(String word) {
        return synonyms.stream().anyMatch(word::equalsIgnoreCase);
    }

    /** Parses the words typed after the command name; throws IllegalArgumentException on bad input. */
    public ParsedCommand parse(List<String> words, Environment environment) {
        Map<Id, Object> values = new HashMap<>();
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            Option option = options.stream()
                    .filter(o -> o.spellings.stream().anyMatch(word::equalsIgnoreCase)).findFirst().orElse(null);
            if (option == null) {
                rest.add(word);
            } else if (option.flag) {
                values.put(option.id, Boolean.TRUE);
            } else if (i + 1 < words.size()) {
                values.put(option.id, words.get(++i));
            } else {
                throw new IllegalArgumentException("Option " + word + " of " + getName() + " needs a value");
            }
        }
        Object grammarValue = null;
        if (grammar != null) {
            grammarValue = grammar.parse(rest, environment);
        } else if (!rest.isEmpty()) {
            throw new IllegalArgumentException("Unknown option " + rest.get(0) + " for " + getName());
        }
        return new ParsedCommand(this, values, grammarValue);
    }
}
