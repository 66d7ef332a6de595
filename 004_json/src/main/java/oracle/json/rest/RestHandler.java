/*
 * Turns one REST request into handler state and builds the JSON responses that concrete handlers
 * share. A subclass reads limits from the configuration, then the path steps, then the query
 * arguments and headers into protected fields. getArguments reads folder, so getPathComponents
 * must run before it. Links and error bodies are written with JsonByteArray and wrapped in
 * RestResponse, and errors carry a REST-prefixed code from RestMessage. The transaction helpers
 * need conn to be set and senseAutoCommit to have recorded its mode; until then autoCommit stays
 * true, and commit and rollback do nothing.
 */
package oracle.json.rest;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import oracle.json.common.Configuration;
import oracle.json.common.MetricsCollector;
import oracle.json.restcommon.ResourceCloser;
import oracle.json.util.JsonByteArray;
import oracle.json.util.UriTools;

/**
 * Base of the request handlers: reads the path steps, query arguments and headers of one request
 * into fields, and builds the common responses.
 * <p>
 * A path below the servlet reads
 * <code>/service/version/[folder/][collection/[key]]</code>, where the folder is
 * "custom-actions" or "metadata-catalog".
 */
public abstract class RestHandler
{
  protected static final String ALL_VERSIONS = "*";
  private static final String JSON_TYPE = "application/json";

  /** Action names by command number; commands 8, 9 and 13 have none. */
  private static final String[] ACTIONS = {"", "insert", "update", "delete", "query", "index",
    "unindex", "truncate", null, null, "create", "drop", "save", null, "replace"};

  /** Arguments for collections only. */
  private static final String[] COLLECTION_ARGS = {"offset", "limit", "fromID", "toID",
    "fields", "keyPositions", "totalResults", "q", "since", "until", "sqlStatement"};

  /** Arguments for reads only. */
  private static final String[] READ_ARGS = {"offset", "limit", "fromID", "toID", "fields",
    "keyPositions", "totalResults", "q", "since", "until", "sqlStatement", "asOf", "scn"};

  /**
   * Named after the runtime class, so each subclass logs under its own name.
   */
  protected final Logger log = Logger.getLogger(getClass().getName());

  protected final RequestCaller req;
  protected final ResourceCloser closer;
  protected final MetricsCollector metrics;
  /**
   * Null until a subclass assigns it; the transaction helpers dereference it.
   */
  protected Connection conn = null;
  /**
   * Mirrors the connection's mode and starts true, so doCommit and doRollback are no-ops before
   * senseAutoCommit runs.
   */
  private boolean autoCommit = true;

  protected boolean printDebugToScreen = false;
  protected boolean extensionsEnabled = true;
  protected boolean dropCollectionDisabled = false;
  protected int sqlSyntaxLevel = 0;

  // Path steps
  protected String serviceName = null;
  protected String serviceVersion = null;
  /**
   * getPathComponents never sets account; appname comes from the configured service name in
   * getLimitConfiguration.
   */
  protected String account = null;
  protected String appname = null;
  protected String folder = null;
  protected String collName = null;
  protected String keyString = null;

  // Query arguments
  protected String action = null;
  /**
   * 0 means no action, and otherwise the value is the index into ACTIONS; -1 is held only while
   * matching; 13 is forced for the metadata-catalog folder.
   */
  protected int command = 0;
  /**
   * -1 means no limit argument was given, and getRowLimit then falls back to the configured
   * default.
   */
  protected int numRows = -1;
  protected long offsetRow = 0;
  protected String startKey = null;
  /**
   * Set by toID, which reads keys downward from startKey.
   */
  protected boolean descending = false;
  /**
   * 0 for full documents, 1 for fields=id, 2 for fields=value.
   */
  protected int selectMode = 0;
  protected boolean crossRef = false;
  protected boolean showSQL = false;
  protected boolean requestCount = false;
  protected String asOfTimestamp = null;
  /**
   * Boxed, so null means no scn argument was given.
   */
  protected Long asOfScn = null;
  protected String sinceTime = null;
  protected String untilTime = null;
  protected String qFilter = null;

