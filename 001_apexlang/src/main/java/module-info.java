/**
 * Exports three packages, passes its logging, ANTLR and Jackson dependencies on to reading
 * modules, and opens metametadata for reflective access.
 */
module oracle.dbtools.apexlang.compiler {
    requires transitive java.logging;
    requires transitive org.antlr.antlr4.runtime;
    requires transitive com.fasterxml.jackson.databind;
    requires static lombok;
    exports oracle.apexlang;
    exports oracle.apexlang.core;
    exports oracle.apexlang.metametadata;
    opens oracle.apexlang.metametadata;
}
