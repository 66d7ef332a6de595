/*
 * Holds a text property value; setData strips surrounding double quotes or normalizes multi-line
 * text. The value is then validated against the property's length, line, case, regex and
 * restricted-character rules. toPlSql renders it by output type: bare for integer, number and
 * blob, a boolean literal for boolean, a joined list of quoted lines for multi-line text, or a
 * quoted literal for single-line text. The setters for the central flag, reference app id, not
 * flag and plugin identifier supply extra placeholders that only the single-line path fills, so
 * they must be called before toPlSql.
 */
package oracle.apexlang.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangStringDataType extends APEXLangDataType {

    private String outputType;
    private boolean isCentral;
    private String refAppId;
    private boolean notFlag;
    private boolean supportsNotFlag;
    private String pluginExternalIdentifier;
    private boolean valueIsMLT;
    private static final String UPPER_TEXT_CASE_RULE = "UPPER";
    private static final String LOWER_TEXT_CASE_RULE = "LOWER";
    /**
     * Maps a restricted-characters rule name to a pattern; a match anywhere in the value rejects
     * it, and a name not in the map imposes no check.
     */
    private static final Map<String, Pattern> restrictedChars = new HashMap<>();

    static {
        restrictedChars.put("US_ONLY", Pattern.compile("[^a-zA-Z0-9 ]"));
        restrictedChars.put("US_ONLY_NO_SPACE", Pattern.compile("[^a-zA-Z0-9]"));
        restrictedChars.put("US_ONLY_UNDERSCORE_NO_SPACE", Pattern.compile("[^a-zA-Z0-9_]"));
        restrictedChars.put("WEB_SAFE", Pattern.compile("[<>\"]"));
        restrictedChars.put("SAFE_COMPONENT_NAME", Pattern.compile("[ :&,.+?^'\"\n\r]", Pattern.MULTILINE));
        // Besides the characters above, this rule rejects a value that is a whole plain number,
        // such as 0 or -12.
        restrictedChars.put("SAFE_COMPONENT_NAME_NO_NUMBER", Pattern.compile("[ :&,.+?^'\"\n\r]|(^0$|^-?[1-9]\\d*(\\.\\d+)?$)", Pattern.MULTILINE));
    }

    public APEXLangStringDataType(String data, String outputType) {
        // Null is passed because setData computes both the stored text and the multi-line flag.
        super(null);
        setData(data);
        this.outputType = outputType;
        // These defaults let toPlSql run when no setter is called: :ref_app_id becomes empty and
        // :is_not is left untouched.
        this.refAppId = "";
        this.notFlag = false;
        this.supportsNotFlag = false;
    }

    public String toPlSql(String template, String bindVariable) {
        String result = data;

        // numbers and blobs are inserted as is, without quotes
        if(outputType != null && (outputType.equals("integer") || outputType.equals("number") || outputType.equals("blob"))){
            return Transpiler.replaceAllSafely(template, bindVariable, result);
        }

        if("boolean".equals(outputType)){
            // Only the exact value Y maps to true; anything else, including lower-case y, gives
            // false.
            result = data.equals("Y") ? "true" : "false";
            return Transpiler.replaceAllSafely(template, bindVariable, result);
        }

        if(valueIsMLT) {
            // handle MLT (multi-line texts)
            String join = Arrays.stream(data.split("\n")).map(l -> l.replaceAll("'", "''").replaceAll("\\\\```", "```")).map(l -> "'" + l + "'")
                    .collect( Collectors.joining(",\n") );
            // A clob output type uses join_clob; any other output type uses join.
            return Transpiler.replaceAllSafely(template, bindVariable, outputType != null && outputType.equals("clob") ? "wwv_flow_string.join_clob(wwv_flow_t_varchar2(\n"+join+"))" : "wwv_flow_string.join(wwv_flow_t_varchar2(\n"+join+"))");
        }else{
            // handle single line text string
            result = Transpiler.replaceAllSafely(template, bindVariable, "'"+ result.replaceAll("'", "''") +"'");

            // substitute the remaining placeholders; flags become boolean literals
            result = Transpiler.replaceAllSafely(result, ":is_central", isCentral ? "true" : "false");
            result = Transpiler.replaceAllSafely(result, ":ref_app_id", refAppId);

            if (supportsNotFlag) {
                result = Transpiler.replaceAllSafely(result, ":is_not", notFlag ? "true" : "false");
            }

            if (pluginExternalIdentifier != null) {
                // The identifier is inserted as a quoted literal with its quotes doubled.
                result = Transpiler.replaceAllSafely(result, ":plugin_external_identifier","'"+pluginExternalIdentifier.replaceAll("'", "''")+"'");
            }

            return result;
        }
    }

    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangException {
        // Length is counted in bytes of the platform default charset, so a multi-byte character
        // can exceed a limit that the character count would meet.
        if (property.getMaxLen() != null && data.getBytes().length > property.getMaxLen()) {
            throw new APEXLangException("String value too large, maximum " + property.getMaxLen() + " bytes");
        }

        if (!propertyType.isMultiLine()) {
            if (data.contains("\n") || data.contains("\r")) {
                throw new APEXLangException("Multiline text not allowed");
            }
        }

        if (UPPER_TEXT_CASE_RULE.equals(property.getTextCase())) {
            if (!data.equals(data.toUpperCase())) {
                throw new APEXLangException("String value must be upper case");
            }
        }
        else if (LOWER_TEXT_CASE_RULE.equals(property.getTextCase())) {
            if (!data.equals(data.toLowerCase())) {
                throw new APEXLangException("String value must be lower case");
            }
        }

        if (property.getValidation() != null) {
            //todo: compile regex
            Property.Validation validation = property.getValidation();
            String regex = validation.getRegExp();
            // String.matches requires the whole value to match, not just part of it.
            if (!data.matches(regex)) {
                Map<String,String> errorMap = validation.getError();
                // Only the English message is used; without one, the regex itself is reported.
                String error = errorMap == null ? null : errorMap.get("en");
                String message;
                if (error == null) {
                    message = "Property does not match regular expression: " + regex;
                }
                else {
                    message = error;
                }
                throw new APEXLangException(message);
            }
        }

        if (property.getRestrictedChars() != null) {
            Pattern pattern = restrictedChars.get(property.getRestrictedChars());
            if (pattern != null) {
                Matcher matcher = pattern.matcher(data);
                if (matcher.find())  throw new APEXLangException("String contains one or more restricted characters: " + pattern.pattern());
            }
        }
    }

    public void setData(String text){
        this.valueIsMLT = false;
        // The length check stops a lone double quote from counting as a quoted string, so it goes
        // to the normalization branch instead.
        if (text.startsWith("\"") && text.endsWith("\"") && text.length()>1) {

            this.data = text.substring(1, text.length() - 1);
        }else{
            //could potentially be MLT
            String mlt = APEXLangCompiler.getNormalizedText(text);
            if(mlt != null) {
                this.data = mlt;
                this.valueIsMLT = true;
            }else{
                this.data = text;
            }
        }

    }

    public void setSupportsNotFlag(boolean supportsNotFlag) {
        this.supportsNotFlag = supportsNotFlag;
    }
    public void setCentral(boolean isCentral) {
        this.isCentral = isCentral;
    }
    public void setRefAppId(String refAppId) {
        this.refAppId = refAppId;
    }
    public void setNotFlag(boolean notFlag) {
        this.notFlag = notFlag;
    }
    public String getRefAppId() {
        return refAppId;
    }
    public String getData(){
        return data;
    }
    public void setPluginExternalIdentifier(String pluginExternalIdentifier) {
        this.pluginExternalIdentifier = pluginExternalIdentifier;
    }


    @Override
    public String toString() {
        return data;
    }

}
