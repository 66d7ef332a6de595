/*
 * Binds where plugins live in the metadata: the component type that holds them, and the ids of the
 * properties carrying each plugin's type and internal name. Four fields reuse the nested Events
 * class to name the component types of a plugin's events, attributes, action templates and action
 * positions, since each of these carries only a component type id. Any of the four is null when
 * the metadata leaves it out.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Where plugins live in the metadata: their component type, and the properties holding their type
 * and internal name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Plugins {

  private String componentTypeId;
  /**
   * A property id, not a value; a plugin's type is read from the property this names.
   */
  private String typePropertyId;
  /**
   * Also a property id, naming where a plugin's internal name is stored.
   */
  private String internalNamePropertyId;
  /**
   * Each of these four holds only a component type id.
   */
  private Events events;
  /**
   * Plugin custom attributes share the Events class with the other child kinds.
   */
  private Events attributes;
  private Events actionTemplates;
  private Events actionPositions;

  // getters

  public String getComponentTypeId() {
    return componentTypeId;
  }

  public String getTypePropertyId() {
    return typePropertyId;
  }

  public String getInternalNamePropertyId() {
    return internalNamePropertyId;
  }

  public Events getEvents() {
    return events;
  }

  public Events getAttributes() {
    return attributes;
  }

  public Events getActionTemplates() {
    return actionTemplates;
  }

  public Events getActionPositions() {
    return actionPositions;
  }

  // setters

  public void setComponentTypeId(final String componentTypeId) {
    this.componentTypeId = componentTypeId;
  }

  public void setTypePropertyId(final String typePropertyId) {
    this.typePropertyId = typePropertyId;
  }

  public void setInternalNamePropertyId(final String internalNamePropertyId) {
    this.internalNamePropertyId = internalNamePropertyId;
  }

  public void setEvents(final Events events) {
    this.events = events;
  }

  public void setAttributes(final Events attributes) {
    this.attributes = attributes;
  }

  public void setActionTemplates(final Events actionTemplates) {
    this.actionTemplates = actionTemplates;
  }

  public void setActionPositions(final Events actionPositions) {
    this.actionPositions = actionPositions;
  }

  /**
   * The component type of one kind of plugin child: its events, custom attributes, action
   * templates or action positions.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Events {

    /**
     * Null when the metadata gives none for this kind of child.
     */
    private String componentTypeId;

    // getters

    public String getComponentTypeId() {
      return componentTypeId;
    }

    // setters

    public void setComponentTypeId(final String componentTypeId) {
      this.componentTypeId = componentTypeId;
    }
  }
}