  // Headers
  protected String requestType = null;
  protected String acceptHeader = null;
  protected String eTag = null;
  protected String modifiedSince = null;
  /**
   * 0 when no X-HTTP-Method-Override header was sent.
   */
  protected int overrideMethod = 0;
  /**
   * Inclusive byte bounds; the defaults cover the whole body until parseRange accepts a Range
   * header.
   */
  protected int range_min = 0;
  protected int range_max = Integer.MAX_VALUE;

  // Limits
  protected int maxRows = -1;
  /**
   * Like maxRows, this is -1 until getLimitConfiguration loads it; getRowLimit treats zero or less
   * as unset.
   */
  private int defaultRows = -1;

  protected RestHandler(RequestCaller req, ResourceCloser closer, MetricsCollector metrics)
  {
    this.req = req;
    this.closer = closer;
    this.metrics = metrics;
  }

  /** Open the database handle for the request, once the path has been read. */
  protected abstract void setupDatabase();

  /** Serve the request; method is the code from ProtocolConstants. */
  public abstract RestResponse runRequest(int method);

  //--------------------------------------------------------------------
  //  Request parsing
  //--------------------------------------------------------------------

  protected void getLimitConfiguration()
  {
    Configuration conf = req.getConfiguration();
    maxRows = conf.getLimitMax();
    defaultRows = conf.getLimitDefault();
    appname = conf.getServiceName();
  }

  /**
   * Read service, version, folder, collection and key from the path; the steps left over are
   * reported by the caller as extra steps.
   */
  protected void getPathComponents()
  {
    // Steps are consumed in order. For soda/v1/metadata-catalog/emp, folder becomes
    // metadata-catalog, collName becomes emp and n ends at 4. Any field past the last step stays
    // null.
    List<String> steps = req.getPathSteps();
    int n = 0;
    if (n < steps.size())
      serviceName = steps.get(n++);
    if (n < steps.size())
      serviceVersion = steps.get(n++);
    // The folder step is optional and is recognized only by these two names; any other third step
    // is read as the collection name.
    if (n < steps.size() &&
        (steps.get(n).equals("custom-actions") || steps.get(n).equals("metadata-catalog")))
      folder = steps.get(n++);
    if (n < steps.size())
      collName = steps.get(n++);
    if (n < steps.size())
      keyString = steps.get(n++);
    // The count lets the caller report what is left over: for soda/v1/emp/k1/x, 4 steps are used
    // and x remains.
    req.setStepsUsed(n);
  }

  /**
   * Read the query arguments and the conditional headers.
   */
  protected void getArguments()
    throws RestException
  {
    action = req.getArgument("action");
    // An empty action is treated as absent, which leaves command at 0.
    if (action != null && action.length() > 0) {
      command = -1;
      // There is no break, so the loop scans every entry; the null slots never equal a string, so
      // 8, 9 and 13 cannot be chosen by name.
      for (int i = 0; i < ACTIONS.length; i++) {
        if (action.equals(ACTIONS[i]))
          command = i;
      }
      if (command < 0)
        throw makeException(RestMessage.RR_INVALID_COMMAND, action);
    }
    // This runs after the action match, so this folder overrides any action argument.
    if ("metadata-catalog".equals(folder))
      command = 13;

    // parseLong and parseInt throw NumberFormatException on non-numeric text, and this method does
    // not catch it.
    String arg = req.getArgument("offset");
    if (arg != null)
      offsetRow = Long.parseLong(arg);
    arg = req.getArgument("limit");
    if (arg != null)
      numRows = Integer.parseInt(arg);
    arg = req.getArgument("fromID");
    if (arg != null)
      startKey = arg;
    arg = req.getArgument("toID");
    // toID is read after fromID, so when both are given toID wins and the scan runs descending.
    if (arg != null) {
      startKey = arg;
      descending = true;
    }
    arg = req.getArgument("fields");
    if ("id".equals(arg))
      selectMode = 1;
    else if ("value".equals(arg))
      selectMode = 2;
    // Only the exact lowercase text true turns these flags on.
    crossRef = "true".equals(req.getArgument("keyPositions"));
    showSQL = "true".equals(req.getArgument("sqlStatement"));
    requestCount = "true".equals(req.getArgument("totalResults"));
    asOfTimestamp = req.getArgument("asOf");
    arg = req.getArgument("scn");
    if (arg != null)
      asOfScn = Long.valueOf(arg);
    sinceTime = req.getArgument("since");
    untilTime = req.getArgument("until");
    qFilter = req.getArgument("q");

    // If-Match takes precedence; If-None-Match is consulted only when If-Match is absent, and both
    // feed the same field.
    eTag = unquote(req.getHeader("If-Match"));
    if (eTag == null)
      eTag = unquote(req.getHeader("If-None-Match"));
    modifiedSince = req.getHeader("If-Modified-Since");
    arg = req.getHeader("X-HTTP-Method-Override");
    if (arg != null)
      overrideMethod = ProtocolConstants.methodNameToCode(arg);
  }

