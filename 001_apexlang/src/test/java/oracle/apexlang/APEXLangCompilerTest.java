/*
 * Runs the shared compiler instance end to end on a folder and on single source strings, then
 * inspects the returned errors and the flat list of components, whose parent links rebuild the
 * tree. Small helpers pick a component by type id and require exactly one error, so a negative
 * case fails at once if extra errors appear. The cases cover typed values, the position of a
 * syntax error, unknown properties and components, values that their type rejects, and a required
 * property that depends on another value.
 */
package oracle.apexlang;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.apexlang.core.APEXLangArrayDataType;
import oracle.apexlang.core.APEXLangBooleanDataType;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangDateDataType;
import oracle.apexlang.core.APEXLangIntegerDataType;
import oracle.apexlang.core.APEXLangNumberDataType;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.Component;
import org.junit.jupiter.api.Test;

class APEXLangCompilerTest {

    private static APEXLangCompilationResult compile(String source) {
        return APEXLangCompiler.getInstance().compile(source);
    }

    /**
     * The count is asserted first, with the errors listed as the failure message, so a wrong count
     * fails here instead of showing up later as an index error or a misleading type mismatch.
     */
    private static APEXLangSyntaxError onlyError(APEXLangCompilationResult result) {
        assertEquals(1, result.getErrors().length, Arrays.toString(result.getErrors()));
        return result.getErrors()[0];
    }

    private static Component component(APEXLangCompilationResult result, String typeId) {
        // Takes the first component with this type id and throws NoSuchElementException when none
        // has it, so it suits types that appear once.
        return result.getComponentsParameters().stream().filter(c -> c.getTypeId().equals(typeId)).findFirst().orElseThrow();
    }

    @Test
    void compilesApplicationFolderIntoTypedComponents() throws Exception {
        Map<String, APEXAppFile> files = new FileLoader().loadAPEXLangSourceFiles("src/test/resources/sales");
        APEXLangCompilationResult result = APEXLangCompiler.getInstance().compile(files);

        assertEquals(0, result.getErrors().length, Arrays.toString(result.getErrors()));
        // Collectors.toMap throws IllegalStateException on a duplicate key, so this line also
        // requires each type id to occur only once in the sales application.
        Map<String, Component> byType = result.getComponentsParameters().stream().collect(Collectors.toMap(Component::getTypeId, c -> c));
        // The ids are compared as strings, and since all are four digits the string order matches
        // the numeric order.
        assertEquals(List.of("1000", "2000", "5000", "5110", "5120", "5130"), byType.keySet().stream().sorted().toList());
        Component app = byType.get("1000");
        Component page = byType.get("5000");
        Component region = byType.get("5110");
        // The application, page, region and item form a chain, each holding the one above it as
        // its parent.
        assertEquals(app, page.getParent());
        assertEquals(page, region.getParent());
        assertEquals(region, byType.get("5120").getParent());

        assertEquals("SALES", app.getExternalIdentifier());
        assertTrue(app.getParameters().get("APP_VERSION_DATE").getData() instanceof APEXLangDateDataType);
        assertTrue(page.getParameters().get("PAGE_ID").getData() instanceof APEXLangIntegerDataType);
        assertEquals("1", page.getExternalIdentifier());
        // The expected identifier contains literal double quotes, so quotes inside the name
        // survive compilation.
        assertEquals("Main \"report\"", region.getExternalIdentifier());
        assertEquals("MODAL", page.getParameters().get("PAGE_MODE").getValue());
        // The expected text keeps the two-space indent of the second line, so the common
        // indentation of a multi-line value is removed but relative indentation is kept.
        assertEquals("select ename\n  from emp", region.getParameters().get("REGION_SQL").getValue());
        APEXLangArrayDataType classes = (APEXLangArrayDataType) region.getParameters().get("REGION_CSS_CLASSES").getData();
        // Elements are compared through toString, so the check covers the class names and their
        // order, not their wrapper type.
        assertArrayEquals(new String[]{"t-Report", "is-wide"}, Arrays.stream(classes.getData()).map(Object::toString).toArray());
        assertTrue(((APEXLangBooleanDataType) byType.get("5120").getParameters().get("ITEM_REQUIRED").getData()).booleanValue());
        assertTrue(byType.get("5120").getParameters().get("ITEM_WIDTH").getData() instanceof APEXLangNumberDataType);
        assertEquals("begin\n    null;\nend;", byType.get("5130").getParameters().get("PROCESS_CODE").getValue());
    }

