package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of a list of values: the name written in source and the value it returns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LOVValue {

  private String name;
  /**
   * The JSON key is "r", taken from getR and setR.
   */
  private String r;
  /**
   * Both flags read as false when their keys are absent.
   */
  private boolean deprecated;
  private boolean internal;

  // getters

  public String getName() {
    return name;
  }

  public String getR() {
    return r;
  }

  public boolean isDeprecated() {
    return deprecated;
  }

  public boolean isInternal() {
    return internal;
  }

  // setters

  public void setName(final String name) {
    this.name = name;
  }

  public void setR(final String r) {
    this.r = r;
  }

  public void setDeprecated(final boolean deprecated) {
    this.deprecated = deprecated;
  }

  public void setInternal(final boolean internal) {
    this.internal = internal;
  }
}
