// Stands in for a database with the application platform installed, which can't be had here: a
// java.sql.Connection that keeps every statement it is sent and answers success, unless a caller
// has armed it to fail a statement with a given error text.
package standin.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInDatabase {

    private final List<String> statements = new ArrayList<>();
    private final Map<String, String> armedFailures = new LinkedHashMap<>();

    /**
     * The next statement containing the given text fails with a SQLException carrying errorText.
     */
    public void failStatementContaining(String text, String errorText) {
        armedFailures.put(text, errorText);
    }

    /**
     * Every statement sent so far, in order, including a failed one.
     */
    public List<String> statements() {
        return statements;
    }

    public Connection connection() {
        return (Connection) proxy(Connection.class, (p, method, args) -> {
            switch (method.getName()) {
                case "createStatement":
                    return statement();
                // Any method but createStatement throws here, even close and isClosed, which a
                // JDBC driver's connection supports.
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private Statement statement() {
        return (Statement) proxy(Statement.class, (p, method, args) -> {
            switch (method.getName()) {
                case "execute":
                    run((String) args[0]);
                    return false;
                case "close":
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private void run(String sql) throws SQLException {
        statements.add(sql);
        for (Map.Entry<String, String> failure : armedFailures.entrySet()) {
            if (sql.contains(failure.getKey())) {
                armedFailures.remove(failure.getKey());
                throw new SQLException(failure.getValue());
            }
        }
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(StandInDatabase.class.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