    @Test
    void brokenLineGivesSyntaxErrorAtItsPosition() {
        APEXLangCompilationResult result = compile("page 1 {\n  name: Home\n  this is broken\n  region r {\n    title: t\n  }\n}\n");
        APEXLangSyntaxError error = onlyError(result);
        assertEquals(APEXLangSyntaxError.ErrorType.SYNTAX, error.getErrorType());
        assertEquals(3, error.getLine());
        assertEquals(2, error.getColumn());
        assertEquals("this is broken", error.getOffendingSymbol());
        // the lines after it still belong to the page
        assertEquals(component(result, "5000"), component(result, "5110").getParent());
    }

    @Test
    void unknownPropertyAndComponentAreInvalid() {
        APEXLangSyntaxError property = onlyError(compile("page 1 {\n  name: Home\n  colour: red\n}\n"));
        assertEquals(APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, property.getErrorType());
        assertEquals("colour", property.getOffendingSymbol());
        assertEquals(3, property.getLine());

        // a known property outside its group is unknown too
        assertEquals(APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, onlyError(compile("page 1 {\n  name: Home\n  mode: Normal\n}\n")).getErrorType());

        // A child block whose keyword is not a known component type gets the same INVALID_PROPERTY
        // type, with the keyword named in the message.
        APEXLangSyntaxError component = onlyError(compile("page 1 {\n  name: Home\n  widget w {\n  }\n}\n"));
        assertEquals(APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, component.getErrorType());
        assertTrue(component.getMsg().contains("widget"));
    }

    @Test
    void valuesTheirTypeRejectsAreErrors() {
        // The sequence property sits inside the region's layout group, and abc fails integer
        // parsing.
        APEXLangSyntaxError integer = onlyError(compile("page 1 {\n  name: Home\n  region r {\n    title: t\n    layout {\n      sequence: abc\n    }\n  }\n}\n"));
        assertEquals(APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, integer.getErrorType());
        assertTrue(integer.getMsg().contains("Invalid integer"), integer.getMsg());

        // 2024-13-45 has the right shape but month 13 and day 45, so it fails as a date rather
        // than as syntax.
        APEXLangSyntaxError date = onlyError(compile("application A {\n  name: x\n  versionDate: 2024-13-45\n}\n"));
        assertTrue(date.getMsg().contains("Invalid date"), date.getMsg());

        // Here mode is placed inside the page's settings group, so the key is accepted and only
        // the value fails its list of values; the offending symbol is the value, not the key.
        APEXLangSyntaxError lov = onlyError(compile("page 1 {\n  name: Home\n  settings {\n    mode: Fullscreen\n  }\n}\n"));
        assertEquals(APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND, lov.getErrorType());
        assertEquals("Fullscreen", lov.getOffendingSymbol());

        // The code block is tagged sql, and the message must mention plsql, the language this
        // property's type asks for.
        APEXLangSyntaxError language = onlyError(compile("page 1 {\n  name: x\n  process p {\n    source {\n      code: ```sql\n        null;\n      ```\n    }\n  }\n}\n"));
        assertTrue(language.getMsg().contains("plsql"), language.getMsg());
    }

    @Test
    void missingRequiredPropertyFollowsDependingOnRule() {
        // A page with only an alias has no name, and the message uses the internal key PAGE_NAME
        // rather than the source word name.
        APEXLangSyntaxError name = onlyError(compile("page 1 {\n  alias: HOME\n}\n"));
        assertEquals(APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, name.getErrorType());
        assertTrue(name.getMsg().contains("PAGE_NAME"), name.getMsg());

        // the report query is required only for a report region
        assertEquals(0, compile("page 1 {\n  name: x\n  region r {\n    title: t\n  }\n}\n").getErrors().length);
        // Setting the type to Classic Report turns on the REGION_SQL requirement, so the same
        // region without a source now yields exactly one error.
        APEXLangSyntaxError sql = onlyError(compile("page 1 {\n  name: x\n  region r {\n    title: t\n    type: Classic Report\n  }\n}\n"));
        assertEquals(APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, sql.getErrorType());
        assertTrue(sql.getMsg().contains("REGION_SQL"), sql.getMsg());
    }
}
