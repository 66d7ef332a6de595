/*
 * Base for typed property values: subclasses keep the raw text in data, add their own checks in
 * validateImpl and render themselves into a PL/SQL template through toPlSql.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public abstract class APEXLangDataType {

    protected String data;

    protected APEXLangDataType(String data) {
        this.data = data;
    }

    public final void validate(Property property, PropertyType propertyType) throws APEXLangException {
        // Null data fails here, so validateImpl never runs on it.
        if (data == null) {
            throw new APEXLangException("Missing data value for datatype");
        }

        validateImpl(property, propertyType);
    }
    protected abstract void validateImpl(Property property, PropertyType propertyType) throws APEXLangException;
    public abstract String toPlSql(String template, String bindVariable);

}
