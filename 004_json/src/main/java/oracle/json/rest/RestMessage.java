/*
 * Gives each message a fixed numeric error code and formats its text from a resource bundle. The
 * code becomes the number in the REST-n code of error bodies. get looks up the text under the
 * constant's name and fills in its arguments.
 */
package oracle.json.rest;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the REST service with their error codes; the texts are in RestMessage.properties.
 */
public enum RestMessage
{
  EX_INSERT_FAILED(100),
  EX_INVALID_PARAM_VALUE(101),
  RR_BAD_COLL_SPEC(102),
  RR_BAD_CONTENT_TYPE(103),
  RR_COLLECTION_ARG_ONLY(104),
  RR_COLL_NAME_EMPTY(105),
  RR_DOC_NOT_DELETED(106),
  RR_DOC_NOT_UPDATED(107),
  RR_DROP_COLL_DISABLED(108),
  RR_EMPTY_KEY_LIST(109),
  RR_INVALID_ARR_SPEC(110),
  RR_INVALID_BULK_INSERT(111),
  RR_INVALID_CMD_DOC(112),
  RR_INVALID_COMMAND(113),
  RR_INVALID_INDEX_CREATE(114),
  RR_INVALID_OP_DOC(115),
  RR_INVALID_PATCH_SPEC(116),
  RR_INVALID_QUERY_SPEC(117),
  RR_MUST_POST_COMMAND(118),
  RR_MUST_SPEC_COLL(119),
  RR_MUST_SPEC_DOC(120),
  RR_NOT_FOUND(121),
  RR_NOT_IMPLEMENTED(122),
  RR_NO_BODY_UPLOAD(123),
  RR_NO_CUSTOM_ACTION(124),
  RR_NO_DB_CON(125),
  RR_PATCH_NOT_ALLOWED(126),
  RR_POST_WITHOUT_CLIENT_KEY_NOT_ALLOWED(127),
  RR_POST_WITH_KEY_NOT_ALLOWED(128),
  RR_PROJ_NOT_ALLOWED(129),
  RR_QUERY_FAILED(130),
  RR_READ_ARG_ONLY(131),
  RR_REPLACE_WITHOUT_KEY_NOT_ALLOWED(132),
  RR_TOO_MANY_PATH_STEPS(133),
  RR_UNSUPPORTED_METHOD(134),
  RR_BAD_PATH(135),
  RR_COLL_NOT_FOUND(136),
  RR_DOC_NOT_FOUND(137),
  RR_METHOD_NOT_ALLOWED(138),
  RR_READ_ONLY(139);

  /**
   * Loaded once, when the enum is first used.
   */
  private static final ResourceBundle BUNDLE =
    ResourceBundle.getBundle("oracle.json.rest.RestMessage");

  private final int code;

  RestMessage(int code)
  {
    this.code = code;
  }

  public int getCode()
  {
    return code;
  }

  public String get(Object[] args)
  {
    // The key is the constant name, such as RR_COLL_NOT_FOUND. MessageFormat puts args[0] into {0}
    // and so on, and a missing key throws MissingResourceException.
    return MessageFormat.format(BUNDLE.getString(name()), args);
  }
}
