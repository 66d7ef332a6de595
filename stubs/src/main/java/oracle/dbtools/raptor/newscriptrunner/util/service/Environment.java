// Stands in for the host's service environment, handed to grammar transforms and help builders.
package oracle.dbtools.raptor.newscriptrunner.util.service;

public class Environment {
}
