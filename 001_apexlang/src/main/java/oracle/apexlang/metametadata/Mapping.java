/*
 * Holds the mapping section of the metadata model: a theme part and a page part, each naming
 * properties by component type id and property id. Jackson fills these beans through their setters
 * or public fields while reading a Metametadata object, so JSON keys must match the bean property
 * names. None of these classes ignores unknown keys, so with a default ObjectMapper an extra key
 * inside this section makes the whole read fail.
 */
package oracle.apexlang.metametadata;

public class Mapping {

  /**
   * Both parts stay null until set, so a section missing from the JSON reaches callers as null.
   */
  private ThemeMapping theme;
  private PageMapping page;

  // getters

  public ThemeMapping getTheme() {
    return theme;
  }

  public PageMapping getPage() {
    return page;
  }

  // setters

  public void setTheme(final ThemeMapping theme) {
    this.theme = theme;
  }

  public void setPage(final PageMapping page) {
    this.page = page;
  }

  // inner classes

  public static class PageMapping {

    /**
     * Each id is a component type and property pair; a missing pair stays null.
     */
    private ComponentTypePropertyId globalPageId;
    private ComponentTypePropertyId pageId;

    // getters

    public ComponentTypePropertyId getGlobalPageId() {
      return globalPageId;
    }

    public ComponentTypePropertyId getPageId() {
      return pageId;
    }

    // setters

    public void setGlobalPageId(final ComponentTypePropertyId globalPageId) {
      this.globalPageId = globalPageId;
    }

    public void setPageId(final ComponentTypePropertyId pageId) {
      this.pageId = pageId;
    }

  }

  /**
   * Fields here are public as well as exposed through accessors, so reading or writing either way
   * has the same effect.
   */
  public static class ThemeMapping {

    public ComponentTypePropertyId current;
    public ComponentTypePropertyId subscribedFrom;

    public MappingComponentProperty globalTemplateOption;

    public ComponentTypePropertyId getCurrent() {
      return current;
    }

    public ComponentTypePropertyId getSubscribedFrom() {
      return subscribedFrom;
    }

    public MappingComponentProperty getGlobalTemplateOption() {
      return globalTemplateOption;
    }

    public void setCurrent(final ComponentTypePropertyId current) {
      this.current = current;
    }

    public void setSubscribedFrom(final ComponentTypePropertyId subscribedFrom) {
      this.subscribedFrom = subscribedFrom;
    }

    public void setGlobalTemplateOption(final MappingComponentProperty globalTemplateOption) {
      this.globalTemplateOption = globalTemplateOption;
    }

  }

  /**
   * Identifies one property by its component type id and property id; either string is null when
   * the input leaves it out.
   */
  public static class ComponentTypePropertyId {

    private String componentTypeId;
    private String propertyId;

    public String getComponentTypeId() {
      return componentTypeId;
    }

    public String getPropertyId() {
      return propertyId;
    }

    public void setComponentTypeId(final String componentTypeId) {
      this.componentTypeId = componentTypeId;
    }

    public void setPropertyId(final String propertyId) {
      this.propertyId = propertyId;
    }

  }

  /**
   * Names one component type and two property ids under it, kept apart so callers can fetch each
   * through its own getter.
   */
  public static class MappingComponentProperty {

    private String componentTypeId;
    private String valuePropertyId;
    private String typePropertyId;

    public String getComponentTypeId() {
      return componentTypeId;
    }

    public String getValuePropertyId() {
      return valuePropertyId;
    }

    public String getTypePropertyId() {
      return typePropertyId;
    }

    public void setComponentTypeId(final String componentTypeId) {
      this.componentTypeId = componentTypeId;
    }

    public void setValuePropertyId(final String valuePropertyId) {
      this.valuePropertyId = valuePropertyId;
    }

    public void setTypePropertyId(final String typePropertyId) {
      this.typePropertyId = typePropertyId;
    }

  }

}
