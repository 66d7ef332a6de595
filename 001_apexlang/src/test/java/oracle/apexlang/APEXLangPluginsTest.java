/*
 * Checks how a region's type resolves to a plugin: native ones from the loaded plugin map,
 * application plugins declared in files under plugins/, and template components of a subscribed
 * central theme. compilePage builds a small in-memory application from the APP template with the
 * given theme text spliced in, plus one page whose first region receives extra lines, plus any
 * further path and content pairs. The cases then read the resolved plugin, plugin attributes
 * stored under group#name keys, the generated script, and the single error a bad setup should
 * produce. A starter application written to a temporary folder is also loaded and compiled back
 * with no errors and no warnings.
 */
package oracle.apexlang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangStringDataType;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APEXLangPluginsTest {

    private static Component component(APEXLangCompilationResult result, String typeId) {
        // Takes the first component with this type id and throws NoSuchElementException when none
        // has it.
        return result.getComponentsParameters().stream().filter(c -> c.getTypeId().equals(typeId)).findFirst().orElseThrow();
    }

    @Test
    void starterAppIsWrittenWithOverridesAndCompiles(@TempDir Path dir) throws Exception {
        // As the assertions below show, the last three arguments end up as the application name,
        // its identifier and the owner in config.json.
        APEXLangCompiler.writeStarterAppFiles("default", dir.toString(), "Sales", "sales", "SALES");

        // The check depends on the exact spacing around the colon in the written JSON.
        assertTrue(Files.readString(dir.resolve("config.json")).contains("\"default_owner\" : \"SALES\""));
        Map<String, APEXAppFile> files = new FileLoader().loadAPEXLangSourceFiles(dir.toString());
        APEXLangCompilationResult result = APEXLangCompiler.getInstance().compile(files);
        assertEquals(0, result.getErrors().length, Arrays.toString(result.getErrors()));
        assertEquals(0, result.getWarnings().length, Arrays.toString(result.getWarnings()));
        Component app = component(result, "1000");
        assertEquals("sales", app.getExternalIdentifier());
        assertEquals("Sales", app.getParameters().get("APP_NAME").getValue());
        assertEquals("Home", component(result, "5000").getParameters().get("PAGE_NAME").getValue());
    }

    /**
     * The %s sits just before the closing brace of theme t42, so the text passed in becomes part
     * of that theme block; an empty string leaves the theme with only its name.
     */
    private static final String APP = "application SALES {\n    name: Sales\n    settings {\n        theme: @t42\n    }\n"
            + "    theme t42 {\n        name: Universal\n%s    }\n}\n";

    /**
     * Sets a subscribedFrom reference on the theme; with it, themeTemplateComponent types and @/
     * references resolve, and without it they are reported as not found.
     */
    private static final String SUBSCRIBED = "        settings {\n            subscribedFrom: @/8800/42\n        }\n";

    /**
     * The region text is inserted before the closing brace of region r1 and must end in a newline;
     * it may also close r1 and open another region, as the visibility case does. The pairs in more
     * are path then content, so an odd count makes the loop read past the end of the array.
     */
    private static APEXLangCompilationResult compilePage(String theme, String region, String... more) {
        Map<String, APEXAppFile> files = new HashMap<>();
        files.put("application.apx", new APEXAppFile(String.format(APP, theme)));
        files.put("pages/p1.apx", new APEXAppFile("page 1 {\n    name: Home\n    region r1 {\n        title: One\n" + region + "    }\n}\n"));
        // The loop steps by two so that each path is followed by its file text.
        for (int i = 0; i < more.length; i += 2) {
            files.put(more[i], new APEXAppFile(more[i + 1]));
        }
        return APEXLangCompiler.getInstance().compile(files);
    }

    private static APEXLangSyntaxError onlyError(APEXLangCompilationResult result) {
        assertEquals(1, result.getErrors().length, Arrays.toString(result.getErrors()));
        return result.getErrors()[0];
    }

    @Test
    void regionTypeResolvesNativeAndApplicationPlugins() {
        // The native plugin map is keyed first by plugin type, then by display name.
        assertTrue(APEXLangCompiler.getInstance().getPluginsLoader().getPluginTypesMap().get("REGION").containsKey("Classic Report"));

        APEXLangCompilationResult result = compilePage("", "        type: Classic Report\n        source {\n            sql: ```sql\n                select 1 from dual\n            ```\n        }\n");
        assertEquals(0, result.getErrors().length, Arrays.toString(result.getErrors()));
        Component region = component(result, "5110");
        assertTrue(region.getComponentPlugin().isNativePlugin());
        assertEquals("Classic Report", region.getParameters().get("REGION_TYPE").getValue());
        // The source sets no maxRows, so the compiler supplies 15 itself, and the script writes
        // that value as p_attribute_01.
        assertEquals("15", region.getParameters().get("settings#maxRows").getValue());
        assertTrue(result.getScript().contains("p_attribute_01 => '15'"), result.getScript());

        // The plugin/ prefix selects an application plugin by name, and MY_CHART is supplied as a
        // file under plugins/region so the compiler can find its declaration.
        result = compilePage("", "        type: plugin/MyChart\n        settings {\n            color: red\n        }\n", "plugins/region/my_chart.apx", MY_CHART);
        assertEquals(0, result.getErrors().length, Arrays.toString(result.getErrors()));
        region = component(result, "5110");
        assertFalse(region.getComponentPlugin().isNativePlugin());
        assertEquals("MyChart", region.getComponentPlugin().getName());
        // Plugin attributes are keyed as group#attribute, so color in the settings group becomes
        // settings#color.
        assertEquals("red", region.getParameters().get("settings#color").getValue());
    }

    @Test
    void hiddenPropertiesAreRemovedPerComponent() {
        String sql = "        source {\n            sql: ```sql\n                select 1 from dual\n            ```\n        }\n";
        // The region text closes r1 and opens r2, so the page gets a Static Content region and a
        // Classic Report region with the same SQL source.
        APEXLangCompilationResult result = compilePage("", "        type: Static Content\n" + sql
                + "    }\n    region r2 {\n        title: Two\n        type: Classic Report\n" + sql);
        // Visibility is checked in a separate call after compilation, and it changes the parameter
        // maps of the given components in place, which the lines below read back.
        APEXLangCompiler.getInstance().checkPropertyVisibleComponentParameters(result.getComponentsParameters());
        // The regions come out in the order of the component list, which puts r1 before r2 here.
        Component[] regions = result.getComponentsParameters().stream().filter(c -> c.getTypeId().equals("5110")).toArray(Component[]::new);
        assertFalse(regions[0].getParameters().containsKey("REGION_SQL"));
        assertTrue(regions[1].getParameters().containsKey("REGION_SQL"));
        assertEquals("15", regions[1].getParameters().get("settings#maxRows").getValue());
    }

    /**
     * Declares a region plugin named MyChart with one required attribute, color, in the settings
     * group.
     */
    private static final String MY_CHART = "plugin MyChart {\n    type: REGION\n    attribute color {\n        group: settings\n        required: true\n    }\n}\n";

    @Test
    void pluginAttributesAreCheckedOnTheRegion() {
        // The region uses MyChart but sets no color, so the required attribute is reported as
        // settings - color.
        APEXLangSyntaxError error = onlyError(compilePage("", "        type: plugin/MyChart\n", "plugins/region/my_chart.apx", MY_CHART));
        assertEquals(APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, error.getErrorType());
        assertTrue(error.getMsg().contains("settings - color"), error.getMsg());

        // The text many is not valid for maxRows, so the value is rejected even though the
        // attribute belongs to a native plugin.
        error = onlyError(compilePage("", "        type: Classic Report\n        source {\n            sql: ```sql\n                select 1 from dual\n            ```\n        }\n"
                + "        settings {\n            maxRows: many\n        }\n"));
        assertEquals(APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, error.getErrorType());
    }

    @Test
    void unknownPluginNameListsTheValidOnes() {
        // The message names the unknown type and lists the valid names, each followed by a
        // newline.
        APEXLangSyntaxError error = onlyError(compilePage("", "        type: Fancy Chart\n"));
        assertEquals(APEXLangSyntaxError.ErrorType.PLUGIN_NOT_FOUND, error.getErrorType());
        assertTrue(error.getMsg().contains("Fancy Chart"), error.getMsg());
        assertTrue(error.getMsg().contains("Classic Report\n") && error.getMsg().contains("Static Content\n"), error.getMsg());

        // without a subscribed central theme, a theme template component is not found either
        error = onlyError(compilePage("", "        type: themeTemplateComponent/Badge\n"));
        // A themeTemplateComponent type needs a subscribed theme, so without one it is reported as
        // PLUGIN_NOT_FOUND.
        assertEquals(APEXLangSyntaxError.ErrorType.PLUGIN_NOT_FOUND, error.getErrorType());
    }

    @Test
    void subscribedCentralThemeResolvesTemplateComponentsAndReferences() {
        // With SUBSCRIBED in the theme, both the Badge type and the @/standard template reference
        // resolve.
        APEXLangCompilationResult result = compilePage(SUBSCRIBED,
                "        type: themeTemplateComponent/Badge\n        layout {\n            template: @/standard\n        }\n");
        assertEquals(0, result.getErrors().length, Arrays.toString(result.getErrors()));
        Component region = component(result, "5110");
        assertTrue(region.getComponentPlugin().isCentral());
        assertEquals("Badge", region.getComponentPlugin().getName());
        APEXLangStringDataType template = (APEXLangStringDataType) region.getParameters().get("REGION_TEMPLATE").getData();
        assertEquals("standard", template.getData());
        // Given both patterns, a central reference renders as the quoted name followed by true, in
        // place of :v and :is_central.
        assertEquals("'standard', true", template.toPlSql(":v, :is_central", ":v"));
    }

    @Test
    void referenceMissingFromCentralThemeIsReported() {
        // @/wide is not in the central theme, so the reference itself is reported, with the
        // message quoting it as written.
        APEXLangSyntaxError error = onlyError(compilePage(SUBSCRIBED, "        layout {\n            template: @/wide\n        }\n"));
        assertEquals(APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, error.getErrorType());
        assertTrue(error.getMsg().contains("@/wide"), error.getMsg());
    }
}
