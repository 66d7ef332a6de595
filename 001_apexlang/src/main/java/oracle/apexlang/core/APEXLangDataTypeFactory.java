/*
 * Turns a written value into a typed data object chosen by the metadata's data type name. A single
 * value becomes a boolean, integer, number, date or string type, and a null or unknown type name
 * falls back to string. An array value is split on new lines into one typed item per line and
 * wrapped, with its delimiter, in an array type.
 */
package oracle.apexlang.core;

import java.util.Arrays;

/**
 * Builds the data type object for a written value from the metadata's data type name.
 */
public class APEXLangDataTypeFactory {

    public static APEXLangDataType createDataType(String value, String dataType, String outputType) throws APEXLangException {
        // The short form passes empty yes and no values and is never an array.
        return createDataType(value, dataType, "", "", outputType, false, null);
    }

    /**
     * An array value holds its items separated by new lines; each item gets the element type.
     */
    public static APEXLangDataType createDataType(String value, String dataType, String yesValue, String noValue, String outputType, boolean isArray, String multivalueDelimiter) throws APEXLangException {
        // A null value is rejected with the checked exception instead of becoming an empty item.
        if (value == null) {
            throw new APEXLangException("Missing data value for datatype");
        }
        if (isArray) {
            APEXLangDataType[] items = new APEXLangDataType[0];
            // An empty value gives an array with no items, not one empty item, while "a\nb" gives
            // two items, "a" and "b".
            if (!value.isEmpty()) {
                items = Arrays.stream(value.split("\n")).map(item -> createElement(item, dataType, yesValue, noValue, outputType)).toArray(APEXLangDataType[]::new);
            }
            return new APEXLangArrayDataType(items, multivalueDelimiter);
        }
        return createElement(value, dataType, yesValue, noValue, outputType);
    }

    private static APEXLangDataType createElement(String value, String dataType, String yesValue, String noValue, String outputType) {
        if (dataType == null) {
            return new APEXLangStringDataType(value, outputType);
        }
        switch (dataType) {
            case "boolean":
                return new APEXLangBooleanDataType(value, yesValue, noValue, outputType);
            case "integer":
                return new APEXLangIntegerDataType(value, outputType);
            case "number":
                return new APEXLangNumberDataType(value, outputType);
            case "date":
                return new APEXLangDateDataType(value, outputType);
            default:
                return new APEXLangStringDataType(value, outputType);
        }
    }
}
