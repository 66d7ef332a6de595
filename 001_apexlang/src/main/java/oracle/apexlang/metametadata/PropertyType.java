/*
 * Holds how a property's values are typed, as a plain mutable bean that Jackson fills through its
 * setters and that callers read through its getters. The class-level annotation makes Jackson skip
 * JSON keys without a matching field instead of failing. No field is checked or given a default,
 * so any key absent from the input stays null, and multiLine stays false.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * How the values of a property are typed: the data type, and for text whether it spans lines and in
 * which language.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PropertyType {

  private String dataType;
  /**
   * A primitive, so a missing multiLine key reads as false rather than null.
   */
  private boolean multiLine;
  private String language;
  /**
   * The yes, no and delimiter defaults are plain strings kept exactly as read, with no parsing or
   * validation here.
   */
  private String defaultYesValue;
  private String defaultNoValue;
  private String defaultMultiValueDelimiter;

  // getters

  public String getDataType() {
    return dataType;
  }

  public boolean isMultiLine() {
    return multiLine;
  }

  public String getLanguage() {
    return language;
  }

  public String getDefaultYesValue() {
    return defaultYesValue;
  }

  public String getDefaultNoValue() {
    return defaultNoValue;
  }

  public String getDefaultMultiValueDelimiter() {
    return defaultMultiValueDelimiter;
  }

  // setters

  public void setDataType(final String dataType) {
    this.dataType = dataType;
  }

  public void setMultiLine(final boolean multiLine) {
    this.multiLine = multiLine;
  }

  public void setLanguage(final String language) {
    this.language = language;
  }

  public void setDefaultYesValue(final String defaultYesValue) {
    this.defaultYesValue = defaultYesValue;
  }

  public void setDefaultNoValue(final String defaultNoValue) {
    this.defaultNoValue = defaultNoValue;
  }

  public void setDefaultMultiValueDelimiter(final String defaultMultiValueDelimiter) {
    this.defaultMultiValueDelimiter = defaultMultiValueDelimiter;
  }
}