  /** The tag inside an entity tag such as W/"abc". */
  private static String unquote(String tag)
  {
    if (tag == null)
      return null;
    // For W/"abc" the prefix is cut to "abc" and the quotes are then cut to abc. A lone quote
    // character stays as it is, because the length check needs at least two characters.
    tag = tag.trim();
    if (tag.startsWith("W/"))
      tag = tag.substring(2);
    if (tag.length() >= 2 && tag.startsWith("\"") && tag.endsWith("\""))
      tag = tag.substring(1, tag.length() - 1);
    return tag;
  }

  /**
   * The path must name this service, and a version it serves.
   */
  protected void checkServiceSteps()
    throws RestException
  {
    Configuration conf = req.getConfiguration();
    // A missing version is accepted, and only a version that differs from the configured one is
    // rejected. The error quotes the absolute URI of the whole request path.
    if (serviceName == null || !serviceName.equals(conf.getServiceName()) ||
        (serviceVersion != null && !serviceVersion.equals(conf.getServiceVersion()))) {
      throw makeException(RestMessage.RR_BAD_PATH, makeLinkUri(true, true).toString());
    }
  }

  /** The first collection-only argument present, or null. */
  protected String hasCollectionArg()
  {
    return hasArg(COLLECTION_ARGS);
  }

  /** The first read-only argument present, or null. */
  protected String hasReadArg()
  {
    return hasArg(READ_ARGS);
  }

  private String hasArg(String[] names)
  {
    // The array order decides which name is reported when several are present.
    for (String name : names) {
      if (req.getArgument(name) != null)
        return name;
    }
    return null;
  }

  /**
   * Read "bytes=first-last" or "bytes=first-"; anything else is ignored.
   */
  protected void parseRange(String range)
  {
    // bytes=5-10 gives 5 and 10, and bytes=5- gives 5 and Integer.MAX_VALUE. bytes=-5 has an empty
    // first end and is ignored, as are a first end greater than the last and non-numeric ends.
    range = range.trim();
    if (!range.startsWith("bytes="))
      return;
    // The limit -1 keeps a trailing empty string, so bytes=5- splits into two parts rather than
    // one.
    String[] ends = range.substring(6).split("-", -1);
    if (ends.length != 2 || ends[0].isEmpty())
      return;
    try {
      int first = Integer.parseInt(ends[0].trim());
      int last = ends[1].isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(ends[1].trim());
      if (first <= last) {
        range_min = first;
        range_max = last;
      }
    }
    catch (NumberFormatException e) {
      log.fine("Ignoring Range " + range);
    }
  }

  protected String createRangeHeader(long offset, long total, int len)
  {
    // The end is inclusive: offset 10, len 5 and total 100 give bytes 10-14/100.
    return "bytes " + offset + "-" + (offset + len - 1) + "/" + total;
  }

