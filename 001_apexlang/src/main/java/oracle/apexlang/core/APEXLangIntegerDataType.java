/*
 * Holds an integer property value parsed into a BigInteger and checks it against the property's
 * minimum, maximum and digit-length limits. A value that fails to parse leaves number null, and
 * validateImpl reports it as invalid before any range check reads number. toPlSql and toString use
 * the parsed number, so a leading plus sign or leading zeros in the input, as in 007, do not
 * appear in the output.
 */
package oracle.apexlang.core;

import java.math.BigInteger;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangIntegerDataType extends APEXLangDataType implements APEXLangNumericDataType {

    private BigInteger number;
    private String outputType;

    public APEXLangIntegerDataType(String data, String outputType) {
        super(data);
        this.outputType = outputType;
        try {
            number = new BigInteger(data);
        } catch (NumberFormatException e) {
        }
    }

    public String toPlSql(String template, String bindVariable) {
        // Only a non-null output type other than string gives a bare number; a null or string
        // output type quotes it, so 42 becomes '42'.
        if(outputType != null && !outputType.equals("string")){
            return Transpiler.replaceAllSafely(template, bindVariable, "" + number);
        }else{
            return Transpiler.replaceAllSafely(template, bindVariable, "'" + number +"'");
        }
    }

    @Override
    public String toString() {
        return "" + number;
    }

    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangException {
        try {
            new BigInteger(data);
        } catch (NumberFormatException e) {
            throw new APEXLangException("Invalid integer: " + data);
        }

        if (property.getMinValue() != null && BigInteger.valueOf(property.getMinValue().intValue()).compareTo(number) > 0) {
            throw new APEXLangException("Integer out of range: " + number + ". Valid integer between (" + property.getMinValue() + " - " + property.getMaxValue() + ")");
        }
        if (property.getMaxValue() != null && BigInteger.valueOf(property.getMaxValue().intValue()).compareTo(number) < 0) {
            throw new APEXLangException("Integer out of range: " + number + ". Valid integer between (" + property.getMinValue() + " - " + property.getMaxValue() + ")");
        }

        if (property.getMaxLen() != null) {
            int maxlen = property.getMaxLen();
            // The minus sign does not count as a digit: with maxLen 3, -123 passes and 1234 fails.
            if (data.startsWith("-")) {
                maxlen++;
            }

            if (data.length() > maxlen) {
                throw new APEXLangException("Integer max digit length exceeded : " + data.length() + ". Max digit length is " + property.getMaxLen());
            }
        }
    }

    @Override
    public Number getNumber() {
        return number;
    }
}
