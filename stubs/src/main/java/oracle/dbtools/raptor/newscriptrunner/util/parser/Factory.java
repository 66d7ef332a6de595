// Stands in for the host parser's builder: declares command types and their grammars, and parses
// typed words against a grammar by trying every way its expressions can match (with backtracking).
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;

public final class Factory {

    private Factory() {
    }

    public static TypeBuilder type(Id id) {
        return new TypeBuilder(id);
    }

    public static GrammarBuilder grammar() {
        return new GrammarBuilder();
    }

    public static Rule rule(Id id) {
        return new Rule(id);
    }

    public static Expr choice(Expr... alternatives) {
        return new Expr() {
            @Override
            List<Match> match(Grammar g, List<String> words, int pos, Environment env) {
                List<Match> matches = new ArrayList<>();
                for (Expr alternative : alternatives) {
                    matches.addAll(alternative.match(g, words, pos, env));
                }
                return matches;
            }

            @Override
            void helpIds(Grammar g, List<String> out) {
                Arrays.stream(alternatives).forEach(e -> e.helpIds(g, out));
            }
        };
    }

    public static Expr ref(Id id) {
        return new Expr() {
            @Override
            List<Match> match(Grammar g, List<String> words, int pos, Environment env) {
                return g.rules.get(id).expr.match(g, words, pos, env);
            }

            @Override
            void helpIds(Grammar g, List<String> out) {
                g.rules.get(id).helpIds(g, out);
            }
        };
    }

    /** All expressions in order; the transform turns their nodes into this expression's value. */
    public static Expr seq(Transform<?> transform, Expr... exprs) {
        return new Expr() {
            @Override
            List<Match> match(Grammar g, List<String> words, int pos, Environment env) {
                List<List<Node>> partial = new ArrayList<>(List.of(new ArrayList<>()));
                List<Integer> ends = new ArrayList<>(List.of(pos));
                for (Expr expr : exprs) {
                    List<List<Node>> nextPartial = new ArrayList<>();
                    List<Integer> nextEnds = new ArrayList<>();
                    for (int i = 0; i < partial.size(); i++) {
                        for (Match m : expr.match(g, words, ends.get(i), env)) {
                            List<Node> nodes = new ArrayList<>(partial.get(i));
                            nodes.add(m.node);
                            nextPartial.add(nodes);
                            nextEnds.add(m.end);
                        }
                    }
                    partial = nextPartial;
                    ends = nextEnds;
                }
                List<Match> matches = new ArrayList<>();
                for (int i = 0; i < partial.size(); i++) {
                    matches.add(new Match(apply(transform, partial.get(i), env), ends.get(i)));
                }
                return matches;
            }

            @Override
            void helpIds(Grammar g, List<String> out) {
                Arrays.stream(exprs).forEach(e -> e.helpIds(g, out));
            }
        };
    }

    /** The expression repeated zero or more times, longest first; the transform gets every repeat's node. */
    public static Expr star(Transform<?> transform, Expr expr) {
        return new Expr() {
            @Override
            List<Match> match(Grammar g, List<String> words, int pos, Environment env) {
                List<Match> matches = new ArrayList<>();
                repeat(g, words, pos, env, new ArrayList<>(), matches);
                return matches;
            }

            private void repeat(Grammar g, List<String> words, int pos, Environment env, List<Node> nodes,
                                List<Match> out) {
                for (Match m : expr.match(g, words, pos, env)) {
                    if (m.end > pos) {
                        List<Node> more = new ArrayList<>(nodes);
                        more.add(m.node);
                        repeat(g, words, m.end, env, more, out);
                    }
                }
                out.add(new Match(apply(transform, nodes, env), pos));
            }

            @Override
            void helpIds(Grammar g, List<String> out) {
                expr.helpIds(g, out);
            }
        };
    }

    /** A keyword, matched in any case. */
    public static Terminal word(String word) {
        return new Terminal(word, word);
    }

    /** Any one word, whose text is the value. */
    public static Terminal var(String name) {
        return new Terminal(name, null);
    }

    private static Node apply(Transform<?> transform, List<Node> nodes, Environment env) {
        return new Node(transform.apply(nodes, new TransformContext(), env));
    }