  /**
   * The page size: the limit argument, else the configured default, at most the configured
   * maximum; -1 for no limit.
   */
  protected int getRowLimit()
  {
    // A numRows of 0 or -1 falls back to defaultRows. With maxRows 100, numRows 500 gives 100,
    // numRows 20 gives 20, and no limit at all (-1) becomes 100. With maxRows unset, -1 stays -1.
    int limit = (numRows > 0) ? numRows : defaultRows;
    if (maxRows > 0 && (limit <= 0 || limit > maxRows))
      limit = maxRows;
    return limit;
  }

  protected boolean matchesType(String actual, String wanted)
  {
    if (actual == null)
      return false;
    // Parameters after ';' are dropped, so application/json; charset=UTF-8 matches
    // application/json, and the comparison ignores case.
    int semi = actual.indexOf(';');
    if (semi >= 0)
      actual = actual.substring(0, semi);
    return actual.trim().equalsIgnoreCase(wanted);
  }

  //--------------------------------------------------------------------
  //  Links
  //--------------------------------------------------------------------

  /** The service base URI, ending with "/". */
  protected StringBuilder makeLinkUri(boolean absolute)
  {
    return makeLinkUri(absolute, false);
  }

  /**
   * The service base URI, or with fullPath the URI of the whole request path.
   */
  protected StringBuilder makeLinkUri(boolean absolute, boolean fullPath)
  {
    String uri = req.getServletUri();
    if (!absolute) {
      int start = uri.indexOf("//");
      int slash = (start < 0) ? 0 : uri.indexOf('/', start + 2);
      uri = (slash < 0) ? "" : uri.substring(slash);
    }
    StringBuilder sb = new StringBuilder(uri);
    sb.append('/');
    // Each step is encoded on its own, so slashes inside a step stay escaped; a collection
    // resource gets a trailing slash.
    if (fullPath) {
      List<String> steps = req.getPathSteps();
      for (int i = 0; i < steps.size(); i++) {
        if (i > 0)
          sb.append('/');
        sb.append(UriTools.encodePath(steps.get(i)));
      }
      if (req.isCollectionResource() && !steps.isEmpty())
        sb.append('/');
    }
    else if (serviceName != null) {
      // Without a service step, the result is only the servlet URI plus a slash.
      sb.append(UriTools.encodePath(serviceName)).append('/');
      if (serviceVersion != null)
        sb.append(UriTools.encodePath(serviceVersion)).append('/');
    }
    return sb;
  }

  /**
   * Write {"name":..,"properties":..,["schema":..,]"links":[..]}; uri holds the base URI and gets
   * the collection name appended.
   */
  protected void writeCollectionEntry(JsonByteArray builder, StringBuilder uri, String name,
                                      String metaJson, String schemaJson, boolean showSchema)
  {
    // The base length lets the describedby link be rebuilt from the base after the canonical path
    // was appended. uri is left holding the last link, so a caller that reuses it must restore its
    // length.
    int base = uri.length();
    builder.appendOpenBrace();
    builder.appendValue("name");
    builder.appendColon();
    builder.appendValue(name);
    builder.appendComma();
    builder.appendValue("properties");
    builder.appendColon();
    // metaJson and schemaJson are copied in as raw JSON text rather than quoted, so they must
    // already be valid JSON.
    builder.append(metaJson);
    if (showSchema && schemaJson != null) {
      builder.appendComma();
      builder.appendValue("schema");
      builder.appendColon();
      builder.append(schemaJson);
    }
    builder.appendComma();
    builder.appendValue("links");
    builder.appendColon();
    builder.appendOpenArray();
    uri.append(UriTools.encodePath(name)).append('/');
    appendLink(builder, "canonical", uri.toString());
    // describedby points at metadata-catalog/name under the base, without the trailing slash that
    // the canonical link has.
    if (showSchema) {
      uri.setLength(base);
      uri.append("metadata-catalog/").append(UriTools.encodePath(name));
      builder.appendComma();
      appendLink(builder, "describedby", uri.toString());
    }
    builder.appendCloseArray();
    builder.appendCloseBrace();
  }

