/*
 * Exercises collection-wide requests through the shared service, using the helpers of
 * SodaDocumentTest. It covers paged listing with its hasMore flag and links, query by example with
 * a projection, array-only bulk insert, update and delete selected by a filter with their counts,
 * and index create and drop. Each test fills its own collection, mostly from the three PEOPLE
 * documents.
 */
package oracle.json.rest;

import static oracle.json.rest.SodaDocumentTest.JSON;
import static oracle.json.rest.SodaDocumentTest.call;
import static oracle.json.rest.SodaDocumentTest.fill;
import static oracle.json.rest.SodaDocumentTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import org.junit.jupiter.api.Test;

/**
 * Collection-wide jobs through the servlet: paging, query by example, bulk insert, filtered
 * delete and update, indexes.
 */
class SodaQueryTest
{
  /**
   * Ages 30, 40 and 25.0 decide the range filters below; only ann and bob have address.city, and
   * only cy has tags.
   */
  private static final String PEOPLE[] = {
    "{\"name\":\"ann\",\"age\":30,\"address\":{\"city\":\"Paris\"}}",
    "{\"name\":\"bob\",\"age\":40,\"address\":{\"city\":\"Rome\"}}",
    "{\"name\":\"cy\",\"age\":25.0,\"tags\":[\"x\",\"y\"]}"
  };

  private static HttpResponse<String> post(String path, String body) throws Exception
  {
    return call("POST", path, body, "Content-Type", JSON);
  }

  /** The names in the items of a list response. */
  private static List<String> names(HttpResponse<String> r)
  {
    assertEquals(200, r.statusCode(), r.body());
    List<String> names = new ArrayList<String>();
    for (JsonValue item : json(r).getJsonArray("items"))
      names.add(item.asJsonObject().getJsonObject("value").getString("name"));
    // Sorted so the assertions do not depend on the order in which the service returns items.
    names.sort(null);
    return names;
  }

  @Test
  void getPagesWithOffsetAndLimit() throws Exception
  {
    fill("paged", PEOPLE);
    // Skipping 1 of 3 documents leaves 2, which fit the limit, so hasMore is false.
    JsonObject page = json(call("GET", "paged?limit=2&offset=1", null));
    assertEquals(2, page.getInt("count"));
    assertFalse(page.getBoolean("hasMore"));
    assertTrue(page.getJsonArray("links").toString().contains("\"rel\":\"first\""), page.toString());
    // Skipping 1 and taking 1 leaves a third document, so hasMore is true and a link with
    // offset=2&limit=1 leads on.
    page = json(call("GET", "paged?limit=1&offset=1", null));
    assertEquals(1, page.getInt("count"));
    assertTrue(page.getBoolean("hasMore"));
    assertTrue(page.getJsonArray("links").toString().contains("offset=2&limit=1"), page.toString());
  }

  @Test
  void queryReturnsMatchesAndProjection() throws Exception
  {
    fill("queried", PEOPLE);
    // $gt 28 matches ages 30 and 40 but not 25.0.
    assertEquals(List.of("ann", "bob"), names(post("queried?action=query", "{\"age\":{\"$gt\":28}}")));
    HttpResponse<String> r = post("queried?action=query",
                                  "{\"address.city\":\"Rome\",\"$project\":{\"name\":true}}");
    // The projection keeps only name in bob's value.
    assertEquals("{\"name\":\"bob\"}", json(r).getJsonArray("items").getJsonObject(0).get("value").toString());
  }

  @Test
  void bulkInsertTakesAnArrayOnly() throws Exception
  {
    fill("bulk");
    HttpResponse<String> r = post("bulk?action=insert", "[{\"name\":\"a\"},{\"name\":\"b\"}]");
    assertEquals(200, r.statusCode(), r.body());
    assertEquals(2, json(r).getInt("itemsInserted"));
    assertEquals(400, post("bulk?action=insert", "{\"name\":\"c\"}").statusCode());
    // An object body and an array with a non-object element are both refused; the listing below
    // shows neither stored a document, not even the valid d.
    assertEquals(400, post("bulk?action=insert", "[{\"name\":\"d\"},7]").statusCode());
    assertEquals(List.of("a", "b"), names(call("GET", "bulk", null)));
  }

  @Test
  void filteredDeleteAndUpdateReportCounts() throws Exception
  {
    fill("filtered", PEOPLE);
    JsonObject r = json(post("filtered?action=update",
                             "{\"age\":{\"$lt\":35},\"$patch\":[{\"op\":\"add\",\"path\":\"/young\",\"value\":true}]}"));
    // $lt 35 matches ann (30) and cy (25.0), so both count and itemsUpdated are 2.
    assertEquals(2, r.getInt("count"));
    assertEquals(2, r.getInt("itemsUpdated"));
    r = json(post("filtered?action=update", "{\"name\":\"bob\",\"$merge\":{\"age\":41}}"));
    assertEquals(1, r.getInt("itemsUpdated"));
    assertEquals(List.of("bob"), names(post("filtered?action=query", "{\"age\":41}")));
    r = json(post("filtered?action=delete", "{\"young\":true}"));
    // The two documents patched with young are deleted, which leaves only bob.
    assertEquals(2, r.getInt("itemsDeleted"));
    assertEquals(List.of("bob"), names(call("GET", "filtered", null)));
  }

  @Test
  void indexThenUnindex() throws Exception
  {
    fill("indexed");
    String spec = "{\"name\":\"byAge\",\"fields\":[{\"path\":\"age\"}]}";
    assertEquals(200, post("indexed?action=index", spec).statusCode());
    // Creating the same index name twice gives 400; after unindex, the name can be created again.
    assertEquals(400, post("indexed?action=index", spec).statusCode());
    assertEquals(200, post("indexed?action=unindex", "{\"name\":\"byAge\"}").statusCode());
    assertEquals(200, post("indexed?action=index", spec).statusCode());
  }
}
