package oracle.json.util;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Conversions between instants and their ISO-8601 text.
 */
public class ComponentTime
{
    private ComponentTime()
    {
    }

    /**
     * Parse "2024-01-02T03:04:05Z" or a time with an offset such as "+01:00".
     */
    public static Instant stringToInstant(String s)
    {
        // An offset or "Z" is required; text without one throws DateTimeParseException.
        return OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
    }

    public static String instantToString(Instant i)
    {
        // Always written in UTC with a trailing "Z", whatever offset was parsed.
        return DateTimeFormatter.ISO_INSTANT.format(i);
    }
}