  private void appendLink(JsonByteArray builder, String rel, String href)
  {
    builder.appendOpenBrace();
    builder.appendValue("rel");
    builder.appendColon();
    builder.appendValue(rel);
    builder.appendComma();
    builder.appendValue("href");
    builder.appendColon();
    builder.appendValue(href);
    builder.appendCloseBrace();
  }

  /**
   * List the versions this service serves.
   */
  protected RestResponse listVersions(String which)
  {
    // Only the single configured version is listed, with its canonical link base/version/.
    String version = req.getConfiguration().getServiceVersion();
    StringBuilder sb = makeLinkUri(true);
    sb.append(UriTools.encodePath(version)).append('/');
    JsonByteArray builder = new JsonByteArray();
    builder.appendOpenBrace();
    builder.appendValue("items");
    builder.appendColon();
    builder.appendOpenArray();
    builder.appendOpenBrace();
    builder.appendValue("version");
    builder.appendColon();
    builder.appendValue(version);
    builder.appendComma();
    builder.appendValue("links");
    builder.appendColon();
    builder.appendOpenArray();
    appendLink(builder, "canonical", sb.toString());
    builder.appendCloseArray();
    builder.appendCloseBrace();
    builder.appendCloseArray();
    builder.appendCloseBrace();
    return new RestResponse(builder, JSON_TYPE);
  }

  /**
   * List the actions a POST to a collection can name.
   */
  protected RestResponse listActions(boolean headerOnly)
  {
    // A header-only request gets the content type with a null body stream.
    if (headerOnly)
      return new RestResponse((InputStream) null, JSON_TYPE);
    JsonByteArray builder = new JsonByteArray();
    builder.appendOpenBrace();
    builder.appendValue("items");
    builder.appendColon();
    builder.appendOpenArray();
    boolean first = true;
    // Null and empty slots are skipped, so the eleven named actions are listed; the first flag
    // puts commas only between entries.
    for (String name : ACTIONS) {
      if (name == null || name.isEmpty())
        continue;
      if (!first)
        builder.appendComma();
      first = false;
      builder.appendOpenBrace();
      builder.appendValue("action");
      builder.appendColon();
      builder.appendValue(name);
      builder.appendComma();
      builder.appendValue("method");
      builder.appendColon();
      builder.appendValue("POST");
      builder.appendCloseBrace();
    }
    builder.appendCloseArray();
    builder.appendCloseBrace();
    return new RestResponse(builder, JSON_TYPE);
  }

  //--------------------------------------------------------------------
  //  Responses
  //--------------------------------------------------------------------

  /**
   * A JSON error body: {"status":..,"code":"PREFIX-n","title":..[,"detail":..]}.
   */
  protected String formatMessage(int status, int code, String prefix, String msg,
                                 String detail)
  {
    JsonByteArray builder = new JsonByteArray();
    builder.appendOpenBrace();
    builder.appendValue("status");
    builder.appendColon();
    // The status is written as a bare number, not a JSON string.
    builder.append(Integer.toString(status));
    // Code 0 omits the code member; for example, status 404 with code 137 and prefix REST gives
    // the code REST-137.
    if (code != 0) {
      builder.appendComma();
      builder.appendValue("code");
      builder.appendColon();
      builder.appendValue(prefix + "-" + code);
    }
    builder.appendComma();
    builder.appendValue("title");
    builder.appendColon();
    // String.valueOf turns a null title into the text null rather than failing.
    builder.appendValue(String.valueOf(msg));
    if (detail != null) {
      builder.appendComma();
      builder.appendValue("detail");
      builder.appendColon();
      builder.appendValue(detail);
    }
    builder.appendCloseBrace();
    // Null selects the buffer's default charset, UTF-8.
    return builder.getString(null);
  }

