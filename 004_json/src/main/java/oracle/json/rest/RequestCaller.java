package oracle.json.rest;

import java.io.InputStream;
import java.sql.Connection;
import java.util.List;

import oracle.json.common.Configuration;

/**
 * What a handler needs from the request it serves.
 */
public interface RequestCaller
{
  /** A connection for this request, or null when none can be had. */
  Connection getConnection();

  /** The request body; null when there is none unless required is set. */
  InputStream getBody(boolean required);

  /** The request body, never null. */
  InputStream getBody();

  String getBodyContentType();

  String getAcceptHeader();

  String getHeader(String name);

  /** A query argument, decoded, or null when absent. */
  String getArgument(String name);

  /** The decoded steps of the path below the servlet (empty steps dropped). */
  List<String> getPathSteps();

  /** Tell how many path steps the handler used. */
  void setStepsUsed(int count);

  /** The path steps the handler did not use, joined by "/", or null when there are none. */
  String getExtraSteps();

  /** True when the path ends with a "/". */
  boolean isCollectionResource();

  /** The absolute URI of the servlet, without a trailing "/". */
  String getServletUri();

  Configuration getConfiguration();
}
