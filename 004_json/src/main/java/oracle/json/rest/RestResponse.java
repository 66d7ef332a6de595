package oracle.json.rest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.json.common.Configuration;
import oracle.json.util.ByteArray;

/**
 * The status, headers and body a handler returns for one request.
 */
public class RestResponse
{
  private final int status;
  private final InputStream body;
  private final String contentType;
  private final int contentLength;
  /**
   * Keeps headers in the order they were set; setting the same name again replaces the value.
   */
  private final Map<String, String> headers = new LinkedHashMap<String, String>();

  /** A response with no body. */
  public RestResponse(int status)
  {
    this(status, (String) null, null);
  }

  /** A plain-text message. */
  public RestResponse(int status, String msg)
  {
    this(status, msg, "text/plain");
  }

  public RestResponse(int status, String body, String contentType)
  {
    this.status = status;
    this.contentType = contentType;
    if (body == null) {
      this.body = null;
      this.contentLength = -1;
    }
    else {
      // Length counts encoded bytes, which can exceed the string length for non-ASCII text.
      byte[] data = body.getBytes(Configuration.DEFAULT_CHARSET);
      this.body = new ByteArrayInputStream(data);
      this.contentLength = data.length;
    }
  }

  public RestResponse(String body, String contentType)
  {
    this(200, body, contentType);
  }

  public RestResponse(ByteArray body, String contentType)
  {
    this.status = 200;
    this.contentType = contentType;
    // Wraps the buffer's own array without copying. Writing to the ByteArray again, e.g. after
    // reset, changes the body.
    this.body = new ByteArrayInputStream(body.getArray(), 0, body.getLength());
    this.contentLength = body.getLength();
  }

  /** A streamed body of unknown length; null for none. */
  public RestResponse(InputStream body, String contentType)
  {
    this(body, contentType, 200);
  }

  public RestResponse(InputStream body, String contentType, int status)
  {
    this.status = status;
    this.body = body;
    this.contentType = contentType;
    this.contentLength = -1;
  }

  public void setHeader(String name, String value)
  {
    headers.put(name, value);
  }

  /** The version is sent as a quoted entity tag. */
  public void setEtag(String version)
  {
    // A null version adds no ETag header.
    if (version != null)
      headers.put("ETag", "\"" + version + "\"");
  }

  /** Sent as stored, so a client can send it back in If-Modified-Since. */
  public void setLastModified(String lastModified)
  {
    if (lastModified != null)
      headers.put("Last-Modified", lastModified);
  }

  /** The body length, or -1 when it is streamed or absent. */
  public int getContentLength()
  {
    return contentLength;
  }

  public int getStatus()
  {
    return status;
  }

  public InputStream getBody()
  {
    return body;
  }

  public String getContentType()
  {
    return contentType;
  }

  public Map<String, String> getHeaders()
  {
    // The live map, not a copy; callers can add headers through it.
    return headers;
  }
}