  /** As above, with the cause of the exception, if any, as the detail. */
  protected String formatMessage(int status, int code, String prefix, String msg,
                                 Throwable e)
  {
    // Only the cause's message is used, and a detail equal to the title is dropped so it is not
    // repeated.
    Throwable cause = (e == null) ? null : e.getCause();
    String detail = (cause == null) ? null : cause.getMessage();
    if (detail != null && detail.equals(msg))
      detail = null;
    return formatMessage(status, code, prefix, msg, detail);
  }

  private RestResponse buildError(int status, RestMessage msg, Object[] args)
  {
    // The cast picks the String overload, because a bare null would match both formatMessage
    // variants.
    String jmsg = formatMessage(status, msg.getCode(), "REST", msg.get(args), (String) null);
    return new RestResponse(status, jmsg, JSON_TYPE);
  }

  protected RestResponse buildBadRequest(RestMessage msg, Object... args)
  {
    return buildError(400, msg, args);
  }

  protected RestResponse buildNotFound(RestMessage msg, Object... args)
  {
    return buildError(404, msg, args);
  }

  protected RestResponse buildNotImplemented(RestMessage msg, Object... args)
  {
    return buildError(501, msg, args);
  }

  protected RestResponse buildPreconditionFailed(RestMessage msg, String key)
  {
    return buildError(412, msg, new Object[] {key});
  }

  protected RestResponse buildBadMediaType(String type)
  {
    return buildError(415, RestMessage.RR_BAD_CONTENT_TYPE, new Object[] {type});
  }

  protected RestResponse buildReadOnly(String name)
  {
    return buildError(403, RestMessage.RR_READ_ONLY, new Object[] {name});
  }

  protected RestResponse buildNotAllowed(String method, String resource)
  {
    RestResponse r = buildError(405, RestMessage.RR_METHOD_NOT_ALLOWED,
                                new Object[] {method, resource});
    // The Allow header names the methods the client may use instead.
    r.setHeader("Allow", "GET,HEAD,OPTIONS");
    return r;
  }

  /** A 400 with the exception's message as the detail. */
  protected RestResponse buildExceptionResponse(Exception e, RestMessage msg)
  {
    // The message template is formatted with no arguments, and the exception's own message becomes
    // the detail.
    String jmsg = formatMessage(400, msg.getCode(), "REST", msg.get(new Object[0]),
                                e.getMessage());
    return new RestResponse(400, jmsg, JSON_TYPE);
  }

  protected RestResponse collectionNotFound()
  {
    return buildNotFound(RestMessage.RR_COLL_NOT_FOUND, collName);
  }

  protected RestResponse documentNotFound()
  {
    return buildNotFound(RestMessage.RR_DOC_NOT_FOUND, keyString);
  }

  protected RestException makeException(RestMessage msg, Object... args)
  {
    return new RestException(msg.getCode(), "REST", msg.get(args));
  }

  //--------------------------------------------------------------------
  //  Transactions
  //--------------------------------------------------------------------

  /** Note whether the connection commits by itself. */
  protected void senseAutoCommit()
    throws RestException
  {
    try {
      // Must run after conn is set; until then autoCommit stays true and the commit and rollback
      // helpers do nothing.
      autoCommit = conn.getAutoCommit();
    }
    catch (SQLException e) {
      throw new RestException(e);
    }
  }

  protected void enableAutoCommit()
    throws RestException
  {
    if (autoCommit)
      return;
    try {
      // Under JDBC, turning auto-commit on during a transaction commits that transaction.
      conn.setAutoCommit(true);
      autoCommit = true;
    }
    catch (SQLException e) {
      throw new RestException(e);
    }
  }

  protected void doCommit()
    throws RestException
  {
    // With auto-commit on, each statement has already been committed, so there is nothing left to
    // commit.
    if (autoCommit)
      return;
    try {
      conn.commit();
    }
    catch (SQLException e) {
      throw new RestException(e);
    }
  }

  /** A failed rollback is only logged, so that the error that caused it is reported. */
  protected void doRollback()
  {
    if (autoCommit)
      return;
    try {
      conn.rollback();
    }
    catch (SQLException e) {
      log.severe(e.toString());
    }
  }
}
