/*
 * Root of the metadata model, built by Jackson from one JSON document: keyed maps of groups,
 * property types, properties and component types, a list of events, pre- and post-import strings,
 * the mapping section, plugins and build details. MetametadataParser creates it with readValue,
 * which calls the setters here for each key present.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * Top-level keys this class does not model are skipped rather than failing the read; this does not
 * carry over to the nested types.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metametadata {
  /**
   * Each map is keyed by the keys of the matching JSON object; a section absent from the JSON
   * leaves its field null rather than an empty map.
   */
  private Map<String, Group> groups;
  private Map<String, PropertyType> propertyTypes;
  private Map<String, Property> properties;
  private Map<String, ComponentType> componentTypes;
  /**
   * Events come as a JSON array rather than an object, so their input order is kept and they have
   * no keys.
   */
  private List<LOVValue> events;

  /**
   * Both import strings are stored as read, with no parsing or checking here.
   */
  private String preImport;
  private String postImport;
  private Mapping mapping;

  private Plugins plugins;

  private String buildID;
  private String generatedArtifactsPath;

  // getters
  public Map<String, Group> getGroups() {
    return groups;
  }

  public Map<String, PropertyType> getPropertyTypes() {
    return propertyTypes;
  }

  public Map<String, Property> getProperties() {
    return properties;
  }

  public Map<String, ComponentType> getComponentTypes() {
    return componentTypes;
  }

  public List<LOVValue> getEvents() {
    return events;
  }

  public String getPreImport() {
    return this.preImport;
  }

  public String getPostImport() {
    return this.postImport;
  }

  public Mapping getMapping() {
    return this.mapping;
  }

  public Plugins getPlugins() {
    return plugins;
  }

  public String getBuildID() {
    return buildID;
  }
  public String getGeneratedArtifactsPath() {
    return generatedArtifactsPath;
  }

  // setters

  public void setGroups(final Map<String, Group> groups) {
    this.groups = groups;
  }

  public void setPropertyTypes(final Map<String, PropertyType> propertyTypes) {
    this.propertyTypes = propertyTypes;
  }

  public void setProperties(final Map<String, Property> properties) {
    this.properties = properties;
  }

  public void setComponentTypes(final Map<String, ComponentType> componentTypes) {
    this.componentTypes = componentTypes;
  }

  public void setEvents(final List<LOVValue> events) {
    this.events = events;
  }

  public void setPreImport(final String preImport) {
    this.preImport = preImport;
  }

  public void setPostImport(final String postImport) {
    this.postImport = postImport;
  }

  public void setMapping(final Mapping mapping) {
    this.mapping = mapping;
  }

  public void setPlugins(final Plugins plugins) {
    this.plugins = plugins;
  }

  public void setBuildID(final String buildID) {
    this.buildID = buildID;
  }

  public void setGeneratedArtifactsPath(final String generatedArtifactsPath) {
    this.generatedArtifactsPath = generatedArtifactsPath;
  }

}
