package oracle.apexlang.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;

/**
 * The source files a component type lives in: its filePath template as a pattern. In the template
 * #ext# is the source file extension and any other #name# stands for one path segment part.
 */
public class FilePathComponentType {

    private String componentTypeId;
    private Pattern pattern;

    public FilePathComponentType(String componentTypeId, String filePath, String extension) {
        this.componentTypeId = componentTypeId;
        StringBuilder regex = new StringBuilder();
        String[] parts = filePath.replace("#ext#", "\u0000").split("#[a-z_]+#", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append("[^/]+");
            }
            regex.append(Pattern.quote(parts[i]).replace("\u0000", "\\E" + Pattern.quote(extension) + "\\Q"));
        }
        this.pattern = Pattern.compile(regex.toString());
    }

    public static Map<String, FilePathComponentType> loadFilenameComponentTypeMap(Metametadata metametadata) {
        Map<String, FilePathComponentType> map = new LinkedHashMap<>();
        String extension = APEXLangCompiler.getFileNameExtension(metametadata);
        for (Map.Entry<String, ComponentType> entry : new TreeMap<>(metametadata.getComponentTypes()).entrySet()) {
            if (entry.getValue().getFilePath() != null) {
                map.put(entry.getKey(), new FilePathComponentType(entry.getKey(), entry.getValue().getFilePath(), extension));
            }
        }
        return map;
    }

    public String getComponentTypeId() {
        return componentTypeId;
    }

    /**
     * Whether a path relative to the project root is a file of this type.
     */
    public boolean matches(String relativePath) {
        return pattern.matcher(relativePath).matches();
    }
}
