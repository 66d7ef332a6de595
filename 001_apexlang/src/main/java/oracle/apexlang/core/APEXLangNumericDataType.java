package oracle.apexlang.core;

/**
 * A data type that holds a number.
 */
public interface APEXLangNumericDataType {

    /**
     * Lets callers read a typed value as a number whatever its concrete type.
     */
    Number getNumber();
}
