package oracle.json.rest;

/**
 * HTTP method codes used between the servlet and the handlers.
 */
public class ProtocolConstants
{
  /**
   * The index is the method code. Slot 0 is null, so 0 is never a real method and stands for
   * unknown.
   */
  private static final String[] METHOD_NAMES =
    {null, "HEAD", "GET", "POST", "PUT", "DELETE", "OPTIONS", "PATCH"};

  private ProtocolConstants()
  {
  }

  /**
   * Returns "UNKNOWN" for a code outside 1 to 7.
   */
  public static String methodCodeToName(int method)
  {
    if (method < 1 || method >= METHOD_NAMES.length)
      return "UNKNOWN";
    return METHOD_NAMES[method];
  }

  /**
   * Returns 0 for an unknown method name.
   */
  static int methodNameToCode(String name)
  {
    for (int i = 1; i < METHOD_NAMES.length; i++) {
      // Starts at 1 to skip the null slot. equalsIgnoreCase is false for a null name, so null
      // gives 0.
      if (METHOD_NAMES[i].equalsIgnoreCase(name))
        return i;
    }
    return 0;
  }
}
