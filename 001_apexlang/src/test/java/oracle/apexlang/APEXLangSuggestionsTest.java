/*
 * Checks editor support on a small two-page application held in memory: suggestions at a character
 * offset, the references a property can take, and where a referenced component is declared. HOME
 * is the page text used throughout; offsets come from indexOf on HOME or on a copy changed with
 * replace, so any edit to HOME must keep those search strings unique and in place. suggest builds
 * the context from the same files and keeps only one kind of suggestion, sorted, so results
 * compare as plain lists.
 */
package oracle.apexlang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSuggestion.SuggestionType;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.Location;
import org.junit.jupiter.api.Test;

class APEXLangSuggestionsTest {

    private static final String PAGE1 = "pages/p1-home.apx";
    /**
     * The blank line with four spaces and the one with eight spaces inside settings are the cursor
     * positions the first cases use; region bottom points at region top through parentRegion.
     */
    private static final String HOME = "page 1 {\n"
            + "    name: Home\n"
            + "    \n"
            + "    settings {\n"
            + "        \n"
            + "    }\n"
            + "    region top {\n"
            + "        title: Top\n"
            + "    }\n"
            + "    region bottom {\n"
            + "        title: Bottom\n"
            + "        layout {\n"
            + "            parentRegion: @top\n"
            + "        }\n"
            + "    }\n"
            + "}\n";

    private final APEXLangCompiler compiler = APEXLangCompiler.getInstance();

    /**
     * Builds three files: the application with theme t42 and its template std, the given page text
     * under PAGE1, and a fixed page 2 holding a region named other.
     */
    private static Map<String, APEXAppFile> app(String home) {
        Map<String, APEXAppFile> files = new HashMap<>();
        files.put("application.apx", new APEXAppFile("application DEMO {\n    name: Demo\n    settings {\n        theme: @t42\n    }\n"
                + "    theme t42 {\n        name: Universal\n        template std {\n        }\n    }\n}\n"));
        files.put(PAGE1, new APEXAppFile(home));
        files.put("pages/p2-edit.apx", new APEXAppFile("page 2 {\n    name: Edit\n    region other {\n        title: Other\n    }\n}\n"));
        return files;
    }

    private List<String> suggest(String home, int offset, SuggestionType type) {
        Map<String, APEXAppFile> files = app(home);
        // Suggestions are asked for by file path and character offset within that file's text.
        List<APEXLangSuggestion> suggestions = compiler.getSuggestions(files, compiler.getCompilerContext(files), PAGE1, offset);
        return suggestions.stream().filter(s -> s.getType() == type).map(APEXLangSuggestion::getValue).sorted().toList();
    }

    private static Component region(APEXLangCompilationResult result, String id) {
        return result.getComponentsParameters().stream().filter(c -> id.equals(c.getExternalIdentifier())).findFirst().orElseThrow();
    }

    @Test
    void blankLineInPageSuggestsChildTypesUnsetPropertiesAndGroups() {
        // The first line holding only four spaces is the blank line after name: Home, and adding 4
        // puts the cursor at its end, inside the page body.
        int offset = HOME.indexOf("    \n") + 4;
        // These are the child component types a page accepts.
        assertEquals(List.of("process", "region"), suggest(HOME, offset, SuggestionType.COMPONENT));
        // name and the id after the type are set already
        assertEquals(List.of("alias"), suggest(HOME, offset, SuggestionType.PROPERTY));
        // Only groups not yet opened are offered, and settings is the only group offered here.
        assertEquals(List.of("settings"), suggest(HOME, offset, SuggestionType.GROUP));
    }

    @Test
    void insideGroupSuggestsOnlyItsProperties() {
        // An empty context still yields the group's one property; the offset is the end of the
        // eight-space line inside settings.
        List<APEXLangSuggestion> suggestions = compiler.getSuggestions(app(HOME), new APEXLangCompilerContext(), PAGE1, HOME.indexOf("        \n") + 8);
        assertEquals(List.of("mode"), suggestions.stream().map(APEXLangSuggestion::getValue).toList());
        assertEquals(SuggestionType.PROPERTY, suggestions.get(0).getType());
    }

