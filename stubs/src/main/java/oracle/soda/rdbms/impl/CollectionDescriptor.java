// Stands in for the document-store library's collection descriptor (used only below database level 19,
// which the replacement never reports), which can't be had here.
package oracle.soda.rdbms.impl;

import java.io.InputStream;

import oracle.json.common.JsonFactoryProvider;
import oracle.soda.OracleException;

public class CollectionDescriptor
{
  public static class Builder
  {
    public CollectionDescriptor buildDescriptor(String name)
    {
      return new CollectionDescriptor();
    }
  }

  public static Builder jsonToBuilder(JsonFactoryProvider jProvider, InputStream metadata)
    throws OracleException
  {
    // This stub always throws here, where the SODA library reads the metadata into a builder.
    throw new OracleException("Collection descriptors are not supported", new UnsupportedOperationException());
  }

  public static Builder createStandardBuilder()
  {
    return new Builder();
  }
}
