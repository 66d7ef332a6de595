/*
 * APEXLang source (.apx) grammar.
 *
 *   page 1 "Home" {            component: type keyword, then an id word and/or a "quoted id", then {
 *       name: Home             parameter: key: value (one per line; the value runs to the line end)
 *       items: [a, "b c"]      array: key: [ ... ], items split on commas or new lines (may span lines)
 *       source: ```plsql       multi-line text: key: ```tag ... ``` (may span lines; \``` escapes)
 *           null;
 *       ```
 *       identification {      group: one word then { ; it holds only parameters
 *           title: Home
 *       }
 *       region r1 { ... }      nested component: a child of the enclosing one
 *   }
 *   // comment                 line comments start with //
 *
 * A component opener always has an id after its type (a bare id is followed by a space before {);
 * a single word before { opens a group.
 * Any other line is one BAD_LINE token, which the parser reports as a syntax error.
 */
grammar APEXLang;

program: padded_component* EOF;

padded_component: component;

component: COMPONENT_DECLARATION componentBody;

componentBody: (paramLine | componentBodyGroup | padded_component)* CLOSE_GROUP;

componentBodyGroup: GROUP_IDENTIFICATION paramLine* CLOSE_GROUP;

paramLine: ARRAY | LINE_UNKNOWN;

COMMENT: '//' ~[\r\n]* -> skip;

COMPONENT_DECLARATION: WORD [ \t]+ (ID [ \t]+ (QUOTED [ \t]*)? | QUOTED [ \t]*) '{';

GROUP_IDENTIFICATION: WORD [ \t]* '{';

CLOSE_GROUP: '}';

ARRAY: KEY [ \t]* ':' [ \t]* '[' (~[\]"] | QUOTED)* ']';

LINE_UNKNOWN: KEY [ \t]* ':' [ \t]* '```' (~[`\\] | '\\' . | '`' ~'`' | '``' ~'`')* '```'
            | KEY [ \t]* ':' ~[\r\n]*;

WS: [ \t\r\n]+ -> skip;

BAD_LINE: ~[ \t\r\n{}] ~[\r\n{}]*;

fragment WORD: [a-zA-Z_] [a-zA-Z0-9_]*;
fragment KEY: [a-zA-Z_] [a-zA-Z0-9_\-]*;
fragment ID: ~[ \t\r\n{}":]+;
fragment QUOTED: '"' ('\\' . | ~["\\\r\n])* '"';
