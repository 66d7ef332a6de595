/*
 * Reads a set of files into a map keyed by relative path, with each value wrapping the file's
 * bytes as an APEXAppFile. The content can come from a zip file on disk, from a zip stream with
 * optional regex filters, or from a directory tree walked recursively. loadAPEXLangSourceFiles
 * chooses between the directory and zip-file readers from the path. Directory entries are never
 * stored, and a repeated key replaces the earlier value in the HashMap.
 */
package oracle.apexlang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class FileLoader {

    public Map<String, APEXAppFile> getFilesFromZip(String zipFilePath) throws IOException {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        try (ZipFile zipFile = new ZipFile(zipFilePath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    try (InputStream inputStream = zipFile.getInputStream(entry)) {
                        // replaceAll treats "//" as a regex and replaces non-overlapping pairs in
                        // one pass, so "a//b" becomes "a/b" but "a///b" becomes "a//b".
                        String filename = entry.getName().replaceAll("//", "/");
                        APEXAppFile content = new APEXAppFile(inputStream.readAllBytes());
                        fileMap.put(filename, content);
                    }
                }
            }
        }
        return fileMap;
    }

    public Map<String, APEXAppFile> getFilesFromZipInputStream(InputStream input) throws IOException {
        return getFilesFromZipInputStream(input, null);
    }

    public Map<String, APEXAppFile> getFilesFromZipInputStream(InputStream input, List<String> filters) throws IOException {
        Map<String, APEXAppFile> fileMap = new HashMap<>();

        // The stream is never closed here, because closing it would also close input, which stays
        // with the caller.
        ZipInputStream zis = new ZipInputStream(input);
        ZipEntry entry;

        while ((entry = zis.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }
            String filename = entry.getName();

            // Each filter is a regular expression that must match the whole entry name; for
            // example ".*\\.apx" accepts "pages/p1.apx". Unlike getFilesFromZip, names are not
            // normalized here.
            if (filters == null || filters.isEmpty() || filters.stream().anyMatch(filter -> filename.matches(filter))) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead;

                // read returns -1 at the end of the current entry, not of the archive, so this
                // loop copies exactly one entry.
                while ((bytesRead = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }

                APEXAppFile content = new APEXAppFile(baos.toByteArray());
                fileMap.put(filename, content);

            }
        }

        return fileMap;
    }

    public Map<String, APEXAppFile> getFilesFromDirectory(String directoryPath) throws IOException {
        return getFilesFromDirectory(directoryPath, "");
    }

    /**
     * The prefix builds keys relative to the starting directory with "/" separators, so
     * root/pages/p1.apx is stored as "pages/p1.apx".
     */
    private Map<String, APEXAppFile> getFilesFromDirectory(String directoryPath, String prefix) throws IOException {
        Map<String, APEXAppFile> fileMap = new HashMap<>();

        try (Stream<Path> stream = Files.list(Paths.get(directoryPath))) {
            for (Path path : stream.collect(Collectors.toList())) {
                if (Files.isDirectory(path)) {
                    Map<String, APEXAppFile> subMap = getFilesFromDirectory(path.toString(), prefix + path.getFileName() + "/");
                    fileMap.putAll(subMap);
                } else {
                    String filename = path.getFileName().toString();
                    APEXAppFile content = new APEXAppFile(Files.readAllBytes(path));
                    fileMap.put(prefix + filename, content);
                }
            }
        }

        return fileMap;
    }

    /**
     * A path that is neither a directory nor a name ending in the case-sensitive ".zip" yields an
     * empty map.
     */
    public Map<String, APEXAppFile> loadAPEXLangSourceFiles(String path) throws IOException {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        Path sourcePath = Paths.get(path);

        if (Files.isDirectory(sourcePath)) {
            fileMap = getFilesFromDirectory(path);
        } else if (sourcePath.toString().endsWith(".zip")) {
            fileMap = getFilesFromZip(path);
        }

        return fileMap;
    }

    /**
     * The result keeps the dot and takes only the last segment: "app.tar.gz" gives ".gz", and
     * "README" gives "".
     */
    public static String getFileExtension(String fileName) {
        int lastIndex = fileName.lastIndexOf(".");
        if (lastIndex == -1) {
            return "";
        }
        return fileName.substring(lastIndex);
    }

}
