/*
 * Builds the order in which to parse source files as a forest: each file is a node, and a file
 * whose component type has an ancestor type with files becomes a child of the first such file.
 * First each file under the project root is matched against the file-path patterns, and the first
 * type that matches (and passes the filter) claims it. Then each node walks up its parent-type
 * chain to find its parent file. The nodes of each type are collected in a map and shared by both
 * passes.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;

/**
 * A source file and the files to parse after it with its component as their parent: for example
 * the application file with the page files under it.
 */
public class SortedFilePaths {

    private String filePath;
    private String componentTypeId;
    private List<SortedFilePaths> childrenFiles = new ArrayList<>();

    public SortedFilePaths() {
    }

    /**
     * Copies the map's values once; changes to the map after construction do not show here.
     */
    public SortedFilePaths(String filePath, String componentTypeId, String parentFilePath, Map<String, SortedFilePaths> childrenFiles) {
        this.filePath = filePath;
        this.componentTypeId = componentTypeId;
        this.childrenFiles.addAll(childrenFiles.values());
    }

    public String getFilePath() {
        return filePath;
    }

    public String getComponentTypeId() {
        return componentTypeId;
    }

    public List<SortedFilePaths> getChildrenFiles() {
        return childrenFiles;
    }

    /**
     * Gives each file the type whose file path it matches (relative to the project root), and puts
     * it under a file of its parent type (or of a further ancestor type). Files no type matches,
     * or of another type than componentTypeIdFilter when one is given, are left out.
     */
    public static SortedFilePathsResult createSortedFilePathsFromList(List<String> apexFiles, Metametadata metametadata, Map<String, FilePathComponentType> filenameComponentTypeMap, String projectRootDir, String componentTypeIdFilter) {
        Map<String, List<SortedFilePaths>> nodesPerType = new HashMap<>();
        List<SortedFilePaths> nodes = new ArrayList<>();
        List<String> filesIdentified = new ArrayList<>();
        List<String> sortedFiles = new ArrayList<>(apexFiles);
        // Sorts by number of path segments, then by text. "app/app.apx" (2 parts) comes before
        // "app/pages/p1.apx" (3 parts), so parent files come first in every list, top level
        // included.
        sortedFiles.sort(Comparator.comparing((String path) -> path.split("/").length).thenComparing(Comparator.naturalOrder()));
        for (String file : sortedFiles) {
            // A plain prefix test; the relative path starts right after the root text. If the root
            // has no trailing slash, the relative path keeps a leading "/" that the patterns must
            // accept. Files outside the root are neither sorted nor listed as identified.
            if (!file.startsWith(projectRootDir)) {
                continue;
            }
            String relativePath = file.substring(projectRootDir.length());
            for (FilePathComponentType filePathComponentType : filenameComponentTypeMap.values()) {
                String typeId = filePathComponentType.getComponentTypeId();
                // The filter is checked per type, so a file whose first match is filtered out can
                // still be claimed by a later matching type equal to the filter. The break lets
                // only one type claim each file.
                if (filePathComponentType.matches(relativePath) && (componentTypeIdFilter == null || componentTypeIdFilter.equals(typeId))) {
                    SortedFilePaths node = new SortedFilePaths(file, typeId, null, Map.of());
                    nodesPerType.computeIfAbsent(typeId, k -> new ArrayList<>()).add(node);
                    nodes.add(node);
                    filesIdentified.add(file);
                    break;
                }
            }
        }
        List<SortedFilePaths> topLevel = new ArrayList<>();
        for (SortedFilePaths node : nodes) {
            SortedFilePaths parentNode = null;
            // Throws if the metametadata has no entry for a type id taken from the pattern map.
            ComponentType.Parent parent = metametadata.getComponentTypes().get(node.getComponentTypeId()).getParent();
            // Climbs until a type with matched files is found. If the page type's parent, the
            // application, has no files, the application's own parent type is tried next.
            while (parentNode == null && parent != null) {
                List<SortedFilePaths> candidates = nodesPerType.get(parent.getComponentTypeId());
                if (candidates != null && !candidates.isEmpty()) {
                    // Because of the earlier sort, this is the shallowest, then alphabetically
                    // first, file of that type; every file below attaches to that one file.
                    parentNode = candidates.get(0);
                } else {
                    ComponentType parentType = metametadata.getComponentTypes().get(parent.getComponentTypeId());
                    parent = parentType == null ? null : parentType.getParent();
                }
            }
            // A type that counts as its own ancestor would find itself; such nodes, and any with
            // no ancestor file, become top-level nodes.
            if (parentNode == null || parentNode == node) {
                topLevel.add(node);
            } else {
                // Children are added in sorted order, so parents are parsed before their children.
                parentNode.getChildrenFiles().add(node);
            }
        }
        return new SortedFilePathsResult(topLevel, filesIdentified);
    }

    public static class SortedFilePathsResult {

        private List<SortedFilePaths> sortedFilePaths;
        private List<String> filesIdentified;

        public SortedFilePathsResult(List<SortedFilePaths> sortedFilePaths, List<String> filesIdentified) {
            this.sortedFilePaths = sortedFilePaths;
            this.filesIdentified = filesIdentified;
        }

        /**
         * The top-level files, in the order to parse them.
         */
        public List<SortedFilePaths> getSortedFilePaths() {
            return sortedFilePaths;
        }

        /**
         * Files claimed by a type, in sorted order; files no type matched, or that the filter
         * excluded, are absent.
         */
        public List<String> getFilesIdentified() {
            return filesIdentified;
        }
    }
}
