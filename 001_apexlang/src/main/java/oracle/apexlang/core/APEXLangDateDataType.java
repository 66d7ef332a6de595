/*
 * Holds a date-time property value as its raw text, checks it against a strict ISO-like pattern
 * and renders it as a PL/SQL to_date call.
 */
package oracle.apexlang.core;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangDateDataType extends APEXLangDataType {


    private String outputType;

    public APEXLangDateDataType(String data, String outputType) {
        super(data);
        this.outputType = outputType;
    }

    public String toPlSql(String template, String bindVariable) {
        // The inner replaceAllSafely call fills :dateValue in the to_date expression with the
        // quote-doubled text, and the outer call fills the bind variable in the template.
        return Transpiler.replaceAllSafely(template, bindVariable, Transpiler.replaceAllSafely("to_date(':dateValue', 'YYYY-MM-DD\"T\"HH24:MI:SS')", ":dateValue", data.replaceAll("'", "''")));
    }

    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangException {
        try {
            // The same fields as the to_date mask above: no fraction of a second, no offset or zone
            LocalDate.parse(data, DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm[:ss]").withResolverStyle(ResolverStyle.STRICT));
        } catch (DateTimeParseException e) {
            throw new APEXLangException( "Invalid date: " + data + " Example of valid format is 2011-12-03T10:15:30");
        }
    }

    @Override
    public String toString() {
        return data;
    }
}
