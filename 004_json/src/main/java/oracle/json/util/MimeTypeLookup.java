package oracle.json.util;

/**
 * Maps a file name to its MIME type.
 */
public interface MimeTypeLookup
{
    /**
     * Returns null for an unknown type.
     */
    String getMimeType(String fileName);
}
