// Stands in for the document-store library's cache of descriptor caches, which can't be had here.
package oracle.soda.rdbms.impl.cache;

import java.util.concurrent.ConcurrentHashMap;

public class CacheOfDescriptorCaches
{
  private final ConcurrentHashMap<String, DescriptorCache> caches =
    new ConcurrentHashMap<String, DescriptorCache>();

  public DescriptorCache putIfAbsentAndGet(String key)
  {
    return caches.computeIfAbsent(key, k -> new DescriptorCache());
  }
}
