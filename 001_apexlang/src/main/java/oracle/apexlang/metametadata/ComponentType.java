/*
 * Holds one component type as Jackson binds it from the metadata, with nested classes for its
 * keyword, its parent link, its plugin settings, its file backing, its per-property settings and
 * its conditions. Each class ignores JSON keys it has no property for. A key missing from the JSON
 * leaves its field at the Java default: null, false, or an empty map for properties. DependingOn
 * refers to itself through conditions, so a single condition can be a tree of groups. Transpiler
 * reads apiTemplate and each property's ApiParameter to build the install script.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.HashMap;
import java.util.Map;

/**
 * A kind of component: its keyword in source, its place in the tree and file layout, its plugin and
 * external file settings, and its properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentType {

  /**
   * Null when the metadata has no name object. Jackson fills both singular and plural through
   * their setters.
   */
  private Name name;
  private String filePath;
  /**
   * A property id kept as plain text. In Transpiler.componentId, the parameter found under a
   * component's external identifier property id becomes :id only when its data is numeric;
   * otherwise :id is wwv_flow_imp.id(n).
   */
  private String externalIdentifierPropertyId;
  private String defaultGroupId;
  private Parent parent;
  private Plugin plugin;
  private ExternalFile externalFile;
  /**
   * When this is null, transpile writes no begin/end block for components of this type. Those
   * components still take a place in the insert-order numbering, so with types A, B (null
   * template), C in that order, C gets wwv_flow_imp.id(3).
   */
  private String apiTemplate;
  /**
   * Starts as an empty HashMap, so a type with no properties key gives an empty map. An explicit
   * null in the JSON goes through setProperties and leaves null.
   */
  private Map<String, ComponentProperty> properties = new HashMap<>();

  // getters

  public Name getName() {
    return name;
  }

  public String getFilePath() {
    return filePath;
  }

  public String getExternalIdentifierPropertyId() {
    return externalIdentifierPropertyId;
  }

  public String getDefaultGroupId() {
    return defaultGroupId;
  }

  public Parent getParent() {
    return parent;
  }

  public Plugin getPlugin() {
    return plugin;
  }

  public ExternalFile getExternalFile() {
    return externalFile;
  }

  /**
   * The PL/SQL API call that creates a component of this type, with the placeholders :id,
   * :parent_id and :parameters.
   */
  public String getApiTemplate() {
    return apiTemplate;
  }

  public Map<String, ComponentProperty> getProperties() {
    // Returns the field itself rather than a copy, so a caller that changes the map changes this
    // type for every holder.
    return properties;
  }

  // setters

  public void setName(final Name name) {
    this.name = name;
  }

  public void setFilePath(final String filePath) {
    this.filePath = filePath;
  }

  public void setExternalIdentifierPropertyId(final String externalIdentifierPropertyId) {
    this.externalIdentifierPropertyId = externalIdentifierPropertyId;
  }

  public void setDefaultGroupId(final String defaultGroupId) {
    this.defaultGroupId = defaultGroupId;
  }

  public void setParent(final Parent parent) {
    this.parent = parent;
  }

  public void setPlugin(final Plugin plugin) {
    this.plugin = plugin;
  }

  public void setExternalFile(final ExternalFile externalFile) {
    this.externalFile = externalFile;
  }

  public void setApiTemplate(final String apiTemplate) {
    this.apiTemplate = apiTemplate;
  }

  public void setProperties(final Map<String, ComponentProperty> properties) {
    // Replaces the initial empty map with the given one as is, null included.
    this.properties = properties;
  }

  /**
   * The keyword of the type in source.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Name {

    /**
     * The keyword written in source for one component of this type.
     */
    private String singular;
    private String plural;

    // getters

    public String getSingular() {
      return singular;
    }

    // setters

    public void setSingular(final String singular) {
      this.singular = singular;
    }

    public void setPlural(final String plural) {
      this.plural = plural;
    }
  }

  /**
   * The parent type, and whether this type is a one-to-one part of it.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Parent {

    private String componentTypeId;
    /**
     * A primitive, so it is false whenever the metadata leaves the key out.
     */
    private boolean oneToOneRelation;
    /**
     * A condition tree, as DependingOn describes, attached to the parent link.
     */
    private DependingOn dependingOn;

    // getters

    public String getComponentTypeId() {
      return componentTypeId;
    }

    public boolean isOneToOneRelation() {
      return oneToOneRelation;
    }

    public DependingOn getDependingOn() {
      return dependingOn;
    }

    // setters

    public void setComponentTypeId(final String componentTypeId) {
      this.componentTypeId = componentTypeId;
    }

    public void setOneToOneRelation(final boolean oneToOneRelation) {
      this.oneToOneRelation = oneToOneRelation;
    }

    public void setDependingOn(final DependingOn dependingOn) {
      this.dependingOn = dependingOn;
    }
  }

  /**
   * The plugin settings of a type.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Plugin {

    private String componentTypeId;
    /**
     * Null when the metadata omits it, not an empty array, so readers must check for null before
     * iterating.
     */
    private String[] types;
    private String propertyId;
    private String[] attributeScopes;
    /**
     * Holds the plugin's API expression, or null when the metadata has none.
     */
    private Api api;

    // getters

    public String getComponentTypeId() {
      return componentTypeId;
    }

    public String[] getTypes() {
      // Returns the array itself, so changing its elements changes this object.
      return types;
    }

    public String getPropertyId() {
      return propertyId;
    }

    public String[] getAttributeScopes() {
      return attributeScopes;
    }

    public Api getApi() {
      return api;
    }

    // setters

    public void setComponentTypeId(final String componentTypeId) {
      this.componentTypeId = componentTypeId;
    }

    public void setTypes(final String[] types) {
      this.types = types;
    }

    public void setPropertyId(final String propertyId) {
      this.propertyId = propertyId;
    }

    public void setAttributeScopes(final String[] attributeScopes) {
      this.attributeScopes = attributeScopes;
    }

    public void setApi(final Api api) {
      this.api = api;
    }
  }

  /**
   * The API expression of a plugin type.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Api {

    private String expression;

    // getters

    public String getExpression() {
      return expression;
    }

    // setters

    public void setExpression(final String expression) {
      this.expression = expression;
    }
  }

  /**
   * The properties of a component that is backed by a file.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ExternalFile {

    /**
     * The file settings are plain strings. Nothing here checks that the property ids below name
     * properties that exist in properties.
     */
    private String path;
    private String fileNamePropertyId;
    private String fileContentPropertyId;
    private String mimeTypePropertyId;
    private String fileCharacterSetPropertyId;

    // getters

    public String getPath() {
      return path;
    }

    public String getFileNamePropertyId() {
      return fileNamePropertyId;
    }

    public String getFileContentPropertyId() {
      return fileContentPropertyId;
    }

    public String getMimeTypePropertyId() {
      return mimeTypePropertyId;
    }

    public String getFileCharacterSetPropertyId() {
      return fileCharacterSetPropertyId;
    }

    // setters

    public void setPath(final String path) {
      this.path = path;
    }

    public void setFileNamePropertyId(final String fileNamePropertyId) {
      this.fileNamePropertyId = fileNamePropertyId;
    }

    public void setFileContentPropertyId(final String fileContentPropertyId) {
      this.fileContentPropertyId = fileContentPropertyId;
    }

    public void setMimeTypePropertyId(final String mimeTypePropertyId) {
      this.mimeTypePropertyId = mimeTypePropertyId;
    }

    public void setFileCharacterSetPropertyId(final String fileCharacterSetPropertyId) {
      this.fileCharacterSetPropertyId = fileCharacterSetPropertyId;
    }
  }

  /**
   * The settings of one property within this type.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ComponentProperty {

    /**
     * Because the accessors are getIsRequired and setIsRequired, Jackson uses the JSON key
     * isRequired. Renaming either accessor changes the key it expects. Defaults to false when the
     * key is absent.
     */
    private boolean isRequired;
    /**
     * Kept as text whatever the property's type is.
     */
    private String defaultValue;
    private String propertyName;
    private String externalFilePath;
    /**
     * Transpiler's parameter step skips every parameter whose property has no apiParameter, and
     * every parameter whose data is null. A null here therefore keeps the property out of the
     * generated API call.
     */
    private ApiParameter apiParameter;
    private DependingOn dependingOn;
    /**
     * Scope and filter for properties that reference other components; null otherwise.
     */
    private ComponentLov lov;

    // getters

    public boolean getIsRequired() {
      return isRequired;
    }

    public String getDefaultValue() {
      return defaultValue;
    }

    public String getPropertyName() {
      return propertyName;
    }

    public String getExternalFilePath() {
      return externalFilePath;
    }

    public ApiParameter getApiParameter() {
      return apiParameter;
    }

    public DependingOn getDependingOn() {
      return dependingOn;
    }

    public ComponentLov getLov() {
      return lov;
    }

    // setters

    public void setIsRequired(final boolean isRequired) {
      this.isRequired = isRequired;
    }

    public void setDefaultValue(final String defaultValue) {
      this.defaultValue = defaultValue;
    }

    public void setPropertyName(final String propertyName) {
      this.propertyName = propertyName;
    }

    public void setExternalFilePath(final String externalFilePath) {
      this.externalFilePath = externalFilePath;
    }

    public void setApiParameter(final ApiParameter apiParameter) {
      this.apiParameter = apiParameter;
    }

    public void setDependingOn(final DependingOn dependingOn) {
      this.dependingOn = dependingOn;
    }

    public void setLov(final ComponentLov lov) {
      this.lov = lov;
    }
  }

  /**
   * The scope of a component reference, and a rule the referenced components must meet.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ComponentLov {

    private String scope;
    /**
     * Reuses DependingOn, so a filter can be any condition tree a dependency can be.
     */
    private DependingOn filter;

    // getters

    public String getScope() {
      return scope;
    }

    public DependingOn getFilter() {
      return filter;
    }

    // setters

    public void setScope(final String scope) {
      this.scope = scope;
    }

    public void setFilter(final DependingOn filter) {
      this.filter = filter;
    }
  }

  /**
   * How a property is passed to the API: its output data type and its parameter name.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ApiParameter {

    /**
     * The output data type, kept as a string.
     */
    private String dataType;
    /**
     * Used by Transpiler only when template is null, to form "name => :value". With name p_x and
     * no template, the parameter's data fills :value in "p_x => :value".
     */
    private String name;
    /**
     * When set, this text is passed to the data's toPlSql in place of the default, and :value is
     * again the placeholder it fills.
     */
    private String template;

    // getters

    public String getDataType() {
      return dataType;
    }

    public String getName() {
      return name;
    }

    /**
     * The parameter's text in the call, with the placeholder :value; null means "name => :value".
     */
    public String getTemplate() {
      return template;
    }

    // setters

    public void setDataType(final String dataType) {
      this.dataType = dataType;
    }

    public void setTemplate(final String template) {
      this.template = template;
    }

    public void setName(final String name) {
      this.name = name;
    }
  }

  /**
   * A condition: either a group of conditions (AND, or OR when type is OR), or a test of one
   * property of this type or of an ancestor type (operator EQUALS, NOT_EQUALS, IN_LIST, NOT_IN_LIST,
   * NULL, NOT_NULL; the values are written as in source).
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class DependingOn {

    private String type;
    /**
     * Null for a single test. Each element is itself a DependingOn, so groups can nest as deep as
     * the JSON does.
     */
    private DependingOn[] conditions;
    /**
     * Names the type whose property is tested, which may be this type or an ancestor type.
     */
    private String componentTypeId;
    private String propertyId;
    private String operator;
    /**
     * Null for the NULL and NOT_NULL tests when the metadata gives no values. Otherwise the values
     * are kept as written in source, unparsed.
     */
    private String[] values;

    // getters

    public String getType() {
      return type;
    }

    public DependingOn[] getConditions() {
      return conditions;
    }

    public String getComponentTypeId() {
      return componentTypeId;
    }

    public String getPropertyId() {
      return propertyId;
    }

    public String getOperator() {
      return operator;
    }

    public String[] getValues() {
      return values;
    }

    // setters

    public void setType(final String type) {
      this.type = type;
    }

    public void setConditions(final DependingOn[] conditions) {
      this.conditions = conditions;
    }

    public void setComponentTypeId(final String componentTypeId) {
      this.componentTypeId = componentTypeId;
    }

    public void setPropertyId(final String propertyId) {
      this.propertyId = propertyId;
    }

    public void setOperator(final String operator) {
      this.operator = operator;
    }

    public void setValues(final String[] values) {
      this.values = values;
    }
  }
}
