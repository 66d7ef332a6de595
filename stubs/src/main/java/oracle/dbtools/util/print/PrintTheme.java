// Stands in for the host's table themes; EMPTY draws no borders, only spaces between columns.
package oracle.dbtools.util.print;

public enum PrintTheme {
    EMPTY;

    public static PrintTheme getTheme(String name) {
        return valueOf(name.toUpperCase());
    }
}
