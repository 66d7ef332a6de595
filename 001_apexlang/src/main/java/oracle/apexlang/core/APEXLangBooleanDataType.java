/*
 * Holds a boolean property value and renders it either as a PL/SQL boolean literal or as the
 * configured yes or no value. Only the exact text true counts as true. validateImpl rejects
 * anything other than true or false before rendering.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangBooleanDataType extends APEXLangDataType {

    private boolean internalBoolean;
    private String yesValue;
    private String noValue;
    private String outputType;

    public APEXLangBooleanDataType(String data, String yesValue, String noValue, String outputType) {
        super(data);
        this.internalBoolean = "true".equals(data);
        this.yesValue = yesValue;
        this.noValue = noValue;
        this.outputType = outputType;
    }

    public String toPlSql(String template, String bindVariable) {

        // boolean literal by default; string and number outputs use the yes/no values
        String result = internalBoolean ? "true" : "false";

        // A null output type takes the string path, so by default the quoted yes or no value is
        // rendered rather than the literal; any quote inside it is doubled.
        if (outputType == null || outputType.equals("string")) {
            result = internalBoolean ? "'" + yesValue.replaceAll("'", "''") + "'" : "'" + noValue.replaceAll("'", "''") + "'";
        }

        if (outputType != null && outputType.equals("number")) {
            result = internalBoolean ? yesValue : noValue;
        }

        return Transpiler.replaceAllSafely(template, bindVariable, result);
    }

    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangException {
        if (!("true".equals(data) || "false".equals(data))) {
            throw new APEXLangException("Invalid boolean type: " + data);
        }
    }

    @Override
    public String toString() {
        // Returns the configured yes or no value, not the text true or false.
        return internalBoolean ? yesValue : noValue;
    }

    public boolean booleanValue() {
        return internalBoolean;
    }
}
