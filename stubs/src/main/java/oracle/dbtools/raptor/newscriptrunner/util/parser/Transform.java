// Stands in for the host parser's transform: turns the nodes a grammar expression matched into a value.
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;

@FunctionalInterface
public interface Transform<T> {
    T apply(List<Node> nodes, TransformContext context, Environment environment);
}
