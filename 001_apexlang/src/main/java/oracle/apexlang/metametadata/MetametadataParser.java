/*
 * Loads the metadata model once, at construction: opens a zip resource through the compiler
 * class's class loader, advances to the entry named by APEXLangCompiler.metaMetaDataFilePath and
 * deserializes it into a Metametadata with Jackson.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.apexlang.APEXLangCompiler;

public class MetametadataParser {

  private static final Logger LOGGER = Logger.getLogger(MetametadataParser.class.getName());
  private Metametadata metametadata;

  public MetametadataParser(final String resourceFileName) {
    final ObjectMapper mapper = new ObjectMapper();
    try (InputStream input = APEXLangCompiler.class.getClassLoader().getResourceAsStream(resourceFileName)) {
      final ZipInputStream zipInputStream = new ZipInputStream(input);
      // skip ahead to the metadata JSON entry inside the archive
      ZipEntry zipEntry = zipInputStream.getNextEntry();
      // Earlier entries are skipped unread; getNextEntry moves past any unread data of the current
      // entry.
      while (zipEntry != null && !zipEntry.getName().equals(APEXLangCompiler.metaMetaDataFilePath)) {
        zipEntry = zipInputStream.getNextEntry();
      }
      // ZipInputStream yields only the current entry's bytes, so Jackson sees just that JSON
      // document.
      this.metametadata = mapper.readValue(zipInputStream, Metametadata.class);
      zipInputStream.close();
    } catch (final IOException e) {
      // On an I/O failure the error is logged and the field stays null, so getMetametadata returns
      // null instead of throwing.
      LOGGER.log(Level.SEVERE, "Failed loading the Metametadata content");
      e.printStackTrace();
    }
  }

  public Metametadata getMetametadata() {
    return metametadata;
  }

}
