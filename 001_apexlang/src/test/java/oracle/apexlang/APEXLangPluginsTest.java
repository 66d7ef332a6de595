package oracle.apexlang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APEXLangPluginsTest {

    private static Component component(APEXLangCompilationResult result, String typeId) {
        return result.getComponentsParameters().stream().filter(c -> c.getTypeId().equals(typeId)).findFirst().orElseThrow();
    }

    @Test
    void starterAppIsWrittenWithOverridesAndCompiles(@TempDir Path dir) throws Exception {
        APEXLangCompiler.writeStarterAppFiles("default", dir.toString(), "Sales", "sales", "SALES");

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
}
