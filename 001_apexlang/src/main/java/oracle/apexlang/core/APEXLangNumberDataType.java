/*
 * Holds a decimal property value parsed into a Double and checks it against the property's bounds
 * and digit-length limit. An unparsable value leaves number null and is rejected by validateImpl
 * before the range checks. toString returns the original text, but toPlSql renders the Double, so
 * input 1 comes out as 1.0 and 1e3 as 1000.0.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangNumberDataType extends APEXLangDataType implements APEXLangNumericDataType{

    private Double number;
    private String outputType;

    public APEXLangNumberDataType(String data, String outputType) {
        super(data);
        try {
            number = Double.parseDouble(data);
        } catch (NumberFormatException e) {
        }
        this.outputType = outputType;
    }

    @Override
    public String toPlSql(String template, String bindVariable) {
        // A null template yields an empty string instead of a substitution.
        if(template == null)
            return "";

        // As in the integer type, a null or string output type quotes the value, and any other
        // output type leaves it bare.
        if(outputType != null && !outputType.equals("string")){
            return Transpiler.replaceAllSafely(template, bindVariable, "" + number);
        }else{
            return Transpiler.replaceAllSafely(template, bindVariable, "'" + number +"'");
        }
    }

    @Override
    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangException {

        try {
            // Double.parseDouble also accepts forms such as 1e3, which pass this check.
            Double.parseDouble(data);
        }
        catch (NumberFormatException nfe) {
            throw new APEXLangException("Invalid number: " + data);
        }

        if (property.getMinValue() != null && property.getMinValue().compareTo(number) > 0) {
            throw new APEXLangException("Number out of range: " + number + ". Valid number between (" + property.getMinValue() + " - " + property.getMaxValue() + ")");
        }
        if (property.getMaxValue() != null && property.getMaxValue().compareTo(number) < 0) {
            throw new APEXLangException("Number out of range: " + number + ". Valid number between (" + property.getMinValue() + " - " + property.getMaxValue() + ")");
        }

        if (property.getMaxLen() != null) {
            int maxlen = property.getMaxLen();

            // handle minus character if present
            if (data.startsWith("-")) {
                maxlen++;
            }

            // handle period . if present
            if (data.contains(".")) {
                // With maxLen 4, -12.34 has 6 characters against a raised limit of 6 and passes.
                maxlen++;
            }

            if (data.length() > maxlen) {
                throw new APEXLangException( "Number max digit length exceeded. Max digit length is "+property.getMaxLen());
            }
        }
    }

    @Override
    public String toString() {
        return data;
    }

    @Override
    public Number getNumber() {
        return number;
    }
}
