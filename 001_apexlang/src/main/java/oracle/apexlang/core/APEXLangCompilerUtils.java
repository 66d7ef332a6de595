package oracle.apexlang.core;

import java.util.Arrays;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;

/**
 * Evaluates the metadata's dependingOn rules against a component's parameters.
 */
public class APEXLangCompilerUtils {

    /**
     * A missing rule always holds. A group holds when all its conditions hold, or any of them when
     * its type is OR. A leaf tests a parameter of the component, or of its nearest ancestor of the
     * leaf's component type.
     */
    public static boolean isParameterVisibleAccordingDependOnRule(Component component, ComponentType.DependingOn dependingOn, Metametadata metametadata) {
        if (dependingOn == null) {
            return true;
        }
        if (dependingOn.getConditions() != null && dependingOn.getConditions().length > 0) {
            // any is the result that stops the loop: OR stops at the first true condition,
            // anything else at the first false one.
            boolean any = "OR".equalsIgnoreCase(dependingOn.getType());
            for (ComponentType.DependingOn condition : dependingOn.getConditions()) {
                if (isParameterVisibleAccordingDependOnRule(component, condition, metametadata) == any) {
                    return any;
                }
            }
            // No condition stopped the loop: an AND group holds, an OR group fails; OR of false
            // and false gives false.
            return !any;
        }
        // A leaf without a property constrains nothing.
        if (dependingOn.getPropertyId() == null) {
            return true;
        }
        Component owner = component;
        // Walks up to the nearest component of the leaf's type; a leaf without a type tests the
        // component itself. With no such ancestor the value is null.
        while (owner != null && dependingOn.getComponentTypeId() != null && !dependingOn.getComponentTypeId().equals(owner.getTypeId())) {
            owner = owner.getParent();
        }
        ComponentParameter parameter = owner == null ? null : owner.getParameters().get(dependingOn.getPropertyId());
        String value = parameter == null ? null : parameter.getValue();
        String operator = dependingOn.getOperator() == null ? "EQUALS" : dependingOn.getOperator();
        // A null value is never listed, so an unset parameter fails EQUALS and passes NULL.
        boolean listed = value != null && dependingOn.getValues() != null && Arrays.asList(dependingOn.getValues()).contains(value);
        switch (operator) {
            case "NULL":
                return value == null;
            case "NOT_NULL":
                return value != null;
            case "NOT_EQUALS":
            case "NOT_IN_LIST":
                // An unset parameter fails here too: only a set value outside the list passes.
                return value != null && !listed;
            default:
                // EQUALS, IN_LIST and any unknown operator all test membership in the list.
                return listed;
        }
    }
}
