/*
 * Binds one property's list of values from the metadata. type selects one of six kinds. values
 * carries listed entries and componentTypeId names a referenced type, and either can be null when
 * the metadata omits it.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * The list of values a property takes: static values, events, plugins or component references.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LOV {

  public enum LOVType {
    STATIC,
    EVENTS,
    PLUGINS,
    COMPONENT,
    PLUGIN_ACTION_TEMPLATES,
    PLUGIN_ACTION_POSITIONS
  }

  private LOVType type;
  private List<LOVValue> values;
  /**
   * A primitive, so it is false when the key is absent.
   */
  private boolean notSupported;
  /**
   * The component type whose components the list refers to; null when absent.
   */
  private String componentTypeId;

  // getters

  public LOVType getType() {
    return type;
  }

  public List<LOVValue> getValues() {
    return values;
  }

  public boolean isNotSupported() {
    return notSupported;
  }

  public String getComponentTypeId() {
    return componentTypeId;
  }

  // setters

  public void setType(final LOVType type) {
    this.type = type;
  }

  public void setValues(final List<LOVValue> values) {
    this.values = values;
  }

  public void setNotSupported(final boolean notSupported) {
    this.notSupported = notSupported;
  }

  public void setComponentTypeId(final String componentTypeId) {
    this.componentTypeId = componentTypeId;
  }
}
