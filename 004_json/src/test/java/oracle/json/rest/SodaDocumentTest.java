/*
 * Exercises single-document requests over HTTP through TestService. Each test makes its own
 * collection, writes documents, and checks status codes, ETag, Location, Last-Modified and bodies
 * for insert, read, conditional read and replace, JSON Patch and merge patch, and delete, plus
 * refusal of every write to a read-only collection. The static helpers call, json, etag and fill
 * are shared with SodaQueryTest. Because all tests share one running service, each uses a
 * collection name no other test uses.
 */
package oracle.json.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.http.HttpResponse;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;

import oracle.json.web.TestService;

/**
 * Single-document jobs through the servlet, over the document-store stand-in.
 */
class SodaDocumentTest
{
  static final String BASE = "/soda/v1/";
  static final String JSON = "application/json";

  static HttpResponse<String> call(String method, String path, String body, String... headers)
    throws Exception
  {
    return TestService.call(method, BASE + path, body, headers);
  }

  static JsonObject json(HttpResponse<String> r)
  {
    return Json.createReader(new StringReader(r.body())).readObject();
  }

  static String etag(HttpResponse<String> r)
  {
    // Strips the quotes so the value equals the "etag" field of an insert reply and can be sent
    // back in If-Match or If-None-Match; a missing header gives "".
    return r.headers().firstValue("ETag").orElse("").replace("\"", "");
  }

  /** A new collection with the given documents; returns the key of the last one. */
  static String fill(String coll, String... docs) throws Exception
  {
    // Asserts 201, so a name already created elsewhere fails here. Each insert reply's first item
    // holds the new key; with no documents the result is null.
    assertEquals(201, call("PUT", coll, null).statusCode());
    String key = null;
    for (String doc : docs)
      key = json(call("POST", coll, doc, "Content-Type", JSON)).getJsonArray("items")
              .getJsonObject(0).getString("id");
    return key;
  }

  @Test
  void postInsertsDocument() throws Exception
  {
    // The status is not checked here; the insert below is what this test asserts.
    call("PUT", "inserted", null);
    HttpResponse<String> r = call("POST", "inserted", "{\"a\":1}", "Content-Type", JSON);
    assertEquals(201, r.statusCode(), r.body());
    JsonObject item = json(r).getJsonArray("items").getJsonObject(0);
    String key = item.getString("id");
    assertTrue(r.headers().firstValue("Location").orElse("").endsWith(BASE + "inserted/" + key));
    assertEquals(item.getString("etag"), etag(call("GET", "inserted/" + key, null)));
  }

  @Test
  void getReturnsDocumentAndNotModified() throws Exception
  {
    String key = fill("fetched", "{\"name\":\"ann\"}");
    HttpResponse<String> r = call("GET", "fetched/" + key, null);
    assertEquals(200, r.statusCode());
    assertEquals("{\"name\":\"ann\"}", r.body());
    assertTrue(r.headers().firstValue("Last-Modified").isPresent());
    // Sending back the current ETag in If-None-Match makes the read conditional and gives 304.
    assertEquals(304, call("GET", "fetched/" + key, null, "If-None-Match", etag(r)).statusCode());
  }

  @Test
  void putReplacesAndStaleIfMatchFails() throws Exception
  {
    String key = fill("replaced", "{\"v\":1}");
    String first = etag(call("GET", "replaced/" + key, null));
    HttpResponse<String> r = call("PUT", "replaced/" + key, "{\"v\":2}", "Content-Type", JSON);
    assertEquals(200, r.statusCode(), r.body());
    assertNotEquals(first, etag(r));
    // first is the ETag from before the last replace, so this If-Match fails with 412 and the
    // stored document stays {"v":2}.
    r = call("PUT", "replaced/" + key, "{\"v\":3}", "Content-Type", JSON, "If-Match", first);
    assertEquals(412, r.statusCode(), r.body());
    assertEquals("{\"v\":2}", call("GET", "replaced/" + key, null).body());
  }

  @Test
  void patchAndMergePatchChangeDocument() throws Exception
  {
    String key = fill("patched", "{\"a\":1,\"b\":2}");
    HttpResponse<String> r = call("PATCH", "patched/" + key, "[{\"op\":\"replace\",\"path\":\"/a\",\"value\":5}]",
                                  "Content-Type", "application/json-patch+json");
    assertEquals(200, r.statusCode(), r.body());
    r = call("PATCH", "patched/" + key, "{\"b\":null,\"c\":{\"d\":true}}",
             "Content-Type", "application/merge-patch+json");
    assertEquals(200, r.statusCode(), r.body());
    // The patch set a to 5, and the merge patch removed b through its null and added c, leaving
    // keys a and c.
    assertEquals("{\"a\":5,\"c\":{\"d\":true}}", call("GET", "patched/" + key, null).body());
  }

  @Test
  void deleteRemovesDocumentOnce() throws Exception
  {
    String key = fill("deleted", "{\"a\":1}");
    assertEquals(200, call("DELETE", "deleted/" + key, null).statusCode());
    assertEquals(404, call("GET", "deleted/" + key, null).statusCode());
    assertEquals(404, call("DELETE", "deleted/" + key, null).statusCode());
  }

  @Test
  void writeToReadOnlyCollectionIsRefused() throws Exception
  {
    // The body given to the collection PUT marks the collection read-only.
    assertEquals(201, call("PUT", "readonly", "{\"readOnly\":true}", "Content-Type", JSON).statusCode());
    assertEquals(403, call("POST", "readonly", "{\"a\":1}", "Content-Type", JSON).statusCode());
    assertEquals(403, call("POST", "readonly?action=insert", "[{\"a\":1}]", "Content-Type", JSON).statusCode());
    // the writes that reach the store are forbidden as the others are
    assertEquals(403, call("PATCH", "readonly/k", "{\"a\":1}", "Content-Type", "application/merge-patch+json").statusCode());
    assertEquals(403, call("POST", "readonly?action=update", "{\"a\":1,\"$merge\":{\"b\":2}}", "Content-Type", JSON).statusCode());
    assertEquals(403, call("POST", "readonly?action=truncate", null).statusCode());
    // A count of 0 shows that none of the refused writes stored a document.
    assertEquals(0, json(call("GET", "readonly", null)).getInt("count"));
  }

  /** Patches of two bytes leave the document as it is (and find no missing one). */
  @Test
  void emptyPatchesChangeNothing() throws Exception
  {
    String key = fill("emptypatch", "{\"a\":1}");
    String merge = "application/merge-patch+json";
    assertEquals(200, call("PATCH", "emptypatch/" + key, "{}", "Content-Type", merge).statusCode());
    assertEquals(200, call("PATCH", "emptypatch/" + key, "[]", "Content-Type", "application/json-patch+json").statusCode());
    // A patch that changes nothing still needs its document, so an unknown key gives 404.
    assertEquals(404, call("PATCH", "emptypatch/nokey", "{}", "Content-Type", merge).statusCode());
    assertEquals("{\"a\":1}", call("GET", "emptypatch/" + key, null).body());
  }
}