    /** One way an expression matched: its node and the position after the words it used. */
    static final class Match {
        final Node node;
        final int end;

        Match(Node node, int end) {
            this.node = node;
            this.end = end;
        }
    }

    /** A grammar expression. */
    public abstract static class Expr {
        String helpId;

        abstract List<Match> match(Grammar g, List<String> words, int pos, Environment env);

        /** Adds the help ids of this expression and of those it holds, in order. */
        void helpIds(Grammar g, List<String> out) {
            if (helpId != null) {
                out.add(helpId);
            }
        }
    }

    /** A keyword or a variable: matches one word. */
    public static final class Terminal extends Expr {
        private final String name;
        private final String keyword;

        Terminal(String name, String keyword) {
            this.name = name;
            this.keyword = keyword;
        }

        /** Gives this word a help section named after it. */
        public Terminal helpId() {
            return helpId(name);
        }

        public Terminal helpId(String id) {
            helpId = id;
            return this;
        }

        @Override
        List<Match> match(Grammar g, List<String> words, int pos, Environment env) {
            if (pos < words.size() && (keyword == null || keyword.equalsIgnoreCase(words.get(pos)))) {
                return List.of(new Match(new Node(words.get(pos)), pos + 1));
            }
            return List.of();
        }
    }

    /** A named rule of a grammar; the first rule added is where parsing starts. */
    public static final class Rule {
        private final Id id;
        private boolean helpId;
        private Expr expr;

        Rule(Id id) {
            this.id = id;
        }

        /** Gives this rule a help section named after its id. */
        public Rule helpId() {
            helpId = true;
            return this;
        }

        /** Marks the rule as yielding its expression's node itself; every rule does so in this stand-in. */
        public Rule flattened() {
            return this;
        }

        public Rule eq(Expr expr) {
            this.expr = expr;
            return this;
        }

        void helpIds(Grammar g, List<String> out) {
            if (helpId) {
                out.add(id.getName());
            }
            expr.helpIds(g, out);
        }
    }

    public static final class GrammarBuilder {
        private final Grammar grammar = new Grammar();

        public GrammarBuilder dataType(Class<?> dataType) {
            grammar.dataType = dataType;
            return this;
        }

        public GrammarBuilder defaultValue(Object value) {
            grammar.defaultValue = value;
            return this;
        }

        public GrammarBuilder add(Rule rule) {
            grammar.rules.put(rule.id, rule);
            return this;
        }

        public Grammar build() {
            return grammar;
        }
    }

    /** A command's grammar: its rules, the type of value it yields and the value when it yields none. */
    public static final class Grammar {
        private final Map<Id, Rule> rules = new LinkedHashMap<>();
        private Class<?> dataType = Object.class;
        private Object defaultValue;

        Object parse(List<String> words, Environment env) {
            Rule start = rules.values().iterator().next();
            for (Match m : start.expr.match(this, words, 0, env)) {
                if (m.end == words.size()) {
                    Object value = m.node.getValue() != null ? m.node.getValue() : defaultValue;
                    return dataType.cast(value);
                }
            }
            throw new IllegalArgumentException("Invalid syntax: " + String.join(" ", words));
        }

        /** The help ids of the grammar, from its first rule down. */
        List<String> helpIds() {
            List<String> out = new ArrayList<>();
            rules.values().iterator().next().helpIds(this, out);
            return out;
        }
    }

    public static final class TypeBuilder {
        private final Type type;

        TypeBuilder(Id id) {
            type = new Type(id);
        }

        public TypeBuilder abbrevs(String... abbrevs) {
            type.getSynonyms().get().addAll(Arrays.asList(abbrevs));
            return this;
        }

        public TypeBuilder addHelpContainer(HelpContainer container) {
            type.helpContainers.add(container);
            return this;
        }

        public TypeBuilder set(Grammar grammar) {
            type.grammar = grammar;
            return this;
        }

        /** An option taking the next word as its value. */
        public TypeBuilder option(Id id, String... spellings) {
            type.options.add(new Type.Option(id, List.of(spellings), false));
            return this;
        }

        /** An option without a value. */
        public TypeBuilder flag(Id id, String... spellings) {
            type.options.add(new Type.Option(id, List.of(spellings), true));
            return this;
        }

        public Type build() {
            return type;
        }
    }
}
