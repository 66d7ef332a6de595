// Stands in for the document-store library's document class, which can't be had here.
package oracle.soda.rdbms.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

public class OracleDocumentImpl implements OracleDocument
{
  final String key;
  final String version;
  final String created;
  final String lastModified;
  final String mediaType;
  final byte[] content;

  OracleDocumentImpl(String key, String version, String created, String lastModified,
                     String mediaType, byte[] content)
  {
    this.key = key;
    this.version = version;
    this.created = created;
    this.lastModified = lastModified;
    this.mediaType = mediaType;
    this.content = content;
  }

  public String getKey()
  {
    return key;
  }

  public String getVersion()
  {
    return version;
  }

  public String getLastModified()
  {
    return lastModified;
  }

  public String getCreatedOn()
  {
    return created;
  }

  public String getMediaType()
  {
    return mediaType;
  }

  public int getContentLength()
  {
    return content == null ? -1 : content.length;
  }

  public String getContentAsString() throws OracleException
  {
    return content == null ? null : new String(content, StandardCharsets.UTF_8);
  }

  public byte[] getContentAsByteArray() throws OracleException
  {
    return content;
  }

  /** The content as a stream, or null for a document without content. */
  public InputStream getContentAsStream() throws OracleException
  {
    return content == null ? null : new ByteArrayInputStream(content);
  }
}
