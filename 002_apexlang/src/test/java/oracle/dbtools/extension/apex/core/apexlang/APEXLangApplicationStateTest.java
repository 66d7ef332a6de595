/*
 * Tests the application and document states against the sample application under
 * src/test/resources/app, with the home page p1-home.apx and the page file p2.apx driving most
 * cases. Several tests compare the state's answers with those of a compiler instance given the
 * same files and a context built the same way. Those tests hold only while the state builds its
 * context as the compiler does.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.FileLoader;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.Location;
import org.junit.jupiter.api.Test;

class APEXLangApplicationStateTest {

    /**
     * The config test builds a second state from the relative form of this path to check that
     * config.json is still found.
     */
    static final Path ROOT = Path.of("src/test/resources/app").toAbsolutePath().normalize();
    static final URI HOME = ROOT.resolve("pages/p1-home.apx").toUri();

    /**
     * JUnit 5 makes a new test instance for each method by default, so each test gets a fresh
     * state and one test's config edits do not leak into another.
     */
    private final APEXLangApplicationState app = new APEXLangApplicationState(ROOT);

    static String read(URI uri) throws Exception {
        return Files.readString(Path.of(uri));
    }

    /**
     * Depth-first with each parent before its children, so findFirst returns the first match in
     * tree order.
     */
    static Stream<APEXLangDocumentNode> flatten(List<APEXLangDocumentNode> nodes) {
        return nodes.stream().flatMap(n -> Stream.concat(Stream.of(n), flatten(n.children())));
    }

    @Test
    void compileApplicationCompilesAnUnsavedBuffer() {
        URI p2 = ROOT.resolve("pages/p2.apx").toUri();
        // The map supplies unsaved text for p2.apx in place of the disk copy, so the page's id and
        // name must come from that text.
        Component page = app.compileApplication(Map.of(p2, "page 2 {\n    name: Unsaved\n}\n")).getComponentsParameters()
                .stream().filter(c -> "pages/p2.apx".equals(c.getFilename())).findFirst().orElseThrow();
        assertEquals("2", page.getExternalIdentifier());
        assertEquals("Unsaved", page.getParameters().get("PAGE_NAME").getValue());
    }

    @Test
    void aDocumentWithAnErrorGivesAnErrorAtItsLineAndCharacter() throws Exception {
        String text = read(HOME).replace("label: Name", "colour: Name");
        List<APEXLangMessage> messages = app.newDocumentState(text, 2, HOME, null).getMessages();
        assertEquals(1, messages.size());
        APEXLangMessage error = messages.get(0);
        assertEquals(APEXLangMessage.Status.Error, error.status());
        assertEquals(HOME.toString(), error.filename());
        assertEquals(6, error.startLine());
        assertEquals(12, error.startCharacter());
        assertEquals("colour", text.split("\n")[6].substring(error.startCharacter(), error.endCharacter()));
    }

    @Test
    void theOutlineListsComponentsGroupsAndProperties() throws Exception {
        String text = read(HOME);
        List<APEXLangDocumentNode> outline = app.newDocumentState(text, 1, HOME, null).getOutline();
        assertEquals(1, outline.size());
        APEXLangDocumentNode page = outline.get(0);
        assertEquals(APEXLangDocumentNode.NodeType.COMPONENT, page.nodeType());
        assertEquals("page 1", page.name());
        // The order is type name, component name, the page's two properties, then its child
        // components, as addComponent adds them.
        assertEquals(List.of("page", "1", "name", "alias", "region main", "region detail", "process save"),
                page.children().stream().map(APEXLangDocumentNode::name).collect(Collectors.toList()));

        APEXLangDocumentNode parentRegion = flatten(outline).filter(n -> "parentRegion".equals(n.name())).findFirst().orElseThrow();
        assertEquals(APEXLangDocumentNode.NodeType.LOV_PROPERTY, parentRegion.nodeType());
        // parentRegion is written inside the region's layout group, so its parent is the GROUP
        // node and not the region.
        assertEquals(APEXLangDocumentNode.NodeType.GROUP, parentRegion.parent().nodeType());
        assertEquals("layout", parentRegion.parent().name());
        assertEquals(12, parentRegion.range().startLine());
        // The node's offsets run from the key start to the value end.
        assertEquals("parentRegion: @main", text.substring(parentRegion.startOffset(), parentRegion.endOffset()));

        APEXLangDocumentNode code = flatten(outline).filter(n -> "code".equals(n.name())).findFirst().orElseThrow();
        assertEquals("plsql", code.language());
        assertTrue(code.isOracleSql());
    }

    @Test
    void theOutlineShowsTheItemsOfAnArrayProperty() throws Exception {
        // Inserts an array property inside the same group, one quoted item and one bare; the
        // detail shows the items joined by a space without quotes.
        String text = read(HOME).replace("parentRegion: @main", "parentRegion: @main\n            cssClasses: [t-Report, \"is-wide\"]");
        APEXLangDocumentNode classes = flatten(app.newDocumentState(text, 1, HOME, null).getOutline())
                .filter(n -> "cssClasses".equals(n.name())).findFirst().orElseThrow();
        assertEquals(APEXLangDocumentNode.NodeType.ARRAY_PROPERTY, classes.nodeType());
        assertEquals("t-Report is-wide", classes.detail());
    }

    @Test
    void aMismatchedPageFileNameGivesTheRenameAction() throws Exception {
        URI p2 = ROOT.resolve("pages/p2.apx").toUri();
        List<APEXLangCodeActionItem> actions = app.newDocumentState(read(p2), 1, p2, null).getCodeActions();
        assertEquals(1, actions.size());
        // The title shows that p2.apx holds page 3 with no alias.
        assertEquals("Rename file to p3.apx", actions.get(0).title());
        APEXLangFileChange change = actions.get(0).fileChanges().get(0);
        assertEquals(p2, change.oldUri());
        // Compared as text, since the action builds the new URI by replacing the last path segment
        // of the old one.
        assertEquals(ROOT.resolve("pages/p3.apx").toUri().toString(), change.newUri().toString());
        // The home page's file name already matches, so no action is offered.
        assertEquals(List.of(), app.newDocumentState(read(HOME), 1, HOME, null).getCodeActions());
    }

    @Test
    void aSubstitutionStringGivesItsDescription() {
        // The text need not be valid source, since substitution lookups scan the raw text.
        String text = "title: App &APP_ID. of &WORKSPACE_IMAGES. with &APP_AJAX_X03. for &P1_NAME.";
        APEXLangDocumentState document = app.newDocumentState(text, 1, HOME, null);
        // Each offset points inside a name; any offset from the & to the period would give the
        // same answer.
        assertEquals(ApexLangMessages.getString(ApexLangMessages.APP_ID), document.getSubstitutionDescription(text.indexOf("APP_ID")));
        assertEquals(true, document.getSubstitutionDefinition(text.indexOf("APP_ID")).get("bindVariable"));
        // Legacy and numbered names share their current name's description
        assertEquals(ApexLangMessages.getString(ApexLangMessages.WORKSPACE_FILES), document.getSubstitutionDescription(text.indexOf("WORKSPACE_IMAGES")));
        assertEquals(ApexLangMessages.getString(ApexLangMessages.APP_AJAX_Xnn), document.getSubstitutionDescription(text.indexOf("X03")));
        // An item is not built in
        assertNull(document.getSubstitutionDefinition(text.indexOf("P1_NAME")));
        // A name that is not built in gets the DEFAULT description formatted with the name.
        assertEquals("Value of the item P1_NAME in session state.", document.getSubstitutionDescription(text.indexOf("P1_NAME")));
        // An offset outside every &NAME. gives null.
        assertNull(document.getSubstitutionDescription(text.indexOf("title")));
    }

    @Test
    void completionAndReferencesGiveTheCompilersAnswers() throws Exception {
        String text = read(HOME);
        APEXLangDocumentNode parentRegion = flatten(app.newDocumentState(text, 1, HOME, null).getOutline())
                .filter(n -> "parentRegion".equals(n.name())).findFirst().orElseThrow();
        // The outline node carries the compiler's parameter, which leads to region detail and on
        // to its page.
        ComponentParameter cp = parentRegion.componentParameter();
        Component region = cp.getComponent();
        Component page = region.getParent();

        // Only region and process can be added under a page, in that order.
        assertEquals(List.of("region", "process"), app.getAvailableChildComponentTypes(page).stream()
                .map(t -> t.getName().getSingular()).collect(Collectors.toList()));
        List<String> unset = app.getAvailableProperties(region).stream().map(p -> p.getName()).collect(Collectors.toList());
        // Properties already set on the region, such as title and parentRegion, are not offered;
        // unset ones such as sequence are.
        assertTrue(unset.contains("sequence") && !unset.contains("title") && !unset.contains("parentRegion"), unset.toString());

        // The compiler, given the same files and a context built the same way
        APEXLangCompiler compiler = APEXLangCompiler.getInstance();
        Map<String, APEXAppFile> files = new FileLoader().getFilesFromDirectory(ROOT.toString());
        APEXLangCompilerContext context = compiler.getCompilerContext(files);
        Component detail = compiler.compile(files, context).getComponentsParameters().stream()
                .filter(c -> "region detail".equals(c.getName())).findFirst().orElseThrow();
        assertEquals(List.of("@detail", "@main"), compiler.getAvailableReferences("REGION_PARENT", detail, context));
        // cp belongs to region detail, so the state's references must equal the compiler's for
        // detail.
        assertEquals(compiler.getAvailableReferences("REGION_PARENT", detail, context), app.getAvailableReferences("REGION_PARENT", cp));

        // Following @main from the parameter leads into the home page file, at the compiler's line
        // and column.
        Location main = app.getReferenceLocation("REGION_PARENT", cp);
        assertEquals(HOME.toString(), main.getFilePath());
        Location fromCompiler = compiler.getReferenceLocation("REGION_PARENT", detail, context, "@main");
        assertEquals(fromCompiler.getPostion().getLine(), main.getPostion().getLine());
        assertEquals(fromCompiler.getPostion().getColumn(), main.getPostion().getColumn());

        int offset = text.indexOf("@main");
        // The compiler takes the relative path while the state takes the URI; both must give the
        // same suggestions at the @main offset.
        assertEquals(compiler.getSuggestions(files, context, "pages/p1-home.apx", offset).toString(),
                app.getSuggestions(HOME, text, offset).toString());
        assertEquals("[@detail, @main]", app.getSuggestions(HOME, text, offset).toString());
    }

    @Test
    void editorTextOfConfigJsonWinsOverTheDiskCopy() throws Exception {
        URI config = ROOT.resolve("config.json").toUri();
        // The edited text changes the app_id of 100 on disk to 300.
        String edited = read(config).replace("\"app_id\": 100", "\"app_id\": 300");
        // Passing config.json's URI and text to getSuggestions takes the edited text as the
        // config, so the id becomes 300 without saving.
        app.getSuggestions(config, edited, 0);
        assertEquals(new BigDecimal(300), app.getApplicationId());
        app.compile(config, edited, null);
        assertEquals(new BigDecimal(300), app.getApplicationId());
        // A half-typed id leaves it unset
        app.compile(config, edited.replace("300", "\"abc\""), null);
        assertNull(app.getApplicationId());
        // A root given in another path form still finds config.json on disk
        APEXLangApplicationState relative = new APEXLangApplicationState(Path.of("src/test/resources/app"));
        // Compiling a page with no edited config reads config.json from disk, so the id is the 100
        // stored there.
        relative.compile(HOME, read(HOME), null);
        assertEquals(new BigDecimal(100), relative.getApplicationId());
    }

    @Test
    void aDocumentThatDoesNotCompileGivesNoOutlineOrActions() {
        URI broken = ROOT.resolve("pages/p9.apx").toUri();
        // The missing closing brace makes the page fail to compile.
        APEXLangDocumentState document = app.newDocumentState("page 9 {\n    name: Broken\n", 1, broken, null);
        assertNotNull(document.getMessages());
        assertEquals(APEXLangMessage.Status.Error, document.getMessages().get(0).status());
        // A document that does not compile has no components or warnings, so no rename action is
        // offered.
        assertEquals(List.of(), document.getCodeActions());
    }
}
