package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A property group, keyed by its id in the metadata's groups section.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group {

  /**
   * This is null when the entry has no name key; the entry's other keys are ignored.
   */
  private String name;

  // getters

  public String getName() {
    return name;
  }

  // setters

  public void setName(final String name) {
    this.name = name;
  }
}
