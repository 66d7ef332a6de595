package oracle.apexlang.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Writes application files out of the compiler's resource zip.
 */
public class APEXLangFileWriter {

    public static void writeStarterAppFilesFromZipInputStream(InputStream zip, List<String> regexFilters, String prefixToStrip, String outputPath, String appNameOverride, String appAliasOverride, String parsingSchemaOverride) throws IOException {
    }
}
