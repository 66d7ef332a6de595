package oracle.json.rest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import oracle.json.common.Configuration;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.Message;
import oracle.json.common.MetricsCollector;
import oracle.json.parser.FindSpecification;
import oracle.json.parser.IndexSpecification;
import oracle.json.parser.QueryException;
import oracle.json.restcommon.OracleListCursor;
import oracle.json.restcommon.ResourceCloser;
import oracle.json.util.ByteArray;
import oracle.json.util.ComponentTime;
import oracle.json.util.JsonByteArray;
import oracle.json.util.LogFormatter;
import oracle.json.util.UriTools;
import oracle.soda.OracleCollection;
import oracle.soda.OracleCollectionAdmin;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDatabaseAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import oracle.soda.rdbms.impl.CollectionDescriptor;
import oracle.soda.rdbms.impl.OracleCollectionImpl;
import oracle.soda.rdbms.impl.OracleDatabaseImpl;
import oracle.soda.rdbms.impl.OracleDocumentFragmentImpl;
import oracle.soda.rdbms.impl.OracleDocumentImpl;
import oracle.soda.rdbms.impl.OracleOperationBuilderImpl;
import oracle.soda.rdbms.impl.SODAUtils;
import oracle.soda.rdbms.impl.SQLTextCarrier;
import oracle.soda.rdbms.impl.TableCollectionImpl;
import oracle.soda.rdbms.impl.WriteResult;
import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;
import oracle.soda.rdbms.impl.cache.DescriptorCache;

/**
 * This class implements the protocol for the SODA collection operations.
 * It also handles the "service catalog" requests which retrieve
 * collection and schema metadata.
 * <p>
 * These objects are used to process a single request.
 */

