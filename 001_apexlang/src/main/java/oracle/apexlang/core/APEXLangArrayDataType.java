/*
 * Represents a multi-valued property value as an array of element data types that share one
 * delimiter. toPlSql renders the elements' toString forms as a PL/SQL string expression and passes
 * it to Transpiler.replaceAllSafely. validateImpl checks each element against the same property,
 * and toString joins the elements with the delimiter.
 */
package oracle.apexlang.core;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangArrayDataType extends APEXLangDataType {

    private APEXLangDataType[] arrayData;
    private String multivalueDelimiter;

    public APEXLangArrayDataType(APEXLangDataType[] data, String multivalueDelimiter) {
        // An empty string rather than null lets the base validate null check pass; the real values
        // are kept in arrayData.
        super("");
        this.arrayData = data;
        this.multivalueDelimiter = multivalueDelimiter;
    }


    public String toPlSql(String template, String bindVariable) {

        List<String> preparedData = Arrays.stream(arrayData).map(element -> element.toString()).collect(Collectors.toList());
        // A newline delimiter produces one quoted literal per element, with quotes doubled,
        // instead of one long literal.
        if ("\n".equals(multivalueDelimiter)) {
            String separator = ",\n";
            String constantList = preparedData.stream().map(line -> "'"+line.replaceAll("'", "''")+"'").collect(Collectors.joining(separator));
            return Transpiler.replaceAllSafely(template, bindVariable, "wwv_flow_string.join(wwv_flow_t_varchar2(" + constantList + "))");
        } else {
            // Here quotes are doubled after joining, so elements a and b'c with delimiter : become
            // 'a:b''c'.
            return Transpiler.replaceAllSafely(template, bindVariable, "'" + String.join(multivalueDelimiter, preparedData).replaceAll("'", "''") + "'");
        }

    }

    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangException {

        for (APEXLangDataType dt : arrayData) {
            dt.validate(property, propertyType);
        }

    }

    public APEXLangDataType[] getData() {
        return arrayData;
    }

    @Override
    public String toString() {
        return Arrays.stream(arrayData).map(Object::toString).collect(Collectors.joining(multivalueDelimiter));
    }
}
