// Stands in for the document-store library's per-database cache of collection descriptors, which can't be had here.
package oracle.soda.rdbms.impl.cache;

/** Collections are read from their table each time here, so the cache holds nothing. */
public class DescriptorCache
{
}
