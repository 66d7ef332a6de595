package oracle.json.parser;

import java.io.InputStream;
import java.util.HashSet;

import oracle.json.common.JsonFactoryProvider;

public class FindSpecification
{
  public FindSpecification(InputStream body, JsonFactoryProvider jProvider)
    throws QueryException
  {
    throw new QueryException("not yet");
  }

  public boolean isFilter() { return true; }
  public boolean requires_12_2() { return false; }
  public String getPatch() { return null; }
  public String getMerge() { return null; }
  public String getProjection() { return null; }
  public HashSet<String> getKeys() { return null; }
}
