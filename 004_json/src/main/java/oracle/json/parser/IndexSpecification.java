package oracle.json.parser;

import java.io.InputStream;

import oracle.json.common.JsonFactoryProvider;

public class IndexSpecification
{
  public IndexSpecification(JsonFactoryProvider jProvider, InputStream body)
  {
  }

  public void parse() throws QueryException
  {
  }

  public String getSpatialPath()
  {
    return null;
  }
}
