/*
 * Binds one property definition from the metadata: its key in source, its group, its type as text,
 * and the checks a value may face. These checks are the yes and no texts, a delimiter for several
 * values, numeric bounds, a length, a case, restricted characters, a regular expression and a list
 * of values. Each check field is an object or string that stays null when the metadata omits it.
 * Validation nests a pattern together with its error message per language.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.Map;

/**
 * A property as written in source: its key name within a group, its type, and its value checks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Property {

  private String name;
  /**
   * The group id and the group name are both stored, and nothing here keeps them consistent with
   * each other or with Group.
   */
  private String groupId;
  private String groupName;
  /**
   * A plain string rather than an enum, so any type name in the metadata binds without error.
   */
  private String type;
  private String yesValue;
  private String noValue;
  /**
   * Null when the property takes a single value.
   */
  private String multiValueDelimiter;
  /**
   * Boxed, so an absent bound is null rather than 0.0. Unboxing it without a null check throws
   * NullPointerException.
   */
  private Double minValue;
  private Double maxValue;
  /**
   * Boxed for the same reason as the bounds: null means the metadata gave no length.
   */
  private Integer maxLen;
  private String textCase;
  private String restrictedChars;
  /**
   * Null when the property has no pattern to match.
   */
  private Validation validation;
  private LOV lov;

  // getters

  public String getName() {
    return name;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getGroupName() {
    return groupName;
  }

  public String getType() {
    return type;
  }

  public String getYesValue() {
    return yesValue;
  }

  public String getNoValue() {
    return noValue;
  }

  public String getMultiValueDelimiter() {
    return multiValueDelimiter;
  }

  public Double getMinValue() {
    return minValue;
  }

  public Double getMaxValue() {
    return maxValue;
  }

  public Integer getMaxLen() {
    return maxLen;
  }

  public String getTextCase() {
    return textCase;
  }

  public String getRestrictedChars() {
    return restrictedChars;
  }

  public Validation getValidation() {
    return validation;
  }

  public LOV getLov() {
    return lov;
  }

  // setters

  public void setName(final String name) {
    this.name = name;
  }

  public void setGroupId(final String groupId) {
    this.groupId = groupId;
  }

  public void setGroupName(final String groupName) {
    this.groupName = groupName;
  }

  public void setType(final String type) {
    this.type = type;
  }

  public void setYesValue(final String yesValue) {
    this.yesValue = yesValue;
  }

  public void setNoValue(final String noValue) {
    this.noValue = noValue;
  }

  public void setMultiValueDelimiter(final String multiValueDelimiter) {
    this.multiValueDelimiter = multiValueDelimiter;
  }

  public void setMinValue(final Double minValue) {
    this.minValue = minValue;
  }

  public void setMaxValue(final Double maxValue) {
    this.maxValue = maxValue;
  }

  public void setMaxLen(final Integer maxLen) {
    this.maxLen = maxLen;
  }

  public void setTextCase(final String textCase) {
    this.textCase = textCase;
  }

  public void setRestrictedChars(final String restrictedChars) {
    this.restrictedChars = restrictedChars;
  }

  public void setValidation(final Validation validation) {
    this.validation = validation;
  }

  public void setLov(final LOV lov) {
    this.lov = lov;
  }

  /**
   * A regular expression the value must match, with its error message per language.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Validation {

    /**
     * Stored uncompiled, so a malformed expression only fails where it is compiled.
     */
    private String regExp;
    /**
     * Keyed by language. The map is null when omitted, and a language missing from it gives null
     * from get.
     */
    private Map<String, String> error;

    // getters

    public String getRegExp() {
      return regExp;
    }

    public Map<String, String> getError() {
      return error;
    }

    // setters

    public void setRegExp(final String regExp) {
      this.regExp = regExp;
    }

    public void setError(final Map<String, String> error) {
      this.error = error;
    }
  }
}