    @Test
    void valueOfStaticLovAndOfReferenceProperty() {
        // Adding 6, the length of "mode: ", puts the cursor right after the space, where the value
        // goes.
        String home = HOME.replace("settings {\n        \n", "settings {\n        mode: \n");
        assertEquals(List.of("Modal Dialog", "Normal"), suggest(home, home.indexOf("mode: ") + 6, SuggestionType.VALUE));
        // With the cursor on @top, the offer lists every region of the same page as an @
        // reference.
        assertEquals(List.of("@bottom", "@top"), suggest(HOME, HOME.indexOf("@top"), SuggestionType.REFERENCE));
    }

    @Test
    void regionReferenceListsRegionsOfThatPage() {
        Map<String, APEXAppFile> files = app(HOME);
        APEXLangCompilerContext ctx = compiler.getCompilerContext(files);
        APEXLangCompilationResult result = compiler.compile(files, ctx);
        assertEquals(0, result.getErrors().length, Arrays.toString(result.getErrors()));
        // The list includes the asking region itself and is limited to its own page, so other, on
        // page 2, sees only itself.
        assertEquals(List.of("@bottom", "@top"), compiler.getAvailableReferences("REGION_PARENT", region(result, "bottom"), ctx));
        assertEquals(List.of("@other"), compiler.getAvailableReferences("REGION_PARENT", region(result, "other"), ctx));
    }

    @Test
    void referenceLocationIsDeclaringFileLineAndColumn() {
        Map<String, APEXAppFile> files = app(HOME);
        APEXLangCompilerContext ctx = compiler.getCompilerContext(files);
        Location location = compiler.getReferenceLocation("REGION_PARENT", region(compiler.compile(files, ctx), "bottom"), ctx, "@top");
        assertEquals(PAGE1, location.getFilePath());
        assertEquals(7, location.getPostion().getLine());
        assertEquals(4, location.getPostion().getColumn());
    }

    @Test
    void templateReferenceFollowsApplicationThemeFromFileEditedAlone() {
        String home = HOME.replace("@top\n", "@top\n            template: @std\n");
        Map<String, APEXAppFile> files = new HashMap<>();
        // Every path gets the demo/ prefix, so the application sits one folder below the root of
        // the map.
        app(home).forEach((name, file) -> files.put("demo/" + name, file));
        assertEquals(0, compiler.compile(files).getErrors().length);
        // as an editor asks: the edited file alone, with the context of the whole application
        Map<String, APEXAppFile> edited = Map.of("demo/" + PAGE1, files.get("demo/" + PAGE1));
        List<APEXLangSuggestion> suggestions = compiler.getSuggestions(edited, compiler.getCompilerContext(files), "demo/" + PAGE1, home.indexOf("@std"));
        // Only @std is offered, as it is the one template in theme t42.
        assertEquals(List.of("@std"), suggestions.stream().map(APEXLangSuggestion::getValue).toList());
    }

    @Test
    void referenceToNothingIsNotFound() {
        // Three ways to fail: a name that matches nothing, a region on another page, and a name
        // without the leading @.
        for (String ref : List.of("@nowhere", "@other", "top")) {
            APEXLangCompilationResult result = compiler.compile(app(HOME.replace("@top", ref)));
            assertEquals(1, result.getErrors().length, ref + Arrays.toString(result.getErrors()));
            APEXLangSyntaxError error = result.getErrors()[0];
            assertEquals(APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, error.getErrorType(), ref);
            assertEquals(13, error.getLine());
            assertEquals(List.of("@bottom", "@top"), error.getSuggestions().stream().map(APEXLangSuggestion::getValue).sorted().toList());
        }
    }

    @Test
    void nothingToSuggestOutsideAFileOrComponentOrProperty() {
        Map<String, APEXAppFile> files = app(HOME);
        // An unknown file path gives null, while the end of the text and the value of an unknown
        // property give empty lists.
        assertNull(compiler.getSuggestions(files, null, "pages/p9.apx", 0));
        assertEquals(List.of(), compiler.getSuggestions(files, null, PAGE1, HOME.length()));
        String home = HOME.replace("settings {\n        \n", "settings {\n        colour: \n");
        assertEquals(List.of(), compiler.getSuggestions(app(home), null, PAGE1, home.indexOf("colour: ") + 8));
        Component bottom = region(compiler.compile(files), "bottom");
        // An empty context cannot locate @top, and PAGE_MODE is not a reference property, so no
        // references are returned for it.
        assertNull(compiler.getReferenceLocation("REGION_PARENT", bottom, new APEXLangCompilerContext(), "@top"));
        assertEquals(List.of(), compiler.getAvailableReferences("PAGE_MODE", bottom, new APEXLangCompilerContext()));
    }
}
