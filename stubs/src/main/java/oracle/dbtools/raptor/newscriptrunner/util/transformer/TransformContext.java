// Stands in for the host parser's transform context, handed to grammar transforms.
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

public class TransformContext {
}
