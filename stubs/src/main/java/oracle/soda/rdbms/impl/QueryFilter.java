// Part of the stand-in for the document-store library (which can't be had here): the query-by-example
// filter. A filter is a JSON object of conditions on dotted field paths; a condition is a value (equality)
// or an object of operators $eq $ne $gt $gte $lt $lte. "$query" holds further conditions; the other
// members of a query specification ($patch, $merge, $project, $keys) are not conditions and are skipped.
package oracle.soda.rdbms.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import oracle.soda.OracleException;

final class QueryFilter
{
  private static final List<String> SPEC_MEMBERS = Arrays.asList("$patch", "$merge", "$project", "$keys");
  /**
   * Only these six operators are accepted here, while the library's filters also take others such
   * as $in, $exists, $and and $or.
   */
  private static final List<String> OPERATORS = Arrays.asList("$eq", "$ne", "$gt", "$gte", "$lt", "$lte");

  private final JsonObject spec;

  /** Checks the whole filter, so that a bad one fails even when no document is read. */
  QueryFilter(JsonObject spec) throws OracleException
  {
    this.spec = spec;
    check(spec, true);
  }

  private static void check(JsonObject conditions, boolean top) throws OracleException
  {
    for (Map.Entry<String, JsonValue> cond : conditions.entrySet()) {
      String name = cond.getKey();
      JsonValue value = cond.getValue();
      // Only these members and $query pass at the top here. $and, $or and $orderby, which the
      // library accepts, fail below as unknown operators.
      if (top && SPEC_MEMBERS.contains(name))
        continue;
      if (top && name.equals("$query")) {
        if (value.getValueType() != JsonValue.ValueType.OBJECT)
          throw new OracleException("$query must be an object");
        check(value.asJsonObject(), false);
      }
      else if (name.startsWith("$"))
        throw new OracleException("Unknown operator " + name);
      else if (isOperatorObject(value)) {
        for (Map.Entry<String, JsonValue> op : value.asJsonObject().entrySet()) {
          if (!OPERATORS.contains(op.getKey()))
            throw new OracleException("Unknown operator " + op.getKey() + " on " + name);
          JsonValue.ValueType type = op.getValue().getValueType();
          boolean ordering = !op.getKey().equals("$eq") && !op.getKey().equals("$ne");
          if (ordering && type != JsonValue.ValueType.NUMBER &&
              type != JsonValue.ValueType.STRING)
            throw new OracleException(op.getKey() + " on " + name + " needs a number or a string");
        }
      }
    }
  }

  /** An object whose members are all operators; an object of plain members is a value to equal. */
  private static boolean isOperatorObject(JsonValue value) throws OracleException
  {
    if (value.getValueType() != JsonValue.ValueType.OBJECT || value.asJsonObject().isEmpty())
      return false;
    long ops = value.asJsonObject().keySet().stream().filter(k -> k.startsWith("$")).count();
    if (ops > 0 && ops < value.asJsonObject().size())
      throw new OracleException("Operators and fields are mixed in " + value);
    return ops > 0;
  }

  boolean matches(JsonValue doc) throws OracleException
  {
    return matches(spec, doc, true);
  }

  private static boolean matches(JsonObject conditions, JsonValue doc, boolean top)
    throws OracleException
  {
    for (Map.Entry<String, JsonValue> cond : conditions.entrySet()) {
      String name = cond.getKey();
      if (top && SPEC_MEMBERS.contains(name))
        continue;
      if (top && name.equals("$query")) {
        if (!matches(cond.getValue().asJsonObject(), doc, false))
          return false;
        continue;
      }
      List<JsonValue> values = new ArrayList<JsonValue>();
      resolve(doc, name.split("\\."), 0, values);
      JsonObject ops = isOperatorObject(cond.getValue()) ? cond.getValue().asJsonObject() : null;
      if (values.isEmpty()) {
        // a missing field is unequal to anything and neither greater nor less
        if (ops == null || !ops.keySet().stream().allMatch(op -> op.equals("$ne")))
          return false;
      }
      else if (!values.stream().anyMatch(v -> ops == null ? equal(v, cond.getValue()) : all(ops, v)))
        return false;
    }
    return true;
  }

  /** The values at the path; an array on the way, or at the end, gives each of its elements. */
  private static void resolve(JsonValue value, String[] steps, int i, List<JsonValue> out)
  {
    if (value.getValueType() == JsonValue.ValueType.ARRAY) {
      if (i == steps.length)
        out.add(value);
      for (JsonValue elem : value.asJsonArray())
        if (elem.getValueType() != JsonValue.ValueType.ARRAY)
          resolve(elem, steps, i, out);
      return;
    }
    if (i == steps.length) {
      out.add(value);
      return;
    }
    if (value.getValueType() == JsonValue.ValueType.OBJECT) {
      JsonValue next = value.asJsonObject().get(steps[i]);
      if (next != null)
        resolve(next, steps, i + 1, out);
    }
  }

  private static boolean all(JsonObject ops, JsonValue v)
  {
    for (Map.Entry<String, JsonValue> op : ops.entrySet()) {
      JsonValue operand = op.getValue();
      int c = compare(v, operand);
      boolean comparable = (c != Integer.MIN_VALUE);
      boolean ok;
      switch (op.getKey()) {
      case "$eq":  ok = equal(v, operand); break;
      case "$ne":  ok = !equal(v, operand); break;
      case "$gt":  ok = comparable && c > 0; break;
      case "$gte": ok = comparable && c >= 0; break;
      case "$lt":  ok = comparable && c < 0; break;
      default:     ok = comparable && c <= 0; break;
      }
      if (!ok)
        return false;
    }
    return true;
  }

  /** Numbers equal by value (1 equals 1.0); everything else as JSON. */
  private static boolean equal(JsonValue a, JsonValue b)
  {
    if (a instanceof JsonNumber && b instanceof JsonNumber)
      return compare(a, b) == 0;
    return a.equals(b);
  }

  /** Numbers by value, strings in character order; Integer.MIN_VALUE when they can't be compared. */
  private static int compare(JsonValue a, JsonValue b)
  {
    if (a instanceof JsonNumber && b instanceof JsonNumber)
      return Integer.signum(((JsonNumber)a).bigDecimalValue().compareTo(((JsonNumber)b).bigDecimalValue()));
    if (a instanceof JsonString && b instanceof JsonString)
      return Integer.signum(((JsonString)a).getString().compareTo(((JsonString)b).getString()));
    return Integer.MIN_VALUE;
  }
}