public class SodaRestHandler
  extends RestHandler
{

  private final CacheOfDescriptorCaches cacheOfDescriptorCaches;
  private OracleDatabaseImpl jdb = null;
  private OracleCollection jcol = null;
  private OracleDatabaseAdmin dbadmin = null;
  private OracleCollectionAdmin colladmin = null;
  private JsonFactoryProvider jProvider = null;

  /** Set to true when a returned document list should render page links */
  private boolean renderListLinks = false;
  
  /** The timestamp for the data to return with an "as-of" flashback clause */
  private String returnAsOf = null;
  private static final String SCN_INVALID = "scn";

  /**
   * Construct the handler for a collection or catalog command
   */

  public SodaRestHandler(RequestCaller req, ResourceCloser closer, MetricsCollector metrics,
      CacheOfDescriptorCaches cacheOfDescriptorCaches,
      JsonFactoryProvider jProvider)
  {
    super(req, closer, metrics);
    this.cacheOfDescriptorCaches = cacheOfDescriptorCaches;
    this.jProvider = jProvider;
  }

  private RestResponse buildUnwrappedResponse(OracleException e)
  {
    /* We already have a SODA exception. Let's see if it seems to be wrapping
     * a SQL exception.
     */
    int errtype = SodaExceptionClassifier.getErrorType(e);
    int hstatus = 400;
    String jmsg;

    String sqltext = null;
    // SQL text is taken only in debug mode, so it never appears in a normal error response.
    if (e instanceof SQLTextCarrier) {
      if (printDebugToScreen) {
        SQLTextCarrier s = (SQLTextCarrier)e;
        sqltext = s.getSQL();
      }
    }

    // Unknown error types fall to 400 together with type 2.
    switch (errtype) {

    case 2:
    default:
      hstatus = 400;
      break;

    case 3:
      hstatus = 501;
      break;

    case 1:
      // unhandled internal exception
      hstatus = 500;
      break;

    case 5:
      hstatus = 555;
      break;

    case 6:
      hstatus = 403; // forbidden
      break;
    }

    // extract message attributes from the incoming exception
    int errorCode = SodaExceptionClassifier.getErrorCode(e);
    String errorPrefix = SodaExceptionClassifier.getErrorPrefix(e);
    String errorMessage = SodaExceptionClassifier.getErrorMessage(e);

    // With extensions on, the exception goes to the formatter; otherwise only the SQL text
    // gathered above is passed, which is null unless in debug mode.
    if (extensionsEnabled)
      jmsg = formatMessage(hstatus, errorCode, errorPrefix, errorMessage, e);
    else
      jmsg = formatMessage(hstatus, errorCode, errorPrefix, errorMessage,
        sqltext);

    return new RestResponse(hstatus, jmsg, "application/json");
  }

  /**
   * Set the optional Flashback-related parameters
   */

  private String setFlashbackParams(OracleOperationBuilderImpl obuilder)
    throws OracleException
  {
    // Stays null when neither as-of option is set, so callers pass a null timestamp to setAsOf.
    String nowAsOf = null;

    if (asOfTimestamp != null) {
      // as-of <timestamp> flashback option:
      // convert to a timestamp value and set flashback parameter
      if (asOfTimestamp.equalsIgnoreCase("now")) {
        // as-of "now" uses the database's current time
        nowAsOf = jdb.getAsOfTimestamp();
      }
      else {
        try {
          // The parse and reformat turn the caller's text into the form ComponentTime writes, so
          // the value passed to the builder and echoed back is normalized.
          Instant ival = ComponentTime.stringToInstant(asOfTimestamp);
          nowAsOf = ComponentTime.instantToString(ival);
        }
        catch (DateTimeParseException e) {
          // A bad date becomes an IllegalArgumentException, which runRequest turns into a 400
          // response.
          throw new IllegalArgumentException(
            Message.EX_ILLEGAL_DATE_TIME.get(new Object[]{asOfTimestamp}));
        }
      }
      obuilder.asOfTimestamp(nowAsOf);
    }
    else if (asOfScn != null) {
      // as-of-scn flashback option (as opposed to as-of-timestamp).
      // If the query SQL syntax is below 12.2, flashback with SCN is
      // not supported so we return scn as the return timestamp, and
      // the caller will detect this as an error.
      if (SODAUtils.sqlSyntaxBelow_12_2(sqlSyntaxLevel)) {
        // This returns the SCN_INVALID constant itself; callers compare by reference, so the
        // marker must be this exact object and not an equal string.
        return SCN_INVALID;
      }
      else {
        // a negative SCN means the database's current SCN
        long scn = asOfScn;
        if (scn < 0) {
          scn = jdb.getAsOfScn();
          // The resolved SCN is written back into asOfScn so later setAsOf calls report the
          // concrete SCN used rather than the negative request value.
          asOfScn = scn;
        }
        obuilder.asOfScn(scn);
      }
    }
    return nowAsOf;
  }

  /**
   * Set the collection URI used to render page links
   */

  private void addLinkRendering(CursorInputStream cis)
  {
    StringBuilder sb = makeLinkUri(true);
    sb.append(UriTools.encodePath(collName));
    cis.setPageUri(sb.toString());
  }

  /**
   * Build a response with documents from a list.
   * This method is used by key-list queries, and also to return
   * newly-inserted documents.
   *
   * @param docs   A list of OracleDocument objects
   * @param status The http status value we want to return
   */

  private RestResponse documentList(List<OracleDocument> docs, int status, String responseType)
    throws RestException, OracleException, IOException
  {
    // The list is wrapped in a cursor so list results use the same rendering as query results; -1
    // means no page limit.
    OracleCursor jcurs = new OracleListCursor(docs);
    CursorInputStream cis = new SodaInputStream(jcurs, -1,
        ((OracleCollectionImpl) jcol).isDualityViewBased());
    cis.setCloser(closer);
    cis.setBinaryMode(((OracleCollectionImpl) jcol).isBinary());

    if (crossRef)
      cis.enableCrossReference();

    if (renderListLinks) {
      addLinkRendering(cis);
      // Links and as-of values are added only when executeQuery enabled them for a key-list read.
      cis.setAsOf(returnAsOf, asOfScn == null ? null : asOfScn.toString());
    }

    // Bulk inserts report an "itemsInserted" counter
    if (command == 1)
      cis.renderCounter("itemsInserted");

    // A 201 response returns only keys and versions of the new documents, not their content.
    if (status == 201)
      cis.setKeysOnly();

    // Materialize the document list so the stream can be closed here

    JsonByteArray buffer = new JsonByteArray();
    buffer.append(cis);
    cis.close();

    InputStream in = new ByteArrayInputStream(buffer.getArray(), 0,
                                              buffer.getLength());

    RestResponse rr = null;
    if (responseType != null) {
      // If a responseType was explicitly specified, use that
      rr = new RestResponse(in, responseType, status);
    } else {
      // For unspecified responseType, default to "application/json"
      rr = new RestResponse(in, "application/json", status);
    }

    // A Location header is set only for a single created document; a bulk result has no single
    // location.
    if (status == 201 && docs.size() == 1) {
      rr.setHeader("Location",
                   getDocumentLocation(docs.get(0)));
    }

    return rr;
  }

  /**
   * Build a 200 response with documents from a list
   */

  private RestResponse documentList(List<OracleDocument> docs, String responseType)
    throws RestException, OracleException, IOException
  {
    return documentList(docs, 200, responseType);
  }

  /**
   * Build a 201 response with a single new document
   */

  private RestResponse singleDocument(OracleDocument doc)
    throws RestException, OracleException, IOException
  {
    ArrayList<OracleDocument> docs = new ArrayList<OracleDocument>(1);
    docs.add(doc);
    return documentList(docs, 201, null);
  }

  /**
   * Create a collection
   */

  private RestResponse createCollection()
    throws RestException, OracleException, IOException
  {
    // An existing collection gives 200 and is left as it is; the request metadata is not compared
    // with it.
    jcol = jdb.openCollection(collName);
    if (jcol != null) {
      colladmin = jcol.admin();
      // The stored name replaces the requested one, so later messages and links use the name the
      // database reports.
      collName = colladmin.getName();
      return new RestResponse(200);  // already exists
    }

    // Before 19 the metadata is parsed here into a descriptor; from 19 the raw JSON text is passed
    // to the database.
    if (SODAUtils.sqlSyntaxBelow_19(sqlSyntaxLevel)) {
      CollectionDescriptor.Builder builder = null;
      if (requestType != null) {
        // build from specified meta-data
        if (!matchesType(requestType, "application/json"))
          return buildBadRequest(RestMessage.RR_BAD_CONTENT_TYPE, requestType);
        InputStream body = req.getBody(false);
        // loadBody turns an empty body into null, so an empty request creates a collection with
        // default settings.
        if (body != null)
          body = loadBody(body);
        try {
          // With a null body this call receives null; any failure, whatever its class, is reported
          // as a bad collection spec.
          builder = CollectionDescriptor.jsonToBuilder(jProvider, body);
        }
        catch (Exception e) {
          log.severe(e.toString());
          // The JSON parser does not specify a consistent exception class
          // but the cause of all parsing failure is a request error
          return buildBadRequest(RestMessage.RR_BAD_COLL_SPEC, collName);
        }
      }
      else {
        // build default collection descriptor
        builder = CollectionDescriptor.createStandardBuilder();
      }
      CollectionDescriptor metadata = builder.buildDescriptor(collName);
      jcol = jdb.createCollection(collName, metadata, "NEW");
    }
    else {
      // From 19 onwards the user-specified metadata is passed
      // to createCollection as-is
      OracleDocument meta = null;
      if (requestType != null) {
        // build from specified meta-data
        if (!matchesType(requestType, "application/json"))
          return buildBadRequest(RestMessage.RR_BAD_CONTENT_TYPE, requestType);
        InputStream body = req.getBody(false);
        if (body != null)
          body = loadBody(body);
        try {
          meta = jdb.createDocumentFromStream(body);
        }
        catch (Exception e) {
          log.severe(e.toString());
          // The JSON parser does not specify a consistent exception class
          // but the cause of all parsing failure is a request error
          return buildBadRequest(RestMessage.RR_BAD_COLL_SPEC, collName);
        }
      }

      if (meta != null) {
        jcol = jdb.createCollection(collName, meta.getContentAsString(), "NEW");
      }
      else {
        // No metadata was supplied
        jcol = jdb.createCollection(collName, (String)null, "NEW");
      }
    }

    // createCollection can return null, and that is also reported as already existing.
    if (jcol == null)
      return new RestResponse(200);    // already exists

    // The Location ends with a slash, which marks the collection as a resource.
    collName = jcol.admin().getName();
    RestResponse r = new RestResponse(201);
    StringBuilder sb = makeLinkUri(true);
    sb.append(UriTools.encodePath(collName));
    sb.append("/");
    r.setHeader("Location", sb.toString());
    return r;
  }

  /**
   * Load a request body into memory; returns null if the body is empty
   */

  InputStream loadBody(InputStream body)
    throws IOException
  {
    ByteArray jbuf = ByteArray.loadStream(body);
    int jlen = jbuf.getLength();
    // A zero-length body becomes null so callers treat it as absent.
    if (jlen == 0)
      body = null;
    else
      body = new ByteArrayInputStream(jbuf.getArray(), 0, jlen);
    return body;
  }

  /**
   * Drop a collection, identified by POST or DELETE
   */

  private RestResponse dropCollection()
    throws RestException, OracleException
  {
    jcol = jdb.openCollection(collName);
    if (jcol == null)
      return collectionNotFound();

    colladmin = jcol.admin();
    collName = colladmin.getName();

    // The check follows the lookup, so a missing collection is reported as 404 even when drops are
    // disabled.
    if (dropCollectionDisabled)
      return buildBadRequest(RestMessage.RR_DROP_COLL_DISABLED, collName);

    colladmin.drop();
    return new RestResponse(200);
  }

  /**
   * List all available collections
   * The GET of a service root is essentially catalog/.
   */

  private RestResponse
  listCollections(boolean headerOnly, boolean showSchema)
    throws RestException, OracleException
  {
    boolean first = true;
    int   limit = numRows;
    int   count = 0;
    boolean hasMore = false;
    if (headerOnly) {
      // HEAD fetches every name only to count them; no metadata is read.
      List<String> names = dbadmin.getCollectionNames();
      count = names.size();
      RestResponse r = new RestResponse((InputStream)null,
                                        "application/json");
      r.setHeader("X-Account-Container-Count",
                  Integer.toString(count));
      return r;
    }

    // If a valid number of collections has been requested,
    // over-fetch by one to see if there are more collections.
    // Otherwise retrieve all collections in a single call.

    if (limit == -1) {
      // Unlimited: MAX_VALUE is used so the ++count >= limit test below never stops the loop.
      limit = Integer.MAX_VALUE;
    }
    else {
      // Over-fetch by one. Example: numRows 10 gives limit 11, so the 11th existing collection
      // sets hasMore and is not written.
      ++limit;
    }

    // Get collections using either rowNum or startsWith
    // depending on which arguments were specified.

    List<String> names;
    // A start key is used only in ascending order; in descending order the request falls through
    // to offset or limit paging.
    if (startKey != null && !descending) {
      names = dbadmin.getCollectionNames(limit, startKey);
    }
    else if (offsetRow > 0) {
      names = dbadmin.getCollectionNames(limit, (int)offsetRow);
    }
    else if (numRows != -1) {
      names = dbadmin.getCollectionNames(limit);
    }
    else {
      names = dbadmin.getCollectionNames();
    }

    StringBuilder sb = makeLinkUri(true);
    int uriOffset = sb.length();

    JsonByteArray builder = new JsonByteArray();
    builder.appendOpenBrace();
    builder.appendValue("items");
    builder.appendColon();
    builder.appendOpenArray();

    for (String name : names) {
      jcol = jdb.openCollection(name);

      // A collection may have been dropped since the names were listed,
      // in which case it is skipped.
      if (jcol == null)
        continue;

      // Stop when enough collections have been found; the extra
      // over-fetched one signals that there are more.

      if (++count >= limit) {
        hasMore = true;
        break;
      }

      colladmin = jcol.admin();
      OracleDocument ddoc = colladmin.getMetadata();
      String jdesc  = (ddoc == null) ? "null" : ddoc.getContentAsString();
      String jname  = colladmin.getName();

      if (!first) {
        builder.appendComma();
      }
      first = false;

      // Reset the link buffer to the base URI so each entry starts from the same prefix and does
      // not append to the previous name.
      sb.setLength(uriOffset);
      writeCollectionEntry(builder, sb, jname, jdesc, null, showSchema);
    }

    builder.appendCloseArray();
    builder.appendComma();
    builder.appendValue("hasMore");
    builder.appendColon();
    builder.append(hasMore ? "true" :
                             "false");
    builder.appendCloseBrace();

    return new RestResponse(builder, "application/json");
  }

  /**
   * In header mode with a limit within maxRows, materialize the result
   * in memory; otherwise stream it from the cursor.
   */

  private InputStream packageCursorResult(CursorInputStream cis, int limit)
    throws IOException
  {
    InputStream in;
    // Header mode with a limit no larger than maxRows is buffered so the cursor closes at once.
    // Every other case streams, and the stream is registered with the closer so it stays open
    // until the response is sent.
    if (selectMode == 1 && limit <= maxRows) {
      JsonByteArray buffer = new JsonByteArray();
      buffer.append(cis);
      cis.close();
      in = new ByteArrayInputStream(buffer.getArray(), 0, buffer.getLength());
    }
    else {
      // Data-only mode streams without decorations; it never takes the buffered branch because
      // that branch needs header mode.
      if (selectMode == 2) {
        cis.setDataOnly();
      }
      closer.register(cis);
      in = cis;
    }
    return in;
  }

  /**
   * Obtain the metadata for a collection
   */

  private RestResponse getCollectionMeta(boolean optionsRequest)
    throws RestException, OracleException, IOException
  {
    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }

    colladmin = jcol.admin();
    collName = colladmin.getName();

    String jdesc = colladmin.getMetadata().getContentAsString();

    RestResponse r;
    if (!optionsRequest) {
      r = new RestResponse((InputStream)null,
                           "application/json");
    }
    else {
      // For an OPTIONS request, place the Allow: header and
      // include the metadata in the body
      r = new RestResponse(jdesc, "application/json");
      String allowOps;
      
      // Read-only collections do not allow PUT, DELETE or PATCH; PATCH is listed only from 12.2
      // syntax on.
      if (colladmin.isReadOnly()) {
        allowOps = "GET,HEAD,POST,OPTIONS";
      }
      else if (SODAUtils.sqlSyntaxBelow_12_2(sqlSyntaxLevel)) {
          allowOps = "GET,HEAD,POST,PUT,DELETE,OPTIONS";
      }
      else {
        allowOps = "GET,HEAD,POST,PUT,DELETE,PATCH,OPTIONS";
      }
      r.setHeader("Allow", allowOps);
    }
    return r;
  }

  /**
   * Execute a full collection read
   */

  private RestResponse getCollection()
    throws RestException, OracleException, IOException
  {
    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }

    colladmin = jcol.admin();
    collName = colladmin.getName();

    int limit = getRowLimit();
    boolean overFetch = false;

    // Over-fetch only when a finite limit is in force; incrementing Integer.MAX_VALUE would
    // overflow to a negative value.
    if (limit != -1 && limit < Integer.MAX_VALUE) {
      overFetch = true;
    }

    if (overFetch) {
      ++limit;
    }

    OracleOperationBuilder obuilder = jcol.find();

    ((OracleOperationBuilderImpl)obuilder).returnQuery(showSQL);

    if (selectMode == 1)
      obuilder.headerOnly();
    if (startKey != null) {
      // keyed paging
      Boolean includeStartKey = (startKey.length() == 0);
      ((OracleOperationBuilderImpl)obuilder).startKey(startKey,
                                                      !descending,
                                                      includeStartKey);
      ((OracleOperationBuilderImpl)obuilder).firstRowsHint(limit);
    }
    else if (sinceTime == null && untilTime == null) {
      // Add offset and limit information
      if (offsetRow > 0) {
        obuilder.skip(offsetRow);
      }
      // builder.limit is applied only when the client set numRows; a limit from server
      // configuration alone is enforced by the stream.
      if (numRows != -1) {
        obuilder.limit(limit);
      }
    }
    else {
      // Add a temporal filter if either or both of
      // "sinceTime" and "untilTime" are non-null.
      // The "since" time is exclusive.
      Boolean includeSinceTime = false;
      ((OracleOperationBuilderImpl) obuilder).timeRange(sinceTime, untilTime, includeSinceTime);
      ((OracleOperationBuilderImpl)obuilder).firstRowsHint(limit);
    }

    // setFlashbackParams may set "scn" as a return value.  This is
    // intended to signal that scn was specified as an as-of option
    // but not allowed for the current version of SQL being used.

    returnAsOf = setFlashbackParams((OracleOperationBuilderImpl) obuilder);
    // setFlashbackParams returns the SCN_INVALID constant itself as its marker, so this reference
    // comparison matches only that marker and not a timestamp string that happens to read "scn".
    if (returnAsOf == SCN_INVALID) {
      return buildNotImplemented(RestMessage.EX_INVALID_PARAM_VALUE, "scn",
          asOfScn);
    }

    // OSON-related processing

    acceptHeader = req.getAcceptHeader();
    if (matchesType(acceptHeader, "application/vnd.oracle.oson+json")) {
        ((OracleOperationBuilderImpl)obuilder).eJSON();
    }

    OracleCursor jcurs = obuilder.getCursor();
    if (jcurs == null) {
      return buildNotFound(RestMessage.RR_QUERY_FAILED);
    }
    closer.register(jcurs);

    // The cursor was fetched with one extra row; the stream is given the real page size so that
    // the extra row only signals that more rows exist. Example: limit 25 fetches 26 rows and the
    // stream renders 25.
    if (overFetch) {
      --limit;
    }

    CursorInputStream cis = new SodaInputStream(jcurs, limit,
        ((OracleCollectionImpl) jcol).isDualityViewBased());
    cis.setBinaryMode(((OracleCollectionImpl) jcol).isBinary());

    if (crossRef)
      cis.enableCrossReference();
    if (selectMode == 1)
      cis.setKeysOnly();

    cis.setAsOf(returnAsOf, asOfScn == null ? null : asOfScn.toString());

    // Paging information is not set for time-range searches

    if(sinceTime == null && untilTime == null) {
      // Offsets are reported only for offset paging; keyed paging has no numeric start position.
      if (startKey == null && offsetRow >= 0) {
        cis.setStartOffset(offsetRow);
      }
      cis.setPageSize(limit);
    }

    if (descending) {
      cis.setDescending();
    }

    if (selectMode != 1 &&
        selectMode != 2) {
      // Header-only mode does not return documents and so
      // does not need a contents URI.
      // data-only mode does not provide object-oriented decorations
      // such as hypermedia rendering with URI prefixes etc
      addLinkRendering(cis);
    }

    // If maximum user rows is not unlimited, then also provide
    // the maximum server limit.

    if (limit != -1) {
      cis.setServerLimit(limit);
    }

    // If a row limit was specified, then figure out how many total rows
    // exist.  This is a blocking operation so needs to be performed only
    // when explicitly requested.  Its also not necessary if the client
    // didn't apply a limit and hence isn't expecting to need pagination.

    if (requestCount && numRows != -1) {
      obuilder = jcol.find();
      long totalRows = obuilder.count();
      cis.setTotalResults(totalRows);
    }

    InputStream resultStream = packageCursorResult(cis, limit);

    RestResponse response = null;
    if (matchesType(acceptHeader, "application/vnd.oracle.oson+json")) {
        response =
          new RestResponse(resultStream, "application/vnd.oracle.oson+json");
    } else {
        response =
          new RestResponse(resultStream,
              "application/json");
    }

    return response;
  }

  /**
   * "options" request at the service root.  This returns the
   * access-methods available there.
   */

  private RestResponse getRootOptions(boolean subHeading)
    throws RestException, OracleException
  {
    RestResponse r;
    r = new RestResponse((InputStream)null, "application/json");
    String allowOps;
    // Below a folder only reads are allowed; at the root PUT and DELETE are listed too.
    if (subHeading) {
      allowOps = "GET,HEAD,OPTIONS";
    }
    else {
      allowOps = "GET,HEAD,PUT,DELETE,OPTIONS";
    }
    r.setHeader("Allow", allowOps);
    return r;
  }

  /**
   * Retrieve catalog metadata
   */

  protected RestResponse getCatalog(String resourceName, boolean headerOnly)
    throws RestException, OracleException
  {
    if (resourceName == null) {
      // GET with no resource actually does a collection list.
      return listCollections(headerOnly, true);
    }
    else {
      jcol = jdb.openCollection(resourceName);
      if (jcol == null) {
        return collectionNotFound();
      }
      colladmin = jcol.admin();
      // A missing metadata or data guide is written as a JSON null instead of failing.
      OracleDocument ddoc = colladmin.getMetadata();
      String jdesc = (ddoc == null) ? "null" :
                                      ddoc.getContentAsString();
      String jname = colladmin.getName();
      OracleDocument sdoc = colladmin.getDataGuide();
      String jschema = (sdoc == null) ? "null" :
                                        sdoc.getContentAsString();

      StringBuilder sb = makeLinkUri(true);
      JsonByteArray builder = new JsonByteArray();
      writeCollectionEntry(builder, sb, jname, jdesc, jschema, true);

      return new RestResponse(builder, "application/json");
    }
  }

  /**
   * Catalog "options" request.  This returns the access-methods
   * available for a metadata query or collection listing.
   */

  protected RestResponse getCatalogMeta(String resourceName)
    throws RestException, OracleException
  {
    String allowOps = "GET,HEAD,OPTIONS";
    RestResponse r = new RestResponse((InputStream)null,
                                      "application/json");
    r.setHeader("Allow", allowOps);
    return r;
  }

  /**
   * Build a 304 response to tell the client that the document they asked
   * about is still fetchable from their browser cache
   */

  private RestResponse sendNotModified(OracleDocument doc)
  {
    // The 304 carries no body or headers from the document; doc is not used.
    return new RestResponse(304);
  }

  /**
   * Read a document
   */

  private RestResponse getDocument(boolean headerOnly)
    throws RestException, OracleException
  {
    boolean setReturnContentTypeToEJSON = false;
    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }
    colladmin = jcol.admin();
    collName = colladmin.getName();

    OracleDocument result = null;
    OracleDocument doc;
    OracleDocumentFragmentImpl frag = null;

    // Heterogeneous collections support byte-range fragment reads

    String rangeString = req.getHeader("Range");
    // Byte ranges are honoured only for heterogeneous collections; for others the Range header is
    // ignored.
    if (colladmin.isHeterogeneous() && rangeString != null) {
      parseRange(rangeString);
    }

    // OSON-related processing
    acceptHeader = req.getAcceptHeader();

    // Conditional reads come first: a matching eTag, then a matching last-modified time, returns
    // 304 without sending the body.
    if (eTag != null) {

      OracleOperationBuilder obuilder = jcol.find();

      obuilder.key(keyString);

      if (matchesType(acceptHeader, "application/vnd.oracle.oson+json")) {
        ((OracleOperationBuilderImpl)obuilder).eJSON();
        setReturnContentTypeToEJSON = true;
      }

      result = obuilder.getOne();

      if (result != null) {
        String version = result.getVersion();
        // An eTag that does not match falls through to a normal read below, because result stays
        // set and the content is sent.
        if (version != null && eTag.equals(version)) {
          return sendNotModified(result);
        }
      }
    }
    else if(modifiedSince != null) {

      OracleOperationBuilder obuilder = jcol.find();

      obuilder.key(keyString);
      ((OracleOperationBuilderImpl)obuilder).lastModified(modifiedSince);

      if (matchesType(acceptHeader, "application/vnd.oracle.oson+json")) {
        ((OracleOperationBuilderImpl)obuilder).eJSON();
        setReturnContentTypeToEJSON = true;
      }

      result = obuilder.getOne();

      if (result != null) {
        String mtime  = result.getLastModified();
        if (mtime != null && modifiedSince.equals(mtime)) {
          return sendNotModified(result);
        }
      }
    }
    else if (headerOnly) {

      OracleOperationBuilder obuilder = jcol.find();
      obuilder.key(keyString);
      obuilder.headerOnly();
      result = obuilder.getOne();
    }

    // result is null when no conditional or header read was done or found nothing, so the
    // document is read again here.
    if (result == null) {

      // Fragments and plain reads are used only without flashback; an as-of read always fetches
      // the whole document.
      if (asOfTimestamp == null && asOfScn == null) {
        // A range is used only when both ends were narrowed. Example: range_min 100 and range_max
        // 199 reads 100 bytes from offset 100. A range starting at byte 0 reads the whole
        // document.
        if (range_max != Integer.MAX_VALUE && range_min != 0) {
          long offset = range_min;
          int nbytes = range_max - range_min + 1;

          frag = ((TableCollectionImpl)jcol).findFragment(keyString, offset, nbytes);
          result = frag;
        } else {

          OracleOperationBuilder obuilder = jcol.find().key(keyString);

          if (matchesType(acceptHeader, "application/vnd.oracle.oson+json")) {
            ((OracleOperationBuilderImpl)obuilder).eJSON();
            setReturnContentTypeToEJSON = true;
          }

          result = obuilder.getOne();
        }
      } else {

        OracleOperationBuilder obuilder = jcol.find();
        obuilder.key(keyString);

        // setFlashbackParams may set "scn" as a return value.  This is
        // intended to signal that scn was specified as an as-of option
        // but not allowed for the current version of SQL being used.

        returnAsOf = setFlashbackParams((OracleOperationBuilderImpl) obuilder);
        // A rejected SCN returns 501 here, before any flashback lookup for the document is run.
        if (returnAsOf == SCN_INVALID) {
          return buildNotImplemented(RestMessage.EX_INVALID_PARAM_VALUE, "scn",
              asOfScn);
        }

        if (matchesType(acceptHeader, "application/vnd.oracle.oson+json")) {
          ((OracleOperationBuilderImpl)obuilder).eJSON();
          setReturnContentTypeToEJSON = true;
        }

        result = obuilder.getOne();
      }
    }
    doc = result;

    if (doc == null)
      return documentNotFound();

    RestResponse r;
    boolean isJson = false;
    String rtype = null;

    // OSON is returned only for body reads that asked for it; HEAD reports the stored media type.
    if (setReturnContentTypeToEJSON && !headerOnly) {
      rtype = "application/vnd.oracle.oson+json";
    } else {
      rtype = doc.getMediaType();
      // A document with no media type is treated as JSON.
      if (rtype == null) {
        rtype = "application/json";
        isJson = true;
      }
      else {
        isJson = rtype.equalsIgnoreCase("application/json");
      }
    }

    if (headerOnly) {
      r = new RestResponse((InputStream)null, rtype);
    }
    else {
      InputStream inp = ((OracleDocumentImpl)doc).getContentAsStream();
      if (inp == null) {
        // A document with no content gives 204 but still carries the eTag and last-modified
        // headers.
        r = new RestResponse(204, null, rtype);
      }
      else {
        r = new RestResponse(inp, rtype);
        // The stream must stay open until the response is written, so the closer owns it and it is
        // not closed here.
        closer.register(inp);  // closed later by the resource closer
      }
    }
    r.setEtag(doc.getVersion());
    r.setLastModified(doc.getLastModified());

    // Range headers apply only to non-JSON content in heterogeneous collections; Content-Range is
    // added only for a fragment with known offset and total size.
    if (colladmin.isHeterogeneous() && !isJson) {
      String rheader = null;
      int    clen    = r.getContentLength();
      // clen must be non-negative, because the range header is built from the returned length.
      if (clen >= 0 && frag != null) {
        long totalSize = frag.getTotalDatabaseObjectLength();
        if (totalSize >= 0) {
          long offset = frag.getOffset();
          if (offset >= 0) {
            rheader = createRangeHeader(offset, totalSize, clen);
          }
        }
      }
      r.setHeader("Accept-Ranges",
                  "bytes");
      if (rheader != null)
        r.setHeader("Content-Range", rheader);
    }

    return r;
  }

  /**
   * Delete a document
   */

  private RestResponse deleteDocument()
    throws RestException, OracleException
  {
    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }
    colladmin = jcol.admin();
    collName  = colladmin.getName();

    if (colladmin.isReadOnly())
      return buildReadOnly(collName);

    OracleOperationBuilder obuilder = jcol.find();
    int count = 0;

    // We need to know if this is Duality View based collection
    boolean isDualityView = ((OracleCollectionImpl)jcol).isDualityViewBased();

    try {
      obuilder.key(keyString);
      // With an eTag the delete only succeeds if the version matches. Duality-view collections do
      // not ask for the error, so their mismatches show through the error codes below or as a zero
      // count.
      if (eTag != null) {
        if (!isDualityView) {
          ((OracleOperationBuilderImpl)obuilder).errorOnVersionMismatch();
        }
        obuilder.version(eTag);
      }
      // The version and key are set before remove, so a version mismatch fails inside the try and
      // is rolled back.
      count = obuilder.remove();
    }
    catch (OracleException e) {
      // Roll back before mapping the error so a failed conditional delete leaves no partial work.
      doRollback();
      Throwable cause = e.getCause();
      if (cause instanceof SQLException) {
        int errorCode = ((SQLException) cause).getErrorCode();
        // Duality View (eTag mismatch, update failed) error code
        if ((errorCode == 61715 || errorCode == 42699) && isDualityView) {
          return buildPreconditionFailed(RestMessage.RR_DOC_NOT_UPDATED,
              keyString);
        }
        else if (errorCode == 1465 && !isDualityView) {
          return buildPreconditionFailed(RestMessage.RR_DOC_NOT_UPDATED,
              keyString);
        }
      }
      throw e;
    }
    catch (RuntimeException e) {
      doRollback();
      throw e;
    }
    doCommit();

    // Zero rows is reported as 404 after commit; the delete changed nothing in that case.
    if (count <= 0) {
      return buildNotFound(RestMessage.RR_DOC_NOT_DELETED, keyString);
    }

    return new RestResponse(200);
  }

  /**
   * Add a document to this collection
   */

  private RestResponse createDocument()
    throws RestException, OracleException, IOException
  {
    String ctype = null;

    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }
    colladmin = jcol.admin();
    collName = colladmin.getName();

    if (colladmin.isReadOnly())
      return buildReadOnly(collName);

    if (requestType == null)
      return buildBadRequest(RestMessage.RR_NO_BODY_UPLOAD);

    // Heterogeneous collections keep the body's own content type; others accept only JSON or OSON
    // bodies.
    if (colladmin.isHeterogeneous()) {
      ctype = req.getBodyContentType();
    }
    else {
      if (!matchesType(requestType, "application/json") &&
          !matchesType(requestType, "application/vnd.oracle.oson+json")) {
        return buildBadMediaType(requestType);
      }
    }

    OracleDocument doc = jdb.createDocumentFromStream(keyString, req.getBody(),
                                                      ctype);

    // The insert runs with autocommit on; commit and rollback are still called explicitly on each
    // path.
    enableAutoCommit();
    try {
      // The OSON check uses the body content type; heterogeneous collections never take the eJSON
      // path.
      if(matchesType(req.getBodyContentType(),
                     "application/vnd.oracle.oson+json") &&
         !colladmin.isHeterogeneous()) {
          Map<String,String> opts = new HashMap<String,String>();
          opts.put("format", "eJSON");
          doc = jcol.insertAndGet(doc,opts);
       } else {
          doc = jcol.insertAndGet(doc);
       }
    }
    catch (OracleException e) {
      doRollback();
      throw e;
    }
    catch (RuntimeException e) {
      doRollback();
      throw e;
    }
    doCommit();

    // The null check follows commit, so a failed insert raises an exception after the transaction
    // has ended.
    if (doc == null) {
      throw makeException(RestMessage.EX_INSERT_FAILED, collName);
    }

    log.fine("Inserted document " + LogFormatter.sanitizeString(doc.getKey()));
    return singleDocument(doc);
  }

  /**
   * Replace a document by identity
   */

  private RestResponse replaceDocument()
    throws RestException, OracleException, IOException
  {
    String ctype = null;
    RestResponse r = null;

    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }
    colladmin = jcol.admin();
    collName  = colladmin.getName();

    if (colladmin.isReadOnly())
      return buildReadOnly(collName);

    OracleDocument doc = null;

    if (requestType == null)
      return buildBadRequest(RestMessage.RR_NO_BODY_UPLOAD);

    if (colladmin.isHeterogeneous()) {
      ctype = req.getBodyContentType();
    }
    else {
      if (!matchesType(requestType, "application/json") &&
          !matchesType(requestType, "application/vnd.oracle.oson+json")) {
        return buildBadMediaType(requestType);
      }
    }

    doc = jdb.createDocumentFromStream(keyString, req.getBody(), ctype);

    enableAutoCommit();
    try {
      OracleOperationBuilder obuilder = jcol.find();
      obuilder.key(keyString);

      // This replace does not ask for a version-mismatch error, so a mismatch returns a null
      // document and the 412 is decided after commit.
      if (eTag != null) {
        obuilder.version(eTag);
      }

      // eJSON is set only for homogeneous collections; heterogeneous ones keep the body as raw
      // content of its own media type.
      if (matchesType(requestType,
                     "application/vnd.oracle.oson+json") &&
         !colladmin.isHeterogeneous()) {
        ((OracleOperationBuilderImpl)obuilder).eJSON();
      }

      doc = obuilder.replaceOneAndGet(doc);
    }
    catch (OracleException e) {
      doRollback();
      throw e;
    }
    catch (RuntimeException e) {
      doRollback();
      throw e;
    }
    doCommit();

    if (doc == null) {
      // A null doc is 404 when no eTag was given and 412 when the given eTag did not match.
      if (keyString == null) {
        return buildNotFound(RestMessage.RR_NOT_FOUND);
      }
      else if (eTag == null) {
        return buildNotFound(RestMessage.RR_DOC_NOT_UPDATED, keyString);
      }
      else {
        return buildPreconditionFailed(RestMessage.RR_DOC_NOT_UPDATED,
            keyString);
      }
    }

    log.fine("Updated document " + LogFormatter.sanitizeString(doc.getKey()));
    r = new RestResponse(200);
    r.setEtag(doc.getVersion());
    r.setLastModified(doc.getLastModified());
    r.setHeader("Location", getDocumentLocation(doc));
    return r;
  }

  /**
   * Save or HTTP PUT replace a document.
   * Also reached from POST through the save-or-replace command.
   */

  private RestResponse saveOrReplaceDocument()
    throws RestException, OracleException, IOException
  {
    String ctype = null;
    RestResponse r = null;

    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }

    // We need to know if this is a Duality-View based collection or not.
    boolean isDualityView = ((OracleCollectionImpl)jcol).isDualityViewBased();

    colladmin = jcol.admin();
    collName  = colladmin.getName();

    if (colladmin.isReadOnly())
      return buildReadOnly(collName);

    OracleDocument doc = null;

    if (requestType == null)
      return buildBadRequest(RestMessage.RR_NO_BODY_UPLOAD);

    if (colladmin.isHeterogeneous()) {
      ctype = req.getBodyContentType();
    }
    else {
      if (!matchesType(requestType, "application/json") &&
          !matchesType(requestType, "application/vnd.oracle.oson+json")) {
        return buildBadMediaType(requestType);
      }
    }

    doc = jdb.createDocumentFromStream(keyString, req.getBody(), ctype);

    enableAutoCommit();
    // With no key the document is inserted and the key is assigned by the collection.
    if (keyString == null) {
      try {
          doc = jcol.insertAndGet(doc);
      }
      catch (OracleException e) {
        doRollback();
        throw e;
      }
      catch (RuntimeException e) {
        doRollback();
        throw e;
      }
      doCommit();

      if (doc == null) {
        throw makeException(RestMessage.EX_INSERT_FAILED, collName);
      }
      log.fine("Inserted document " + LogFormatter.sanitizeString(doc.getKey()));
      r = singleDocument(doc);
    }
    else {
      try {

        // Without an eTag, collections with client-assigned keys use save, which inserts or
        // replaces. With an eTag, or with server-assigned keys, only an existing matching document
        // is replaced.
        if (eTag == null && ((OracleCollectionImpl)jcol).hasClientAssignedKeys()) {
          doc = jcol.saveAndGet(doc);
        }
        else {
          OracleOperationBuilder obuilder = jcol.find();
          obuilder.key(keyString);

          if (eTag != null) {
            if (!isDualityView) {
              ((OracleOperationBuilderImpl)obuilder).errorOnVersionMismatch();
            }
            obuilder.version(eTag);
          }

          if (matchesType(requestType,
              "application/vnd.oracle.oson+json") &&
              !colladmin.isHeterogeneous()) {
            ((OracleOperationBuilderImpl)obuilder).eJSON();
          }

          doc = obuilder.replaceOneAndGet(doc);
        }
      }
      catch (OracleException e) {
        doRollback();
        Throwable cause = e.getCause();
        if (cause instanceof SQLException) {
          int errorCode = ((SQLException) cause).getErrorCode();
          // Duality View (eTag mismatch, update failed) error code
          if ((errorCode == 61715 || errorCode == 42699) && isDualityView) {
            return buildPreconditionFailed(RestMessage.RR_DOC_NOT_UPDATED,
                keyString);
          }
          else if (errorCode == 1465 && !isDualityView) {
            return buildPreconditionFailed(RestMessage.RR_DOC_NOT_UPDATED,
                keyString);
          }
        }
        throw e;
      }
      catch (RuntimeException e) {
        doRollback();
        throw e;
      }
      doCommit();

      // keyString is always non-null in this branch, so a missing document gives the not-updated
      // 404.
      if (doc == null) {
        if (keyString == null) {
          return buildNotFound(RestMessage.RR_NOT_FOUND);
        }
        else {
          return buildNotFound(RestMessage.RR_DOC_NOT_UPDATED, keyString);
        }
      }
      log.fine("Updated document " + LogFormatter.sanitizeString(doc.getKey()));
      r = new RestResponse(200);
      r.setEtag(doc.getVersion());
      r.setLastModified(doc.getLastModified());
    }
    // Both branches set doc to a non-null document, so the Location header always has a key.
    r.setHeader("Location", getDocumentLocation(doc));
    return r;
  }

  /**
   * Construct a Location: header URI for the specified document.
   */

  private String
  getDocumentLocation(OracleDocument doc)
  {
    StringBuilder sb = makeLinkUri(true);
    sb.append(UriTools.encodePath(collName));
    sb.append("/");
    sb.append(UriTools.encodePath(doc.getKey()));
    return sb.toString();
  }

  /**
   * Update a document using either PatchOne or MergePatch
   */

  private RestResponse updateDocument(boolean useMergePatch)
    throws RestException, OracleException, IOException
  {
    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }
    colladmin = jcol.admin();
    collName  = colladmin.getName();

    // A missing content type is reported as a bad content type, because patch bodies must be JSON.
    if (requestType == null) {
      // Report a content-type error rather than a no-input error
      return buildBadRequest(RestMessage.RR_BAD_CONTENT_TYPE, "(unknown)");
    }

    // runRequest has already rewritten json-patch and merge-patch types to application/json, so
    // this check accepts them.
    if (!matchesType(requestType, "application/json"))
      return buildBadRequest(RestMessage.RR_BAD_CONTENT_TYPE, requestType);

    InputStream body = req.getBody(false);
    if (body == null)
      return buildBadRequest(RestMessage.RR_INVALID_PATCH_SPEC);

    // An empty body is rejected as well as a missing one; a patch needs content.
    ByteArray jbuf = ByteArray.loadStream(body);
    int jlen = jbuf.getLength();
    if (jlen == 0)
      return buildBadRequest(RestMessage.RR_INVALID_PATCH_SPEC);

    // The charset is detected from the bytes so the patch text decodes correctly for any JSON
    // encoding.
    String patchspec = jbuf.getString(
                          JsonByteArray.getJsonCharset(jbuf.getArray()));
    OracleDocument patchDoc = jdb.createDocumentFromString(patchspec);

    OracleOperationBuilder obuilder = jcol.find();
    obuilder.key(keyString);

    // Version mismatches raise errors, except on Duality View collections
    boolean isDualityView = ((OracleCollectionImpl)jcol).isDualityViewBased();

    // The eTag condition is set before the patch runs; non-duality mismatches raise 1465-class
    // errors that are mapped to 412 below.
    if (eTag != null) {
      if (!isDualityView) {
        ((OracleOperationBuilderImpl)obuilder).errorOnVersionMismatch();
      }
      obuilder.version(eTag);
    }

    OracleDocument doc = null;
    try {
      if (useMergePatch) {
        doc = ((OracleOperationBuilderImpl)obuilder).mergeOneAndGet(patchDoc);
      }
      else {
        doc = ((OracleOperationBuilderImpl)obuilder).patchOneAndGet(patchDoc);
      }
    }
    catch (OracleException e) {
      doRollback();
      Throwable cause = e.getCause();
      if (cause instanceof SQLException) {
        int errorCode = ((SQLException) cause).getErrorCode();
        // Duality View (eTag mismatch, update failed) error code
        if ((errorCode == 61715 || errorCode == 42699) && isDualityView) {
          return buildPreconditionFailed(RestMessage.RR_DOC_NOT_UPDATED,
              keyString);
        }
        else if (errorCode == 1465 && !isDualityView) {
          return buildPreconditionFailed(RestMessage.RR_DOC_NOT_UPDATED,
              keyString);
        }
      }
      throw e;
    }
    catch (RuntimeException e) {
      doRollback();
      throw e;
    }
    doCommit();

    // A null result after commit means no document matched the key and version.
    if (doc == null)
      return buildNotFound(RestMessage.RR_DOC_NOT_UPDATED, keyString);

    log.fine("Updated document " + LogFormatter.sanitizeString(doc.getKey()));

    RestResponse r = new RestResponse(200);
    r.setEtag(doc.getVersion());
    r.setLastModified(doc.getLastModified());
    r.setHeader("Location", getDocumentLocation(doc));
    return r;
  }

  /**
   * Perform a filtered update operation
   */

  protected RestResponse filteredUpdate()
    throws RestException, OracleException, IOException
  {
    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }
    colladmin = jcol.admin();
    collName  = colladmin.getName();

    if (requestType == null) {
      // Report a content-type error rather than a no-input error
      return buildBadRequest(RestMessage.RR_BAD_CONTENT_TYPE, "(unknown)");
    }

    if (!matchesType(requestType, "application/json"))
      return buildBadRequest(RestMessage.RR_BAD_CONTENT_TYPE, requestType);

    InputStream body = req.getBody(false);
    if (body == null)
      return buildBadRequest(RestMessage.RR_INVALID_PATCH_SPEC);

    ByteArray jbuf = ByteArray.loadStream(body);
    int jlen = jbuf.getLength();
    if (jlen == 0)
      return buildBadRequest(RestMessage.RR_INVALID_PATCH_SPEC);

    byte[] data = jbuf.getArray();
    // The body is buffered so it can be parsed once as a specification and once as the filter
    // document.
    body = new ByteArrayInputStream(data, 0, jlen);

    String patchspec = null;
    boolean useMergePatch = false;
    try {
      FindSpecification fspec = new FindSpecification(body, jProvider);
      if (!fspec.isFilter()) {
        return buildBadRequest(RestMessage.RR_INVALID_PATCH_SPEC);
      }
      if (SODAUtils.sqlSyntaxBelow_12_2(sqlSyntaxLevel) && fspec.requires_12_2())
        return buildNotImplemented(RestMessage.RR_INVALID_QUERY_SPEC);

      // refresh body stream from the buffer
      body = new ByteArrayInputStream(data, 0, jlen);

      patchspec = fspec.getPatch();

      // A patch spec takes precedence; merge is used only when no patch is present.
      if (patchspec == null) {
        patchspec = fspec.getMerge();
        useMergePatch = true;
      }
      if (patchspec == null) {
        return buildBadRequest(RestMessage.RR_INVALID_PATCH_SPEC);
      }
      if (fspec.getProjection() != null) {
        return buildBadRequest(RestMessage.RR_PROJ_NOT_ALLOWED);
      }
    }
    catch (QueryException e) {
      log.warning(e.toString());
      return buildExceptionResponse(e, RestMessage.RR_INVALID_PATCH_SPEC);
    }

    OracleOperationBuilder obuilder = jcol.find();
    // The whole specification document is passed as the filter; any patch or merge is handed
    // separately below.
    obuilder.filter(jdb.createDocumentFromStream(body));

    OracleDocument patchDoc = jdb.createDocumentFromString(patchspec);

    WriteResult writeResult;
    try {
      if (useMergePatch) {
        writeResult = ((OracleOperationBuilderImpl)obuilder).merge(patchDoc);
      }
      else {
        writeResult = ((OracleOperationBuilderImpl)obuilder).patch(patchDoc);
      }
    }
    catch (OracleException e) {
      doRollback();
      throw e;
    }
    catch (RuntimeException e) {
      doRollback();
      throw e;
    }


    // Counts are read before commit. matchCount is the number of processed documents and
    // patchCount the number of successful changes, so they can differ.
    long patchCount = writeResult.getSuccessfulCount();
    long matchCount = writeResult.getProcessedCount();
    doCommit();

    JsonByteArray builder = new JsonByteArray();

    builder.appendOpenBrace();
    builder.appendValue("count");
    builder.appendColon();
    builder.append(Long.toString(matchCount));
    builder.appendComma();
    builder.appendValue("itemsUpdated");
    builder.appendColon();
    builder.append(Long.toString(patchCount));
    builder.appendCloseBrace();
    return new RestResponse(builder, "application/json");
  }

  /**
   * Perform a "filtered delete" operation
   * 
   * The filtered-delete function supports either a filter or an array
   * of keys to delete.
   */

  private RestResponse filteredDelete()
    throws RestException, OracleException
  {
    HashSet<String> getKeysSet = null;

    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }

    colladmin = jcol.admin();
    collName = colladmin.getName();

    if (colladmin.isReadOnly())
      return buildReadOnly(collName);

    InputStream body = req.getBody(false);
    int deleteCount = 0;

    // Both a content type and a body are required; if either is missing the result is 400 with no
    // delete.
    if (requestType != null && body != null) {

      if (!matchesType(requestType, "application/json"))
        return buildBadRequest(RestMessage.RR_BAD_CONTENT_TYPE, requestType);

      try {

        ByteArray jbuf = ByteArray.loadStream(body);
        int jlen = jbuf.getLength();
        if (jlen == 0)
          return buildBadRequest(RestMessage.RR_NO_BODY_UPLOAD);

        byte[] data = jbuf.getArray();
        body = new ByteArrayInputStream(data, 0, jlen);

        FindSpecification fspec = new FindSpecification(body,
                                                        jProvider);
        OracleOperationBuilder obuilder = jcol.find();
        if (fspec.isFilter()) {
          // Perform the usual delete through search filter.

          if (SODAUtils.sqlSyntaxBelow_12_2(sqlSyntaxLevel) && fspec.requires_12_2()) {
            return buildNotImplemented(RestMessage.RR_INVALID_QUERY_SPEC);
          }

          // A delete filter must not carry a patch, merge or projection; such a body is refused
          // instead of partly ignored.
          if (fspec.getPatch() != null || fspec.getMerge() != null) {
            return buildBadRequest(RestMessage.RR_PATCH_NOT_ALLOWED);
          }
          if (fspec.getProjection() != null) {
            return buildBadRequest(RestMessage.RR_PROJ_NOT_ALLOWED);
          }

          // A new stream over the buffered bytes, because FindSpecification consumed the earlier
          // one.
          body = new ByteArrayInputStream(data, 0, jlen);

          OracleDocument qbe = jdb.createDocumentFromStream(body);
          try {
            deleteCount = obuilder.filter(qbe).remove();
          }
          catch (OracleException e) {
            doRollback();
            throw e;
          }
          catch (RuntimeException e) {
            doRollback();
            throw e;
          }
        }
        else {
          // Not a filter, so treat it as a list of keys to delete.
          getKeysSet = fspec.getKeys();
          if (getKeysSet == null || getKeysSet.size() <= 0) {
            return buildBadRequest(RestMessage.RR_EMPTY_KEY_LIST, "delete");
          }
          try {
            deleteCount = obuilder.keys(getKeysSet).remove();
          }
          catch (OracleException e) {
            doRollback();
            throw e;
          }
          catch (RuntimeException e) {
            doRollback();
            throw e;
          }
        }
        // A single commit covers either delete branch; failures roll back before rethrowing.
        doCommit();
      }
      catch (QueryException e) {
        log.warning(e.toString());
        return buildExceptionResponse(e, RestMessage.RR_INVALID_ARR_SPEC);
      }
      catch (IOException e) {
        log.severe(e.toString());
        return buildBadRequest(RestMessage.RR_INVALID_ARR_SPEC);
      }
      JsonByteArray builder = new JsonByteArray();

      builder.appendOpenBrace();
      builder.appendValue("count");
      builder.appendColon();
      // count and itemsDeleted always carry the same number here.
      builder.append(Integer.toString(deleteCount));
      builder.appendComma();
      builder.appendValue("itemsDeleted");
      builder.appendColon();
      builder.append(Integer.toString(deleteCount));
      builder.appendCloseBrace();
      return new RestResponse(builder,
                              "application/json");
    }
    else {
      return buildBadRequest(RestMessage.RR_NO_BODY_UPLOAD);
    }
  }

  /**
   * Query By Example
   * This is the most basic filtered read.
   */

  private RestResponse runQueryByExample(InputStream body, String projection)
    throws RestException, OracleException, IOException
  {
    boolean overFetch = false;
    int limit = getRowLimit();
    boolean setReturnContentTypeToEJSON = false;

    // Same guard as in getCollection: -1 means unlimited, and MAX_VALUE cannot be incremented
    // without overflow.
    if (limit != -1 && limit < Integer.MAX_VALUE) {
      overFetch = true;
    }

    if (overFetch) {
      ++limit;
    }

    OracleDocument qbe = jdb.createDocumentFromStream(body);
    OracleOperationBuilder obuilder = jcol.find();

    ((OracleOperationBuilderImpl)obuilder).returnQuery(showSQL);

    // The flashback check runs before skip, limit and filter are applied, so an unsupported SCN
    // request returns 501 without opening a cursor.
    returnAsOf = setFlashbackParams((OracleOperationBuilderImpl) obuilder);
    if (returnAsOf == SCN_INVALID) {
      return buildNotImplemented(RestMessage.EX_INVALID_PARAM_VALUE, "scn",
          asOfScn);
    }

    if (offsetRow > 0) {
      obuilder.skip(offsetRow);
    }

    obuilder.filter(qbe).limit(limit);

    if (projection != null) {
      OracleDocument proj = jdb.createDocumentFromString(projection);
      ((OracleOperationBuilderImpl)obuilder).project(proj);
    }

    if (selectMode == 1) {
      obuilder.headerOnly();
    }

    acceptHeader = req.getAcceptHeader();
    if(matchesType(acceptHeader, "application/vnd.oracle.oson+json")) {
       ((OracleOperationBuilderImpl)obuilder).eJSON();
       setReturnContentTypeToEJSON = true;
    }

    OracleCursor jcurs = obuilder.getCursor();
    if (jcurs == null) {
      return buildNotFound(RestMessage.RR_QUERY_FAILED);
    }

    // Undo the over-fetch before building the stream, so one extra fetched row marks "hasMore"
    // instead of being rendered. Example: limit 10 fetches 11 rows and the stream renders 10.
    if (overFetch) {
      --limit;
    }

    CursorInputStream cis = new SodaInputStream(jcurs, limit, ((OracleCollectionImpl) jcol).isDualityViewBased());
    cis.setBinaryMode(((OracleCollectionImpl) jcol).isBinary());

    if (crossRef)
      cis.enableCrossReference();

    if (selectMode != 1 &&
        selectMode != 2) {
      // Render document links unless in header-only or data-only modes
      addLinkRendering(cis);
    }

    if (selectMode == 1)
      cis.setKeysOnly();

    cis.setAsOf(returnAsOf, asOfScn == null ? null : asOfScn.toString());

    InputStream resultStream = packageCursorResult(cis,limit);

    RestResponse response = null;

    if(setReturnContentTypeToEJSON) {
      response = new RestResponse(resultStream, "application/vnd.oracle.oson+json");
    } else {
      response = new RestResponse(resultStream, "application/json");
    }

    return response;
  }

  /**
   * Simple conversion of a cursor to a list of at most maxdocs documents
   * (no limit if maxdocs is negative).
   */

  private List<OracleDocument> cursorToList(OracleCursor curs, int maxdocs)
    throws OracleException
  {
    ArrayList<OracleDocument> doclist = new ArrayList<OracleDocument>();
    // The closer closes the cursor once the response is sent.
    closer.register(curs);
    // A negative maxdocs reads until the cursor returns null; otherwise reading stops at maxdocs
    // even if the cursor has more.
    for (int ndocs = 0; maxdocs < 0 || ndocs < maxdocs; ) {
      OracleDocument doc = curs.next();
      if (doc == null) {
        break;
      }
      doclist.add(doc);
      ++ndocs;
    }
    return doclist;
  }

  /**
   * Execute a query procedure.
   * The query is either a filter (query-by-example, possibly with a
   * projection) or a list of keys.  An empty query reads the whole
   * collection.
   */

  private RestResponse executeQuery(String qryFilter)
    throws RestException, OracleException, IOException
  {
    boolean emptyQuery = false;
    InputStream body;
    HashSet<String> getKeysSet = null;

    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }
    colladmin = jcol.admin();
    collName = colladmin.getName();

    // Load the input into a byte array so it can be read more than once.
    // A filter passed in as a string (from a GET) is used instead of
    // the request body.

    byte[] data = null;
    int jlen = 0;

    // A filter from a GET query string is used in place of the body and turned into bytes with the
    // default charset.
    if (qryFilter != null) {
      data = qryFilter.getBytes(Configuration.DEFAULT_CHARSET);
      jlen = data.length;
      body = new ByteArrayInputStream(data, 0, jlen);
    }
    else {
      // A missing content type alone does not fail: the request is empty unless a body turns up
      // below.
      if (requestType == null) {
        emptyQuery = true;
      }
      else if (!matchesType(requestType, "application/json")) {
        return buildBadRequest(RestMessage.RR_BAD_CONTENT_TYPE, requestType);
      }

      body = req.getBody(false);
      if (body == null) {
        emptyQuery = true;
      }
      else if (emptyQuery) {
        // A body was sent without a content type
        return buildBadRequest(RestMessage.RR_BAD_CONTENT_TYPE, "(unknown)");
      }

      // The body is buffered because FindSpecification consumes the stream and the filter must be
      // read again from the same bytes.
      if (!emptyQuery) {
        ByteArray jbuf = ByteArray.loadStream(body);
        jlen = jbuf.getLength();
        if (jlen == 0) {
          emptyQuery = true;
        }
        else {
          data = jbuf.getArray();
          body = new ByteArrayInputStream(data, 0, jlen);
        }
      }
    }

    // An empty query reads the whole collection through the normal paged read.
    if (emptyQuery) {
      return getCollection();
    }

    try {
      FindSpecification fspec =
        new FindSpecification(body, jProvider);

      String projection;

      if (fspec.isFilter()) {
        // The specification is a regular query by example

        if (SODAUtils.sqlSyntaxBelow_12_2(sqlSyntaxLevel) && fspec.requires_12_2()) {
          return buildNotImplemented(RestMessage.RR_INVALID_QUERY_SPEC);
        }

        // FindSpecification consumed the first stream; a new stream over the same bytes gives the
        // filter to runQueryByExample.
        body = new ByteArrayInputStream(data, 0, jlen);
        projection = fspec.getProjection();

        // Patches are not performed through queries.

        if (fspec.getPatch() == null && fspec.getMerge() == null) {
        
          // Projections need 12.2 syntax or later; without a projection any level may run the
          // query.
          if (!SODAUtils.sqlSyntaxBelow_12_2(sqlSyntaxLevel) || projection == null) {
            return runQueryByExample(body, projection);
          }
          else {
            return buildNotImplemented(RestMessage.RR_PROJ_NOT_ALLOWED);
          }
        }

        // A filter carrying a patch or merge is refused here; filtered updates use a separate
        // command.
        return buildBadRequest(RestMessage.RR_PATCH_NOT_ALLOWED);
      }
      else {

        // Not a filter, so treat it as a list of keys and
        // perform a get-by-keys operation.

        getKeysSet = fspec.getKeys();

        if (getKeysSet == null || getKeysSet.size() <= 0) {
          return buildBadRequest(RestMessage.RR_EMPTY_KEY_LIST, "query");
        }

        OracleOperationBuilder obuilder = jcol.find();

        // setFlashbackParams may set "scn" as a return value.  This is
        // intended to signal that scn was specified as an as-of option
        // but not allowed for the current version of SQL being used.

        returnAsOf = setFlashbackParams((OracleOperationBuilderImpl) obuilder);
        // Flashback is applied before the key list is set, and a rejected SCN stops the request
        // before any cursor is opened.
        if (returnAsOf == SCN_INVALID) {
          return buildNotImplemented(RestMessage.EX_INVALID_PARAM_VALUE, "scn",
              asOfScn);
        }

        // The number of distinct keys bounds the result, because each key matches at most one
        // document.
        int maxdocs = getKeysSet.size();
        // The set is known non-empty here, so this test always passes.
        if (maxdocs > 0) {
          obuilder.keys(getKeysSet);
        }

        // Render links for the returned documents unless in
        // header-only or data-only modes

        if (selectMode != 1 &&
            selectMode != 2) {
          renderListLinks = true;
        }

        acceptHeader = req.getAcceptHeader();
        if(matchesType(acceptHeader, "application/vnd.oracle.oson+json")) {
           ((OracleOperationBuilderImpl)obuilder).eJSON();
        }

        RestResponse response = null;
        // The OSON content type is tested again here to pick the response type; eJSON on the
        // builder was set by the same test just above.
        if(matchesType(acceptHeader, "application/vnd.oracle.oson+json")) {
          response =
            documentList(cursorToList(obuilder.getCursor(), maxdocs), "application/vnd.oracle.oson+json");
        } else {
          response =
            documentList(cursorToList(obuilder.getCursor(), maxdocs), null);
        }

        return response;
      }
    }
    catch (QueryException e) {
      log.warning(e.toString());
      return buildExceptionResponse(e, RestMessage.RR_INVALID_QUERY_SPEC);
    }
  }

  /**
   * Insert an array of documents read from the request body.
   */

  private RestResponse arrayInsert()
    throws RestException, OracleException
  {
    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }
    colladmin = jcol.admin();
    collName = colladmin.getName();

    if (colladmin.isReadOnly())
      return buildReadOnly(collName);

    if (requestType == null) {
      return buildBadRequest(RestMessage.RR_NO_BODY_UPLOAD);
    }

    if (!matchesType(requestType, "application/json") &&
        !matchesType(requestType, "application/vnd.oracle.oson+json"))  {
      return buildBadRequest(RestMessage.RR_BAD_CONTENT_TYPE, requestType);
    }

    InputStream body = req.getBody(false);
    if (body == null) {
      return buildBadRequest(RestMessage.RR_NO_BODY_UPLOAD);
    }
    try {
      List<OracleDocument> jDocs = new ArrayList<OracleDocument>();

      BulkInsertIterator<OracleDocument> itr = null;

      // The iterator reads array elements lazily, so parse errors can appear during the insert as
      // NoSuchElement or IllegalArgument exceptions.
      itr = new ArrayInsertIterator(jdb, body);

      try {
        // OSON format is chosen from the body content type; heterogeneous collections never take
        // the eJSON path.
        if(matchesType(req.getBodyContentType(),
                    "application/vnd.oracle.oson+json") &&
                    !colladmin.isHeterogeneous()) {
           Map<String,String> opts = new HashMap<String,String>();
           opts.put("format", "eJSON");
           jDocs = jcol.insertAndGet(itr, opts);
         } else {
            jDocs = jcol.insertAndGet(itr);
         }
      }
      catch (OracleException e) {
        doRollback();
        throw e;
      }
      catch (RuntimeException e) {
        doRollback();
        throw e;
      }

      doCommit();

      // Inserted documents are returned with status 200; command 1 adds the itemsInserted counter
      // in documentList.
      return documentList(jDocs, null);
    }
    catch (IOException e) {
      log.severe(e.toString());
      return buildExceptionResponse(e, RestMessage.RR_INVALID_BULK_INSERT);
    }
    catch (NoSuchElementException e) {
      // The iterator reports malformed input this way
      return buildExceptionResponse(e, RestMessage.RR_INVALID_BULK_INSERT);
    }
    catch (IllegalArgumentException e) {
      return buildExceptionResponse(e, RestMessage.RR_INVALID_BULK_INSERT);
    }
  }
  
  /**
   * Build an index from the specification in the request body
   */

  private RestResponse indexBuild()
    throws RestException, OracleException
  {
    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }
    colladmin = jcol.admin();
    collName = colladmin.getName();

    if (requestType == null) {
      return buildBadRequest(RestMessage.RR_NO_BODY_UPLOAD);
    }
    if (!matchesType(requestType, "application/json")) {
      return buildBadRequest(RestMessage.RR_BAD_CONTENT_TYPE, requestType);
    }

    InputStream body = req.getBody(false);
    if (body == null) {
      return buildBadRequest(RestMessage.RR_NO_BODY_UPLOAD);
    }

    // Spatial indexes are not supported below 12.2

    if (SODAUtils.sqlSyntaxBelow_12_2(sqlSyntaxLevel)) {
      // Below 12.2 the index spec is parsed first only to refuse spatial indexes. The body is
      // buffered so it can still be sent to createIndex.
      try {
        ByteArray jbuf = ByteArray.loadStream(body);
        int jlen = jbuf.getLength();
        byte[] data = jbuf.getArray();

        body = new ByteArrayInputStream(data, 0, jlen);
        // The spec is parsed from a stream of its own, so body stays whole for createIndex even
        // when the parse fails.
        IndexSpecification ispec =
          new IndexSpecification(jdb.getJsonFactoryProvider(),
                                 new ByteArrayInputStream(data, 0, jlen));
        if (ispec != null) {
          ispec.parse();
          if (ispec.getSpatialPath() != null) {
            return buildNotImplemented(RestMessage.RR_INVALID_INDEX_CREATE);
          }
        }
      }
      catch (QueryException e) {
        log.warning(e.toString());
      }
      catch (IOException e) {
        log.severe(e.toString());
        return new RestResponse(500, e.toString());
      }
    }
    OracleDocument idxspec = jdb.createDocumentFromStream(body);
    colladmin.createIndex(idxspec);
    return new RestResponse(200);
  }

  /**
   * Drop an index
   */

  private RestResponse indexDrop()
    throws RestException, OracleException
  {
    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }
    colladmin = jcol.admin();
    collName = colladmin.getName();

    if (requestType == null) {
      return buildBadRequest(RestMessage.RR_NO_BODY_UPLOAD);
    }

    if (!matchesType(requestType, "application/json")) {
      return buildBadRequest(RestMessage.RR_BAD_CONTENT_TYPE, requestType);
    }

    InputStream body = req.getBody(false);
    if (body == null) {
      return buildBadRequest(RestMessage.RR_NO_BODY_UPLOAD);
    }
    OracleDocument idxspec = jdb.createDocumentFromStream(body);
    ((OracleCollectionImpl)jcol).dropIndex(idxspec);
    return new RestResponse(200);
  }

  /**
   * Delete all elements in a collection
   */

  private RestResponse truncateCollection()
    throws RestException, OracleException
  {
    jcol = jdb.openCollection(collName);
    if (jcol == null) {
      return collectionNotFound();
    }
    colladmin = jcol.admin();
    // Truncate does not check read-only and does not resolve the stored collection name.
    colladmin.truncate();
    return new RestResponse(200);
  }

  /**
   * Run a "convenience command" that performs a collection or document
   * operation; returns null if the command does not apply.
   */

  private RestResponse convenienceCommand()
    throws RestException, OracleException, IOException
  {
    switch (command) {
    case 10:
      // Command 10 only creates when the path names a collection and no document.
      if (collName != null    && // DB object must (to exist) have a name
          keyString == null) { // not create-collection if POSTing to a doc
        return createCollection();
      }
      break;

    case 11:
      if (collName  != null  && // DB object must (to exist) have a name
          keyString == null) { // not drop-collection if DELETEing at a doc
        return dropCollection();
      }
      break;

    case 12:
      // Save or replace a document via POST
      if (collName != null) {
        return saveOrReplaceDocument();
      }
      break;

    // Command 3 deletes a document only when a key is present; without a key it falls through to a
    // filtered delete.
    case 3:
      if (collName != null    && // DB object must (to exist) have a name
          keyString != null) { // not drop-document if DELETing a collection
        return deleteDocument();
      }
      break;
    }
    // null tells runRequest to go on with normal dispatch.
    return null;
  }

  /**
   * Construct the per-request database handle, using the descriptor
   * cache for the account (or application).
   */

  @Override
  protected void setupDatabase()
  {
    DescriptorCache descriptorCache = null;
    // Each account shares one descriptor cache, with appname used when no account is set; without
    // a cache holder the database handle runs with no cache.
    if (cacheOfDescriptorCaches != null) { // possibly null in unit tests
      String cacheKey = account;
      if (cacheKey == null) {
        cacheKey = appname;
      }
      descriptorCache = cacheOfDescriptorCaches.putIfAbsentAndGet(cacheKey);
    }
    jdb = new OracleDatabaseImpl(conn, descriptorCache, metrics, true, false,
                                 jProvider, true);
    dbadmin = jdb.admin();
  }

  /**
   * Run method.
   * This is invoked when a request arrives.
   */

  @Override
  public RestResponse runRequest(int method)
  {
    conn = req.getConnection();
    if (conn == null) {
      return new RestResponse(503, RestMessage.RR_NO_DB_CON.get(new Object[0]));
    }
    try {

      // Query the database SQL version while we have the connection.

      try {
        // The syntax level is read first because many branches below check it.
        sqlSyntaxLevel = SODAUtils.getDatabaseVersion(conn);
      }
      catch (SQLException se) {
        log.severe(se.toString());
        throw new RestException(se);
      }

      // Sense autocommit state of the current connection.
      
      senseAutoCommit();

      getLimitConfiguration();
      getPathComponents();
      getArguments();
      if (req.getExtraSteps() != null) {

        // Only collection and document steps can be routed

        return buildBadRequest(RestMessage.RR_TOO_MANY_PATH_STEPS,
                               makeLinkUri(true, true).toString());
      }

      boolean trailSlash = req.isCollectionResource();

      // An empty collection name is folded to null so the "no collection" paths handle it.
      if (collName != null && collName.length() == 0) {
        // An empty collection name is treated as no collection
        collName = null;
      }

      // A key needs a collection; a document path without a collection name is refused.
      if (keyString != null && collName == null) {
        return buildBadRequest(RestMessage.RR_COLL_NAME_EMPTY);
      }

      if (trailSlash && keyString != null) {
        // A document cannot be addressed as a collection resource
        return buildBadRequest(RestMessage.RR_TOO_MANY_PATH_STEPS, makeLinkUri(true, true).toString());
      }

      setupDatabase();

      // For these methods form-encoded and multipart bodies are cleared to no request type, so
      // they are treated as having no JSON body.
      if (method == 4 ||
          method == 7 ||
          method == 3) {
        // Form-encoded and multipart bodies carry no request type

        requestType = req.getBodyContentType();
        if (requestType != null) {
          if (matchesType(requestType,
                          "application/x-www-form-urlencoded")) {
            requestType = null;
          }
          else if (matchesType(requestType,
                               "multipart/form-data")) {
            requestType = null;
          }
        }
      }

      // The override is applied before the patch check, so an overriding method replaces POST and
      // the patch content types can still turn the request into method 7.
      if (method == 3) {
        // A POST may carry an overriding method
        if (overrideMethod != 0)
          method = overrideMethod;

        // JSON-Patch and JSON Merge Patch bodies turn the request
        // into a PATCH
        //
        if (matchesType(requestType, "application/json-patch+json")) {
          method = 7;
        }
        else if (matchesType(requestType, "application/merge-patch+json")) {
          method = 7;
        }
      }

      boolean patchByReplacement = true;  // else server-side patch
      boolean useMergePatch = false;
      boolean useJsonPatch = false;

      if (method == 7) {
        // Server-side patch needs 12.2; below that every PATCH gets 501, including replacement
        // patches.
        if (SODAUtils.sqlSyntaxBelow_12_2(sqlSyntaxLevel)) {
          return buildNotImplemented(RestMessage.RR_PATCH_NOT_ALLOWED);
        }
        if (matchesType(requestType,
                        "application/json-patch+json")) {
          useJsonPatch = true;
        }
        if (matchesType(requestType,
                        "application/merge-patch+json")) {
          useMergePatch = true;
        }
        // Patch bodies are given the JSON type so updateDocument's content-type check accepts
        // them. A PATCH with a plain JSON body keeps patchByReplacement and is handled as a
        // replace.
        if (useJsonPatch || useMergePatch) {
          requestType = "application/json";
          patchByReplacement = false;
        }
      }

      if ("custom-actions".equals(folder) &&
          keyString != null &&
          command != 14) {
        return buildBadRequest(RestMessage.RR_TOO_MANY_PATH_STEPS, makeLinkUri(true, true).toString());
      }

      // Convenience commands run only for GET and POST and come before the catalog and
      // command-method checks.
      if (method == 2 ||
          method == 3) {
        RestResponse r = convenienceCommand();
        if (r != null) {
          return r;
        }
      }

      // The catalog only allows GET, HEAD and OPTIONS requests.

      if (command == 13) {
        if (SODAUtils.sqlSyntaxBelow_12_2(sqlSyntaxLevel)) {
          return buildNotImplemented(RestMessage.RR_NOT_IMPLEMENTED, action);
        }
        else if (method != 2 &&
            method != 1 &&
            method != 6) {
          log.warning("The catalog only allows GET commands");
          if (action != null && action.length() > 0) {
            return buildBadRequest(RestMessage.RR_INVALID_COMMAND, action);
          }
          return buildNotAllowed(ProtocolConstants.methodCodeToName(method),
                                 "metadata-catalog");
        }
      }
      else if (command == 0) {
        // not a command, just a resource request
        // (unless it is a custom-action request)
        if (method != 2 &&
            method != 1 &&
            method != 6 && 
            "custom-actions".equals(folder)) {
          log.warning("custom-action restricted to POST requests");
          return buildBadRequest(RestMessage.RR_NO_CUSTOM_ACTION);
        }
      }
      else if (method != 3) {// run command?
        if (!extensionsEnabled && method == 2) {
          // Allow the command to work if run through a GET.
          log.warning("Running command " + LogFormatter.sanitizeString(action) +
                      " via GET");
        }
        else {
          log.warning("Command " + LogFormatter.sanitizeString(action) +
                      " restricted to POST requests");
          return buildBadRequest(RestMessage.RR_MUST_POST_COMMAND, action);
        }
      }

      // Service steps are checked only after the method and command checks, so those errors are
      // reported first.
      checkServiceSteps();

      if (command == 13) {
        if (method == 6) {
          return getCatalogMeta(collName);
        }
        else {
          return getCatalog(collName, (method == 1));
        }
      }
      else if (qFilter != null && method == 2) {
        // A query sent via GET is run like a POST query

        command = 4;
      }

      if (collName == null) {

        // With a service but no version, respond with a list of versions

        if (serviceName != null && serviceVersion == null) {
          return listVersions(ALL_VERSIONS);
        }

        if (method == 1) {
          if ("custom-actions".equals(folder)) {
            return listActions(true);
          }
          else {
            return listCollections(true, false);
          }
        }
        else if (method == 2) {
          if ("custom-actions".equals(folder)) {
            return listActions(false);
          }
          else {
            return listCollections(false, false);
          }
        }
        else if (method == 6) {
          return getRootOptions(folder != null);
        }
        else {
          return buildBadRequest(RestMessage.RR_MUST_SPEC_COLL, ProtocolConstants.methodCodeToName(method));
        }
      }
      String argname = null;

      // Collection-level arguments are refused on document paths.
      if (keyString != null) {
        argname = hasCollectionArg();
        if (argname != null) {
          return buildBadRequest(RestMessage.RR_COLLECTION_ARG_ONLY, argname);
        }
      }
      argname = hasReadArg();
      if (argname != null) {
        // Read arguments are only allowed for GET, HEAD and POST queries
        //
        switch (method) {
        case 2:
          // read operation already specified
          break;
        case 3:
          if (command != 4) {
            return buildBadRequest(RestMessage.RR_READ_ARG_ONLY, argname);
          }
          break;
        case 4:
        case 5:
        case 6:
        case 7:
          return buildBadRequest(RestMessage.RR_READ_ARG_ONLY, argname);
        }
      }

      switch (method) {
      case 1:
        //
        if (keyString == null) {
          return getCollectionMeta(false);
        }
        else {
          return getDocument(true);
        }
      case 2:
        //
        if (keyString == null) {
          if (command == 4) {
            return executeQuery(qFilter);
          }
          else {
            return getCollection();
          }
        }
        else {
          return getDocument(false);
        }
      case 3:
        //
        if (command == 0) {

          // Plain POST inserts a document; a key is only allowed
          // for collections with client-assigned keys, and required
          // for them.

          jcol = jdb.openCollection(collName);
          if (jcol == null) {
            return collectionNotFound();
          }

          // A key on a plain POST is allowed only with client-assigned keys and is required for
          // them.
          if (keyString != null &&
              !((OracleCollectionImpl)jcol).hasClientAssignedKeys()) {
            return buildBadRequest(RestMessage.RR_POST_WITH_KEY_NOT_ALLOWED);
          }
          else if (keyString == null &&
              ((OracleCollectionImpl)jcol).hasClientAssignedKeys()) {
              return buildBadRequest(RestMessage.RR_POST_WITHOUT_CLIENT_KEY_NOT_ALLOWED);
          }
          return createDocument();
        }
        else if (keyString == null ||
            command == 14) {
          // 
          switch (command) {
          case 1:
          return arrayInsert();
          case 2:
            if (SODAUtils.sqlSyntaxBelow_12_2(sqlSyntaxLevel)) {
              return buildNotImplemented(RestMessage.RR_NOT_IMPLEMENTED, action);
            }
            return filteredUpdate();
          case 5:
            return indexBuild();
          case 6:
            return indexDrop();
          case 3:
            return filteredDelete();
          case 7:
            return truncateCollection();
          case 4:
            return executeQuery(null);
          case 14:
            if(keyString == null) {
              return buildBadRequest(RestMessage.RR_REPLACE_WITHOUT_KEY_NOT_ALLOWED);
            }
            return replaceDocument();
          default:
              return buildNotImplemented(RestMessage.RR_NOT_IMPLEMENTED, action);
          }
        }
        else {
          return buildBadRequest(RestMessage.RR_INVALID_CMD_DOC, action);
        }

      case 4:
        //
        if (keyString == null) {
          return createCollection();
        } else {
          return saveOrReplaceDocument();
        }

      case 5:
        //
        if (keyString == null) {
          return dropCollection();
        }
        else {
          return deleteDocument();
        }

      case 6:
        //
        // Collection metadata is returned in response to an
        // OPTIONS request.
        //
        if (keyString != null) {
          return buildBadRequest(RestMessage.RR_INVALID_OP_DOC);
        }
        else {
          return getCollectionMeta(true);
        }

      // A PATCH is refused without a key; plain JSON bodies replace the whole document, and patch
      // content types run a server-side patch.
      case 7:
        if (keyString == null) {
          return buildBadRequest(RestMessage.RR_MUST_SPEC_DOC);
        }
        else if (patchByReplacement) {
          return saveOrReplaceDocument();
        }
        else {
          return updateDocument(useMergePatch);
        }
      }
    }
    catch (IOException e) {
      log.severe(e.toString());
      return new RestResponse(500, e.toString());
    }
    catch (IllegalArgumentException e) {
      log.severe(e.toString());
      return new RestResponse(400, e.toString());
    }
    catch (OracleException e) {
      log.severe(e.toString());
      return buildUnwrappedResponse(e);
    }

    catch (RestException e) {

      log.severe(e.toString());

      int hstatus = 400;
      String jmsg = formatMessage(hstatus, e.getErrorCode(),
                                  e.getErrorPrefix(), e.getErrorMessage(), e);

      return new RestResponse(hstatus, jmsg, "application/json");
    }

    // Reached only when the method code matches no case above.
    return buildBadRequest(RestMessage.RR_UNSUPPORTED_METHOD,
                           ProtocolConstants.methodCodeToName(method),
                           makeLinkUri(true, true).toString());
  }


}
