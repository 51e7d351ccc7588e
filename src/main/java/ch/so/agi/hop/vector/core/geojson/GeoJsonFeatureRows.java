/*
 * Converts between the GeoJsonFeature record and Hop rows for a given GeoJsonFeatureOptions.
 * schema() fixes the column layout, five fixed columns followed by one per mapping, and
 * decodeRow() fills an array in exactly that order, copying each mapped value out of the parsed
 * properties by JSON Pointer. encodeRow() goes the other way: it looks columns up by name,
 * deep-copies the properties object into mutable maps and lists, and writes each mapped column
 * back at its pointer before serialising. validateEncodingSchema() checks an input schema ahead of
 * encoding with the same type rules encodeRow() relies on.
 */
package ch.so.agi.hop.vector.core.geojson;

import com.atolcd.hop.core.row.value.ValueMetaGeometry;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;
import com.atolcd.hop.gis.geometry.codec.JsonSupport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hop.core.exception.HopValueException;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaBigNumber;
import org.apache.hop.core.row.value.ValueMetaBoolean;
import org.apache.hop.core.row.value.ValueMetaInteger;
import org.apache.hop.core.row.value.ValueMetaNumber;
import org.apache.hop.core.row.value.ValueMetaString;
import org.locationtech.jts.geom.Geometry;

/** Builds Hop schemas and converts native Feature rows to and from the GeoJSON codec model. */
public final class GeoJsonFeatureRows {
  private GeoJsonFeatureRows() {}

  public static IRowMeta schema(GeoJsonFeatureOptions options) {
    // A decoded row always carries a fallback geometry slot, so a blank fallback name, which the
    // options allow, is refused here.
    if (options.fallbackField().isBlank())
      throw new IllegalArgumentException(
          "Fallback output field is required for a Feature decoder or reader");
    RowMeta row = new RowMeta();
    row.addValueMeta(new ValueMetaGeometry(options.geometryField()));
    row.addValueMeta(new ValueMetaGeometry(options.fallbackField()));
    row.addValueMeta(new ValueMetaString(options.propertiesField()));
    row.addValueMeta(new ValueMetaString(options.idField()));
    row.addValueMeta(new ValueMetaString(options.contextField()));
    // Mapped columns follow the five fixed ones in list order; decodeRow() writes mapping i into
    // slot 5 + i, so both loops must walk the same list.
    for (GeoJsonFieldMapping m : options.mappings()) {
      IValueMeta value =
          switch (m.type()) {
            // JSON mappings are carried as text in a String column; convert() stringifies the
            // extracted value on decode.
            case STRING, JSON -> new ValueMetaString(m.field());
            case INTEGER -> new ValueMetaInteger(m.field());
            case NUMBER -> new ValueMetaNumber(m.field());
            case BIG_NUMBER -> new ValueMetaBigNumber(m.field());
            case BOOLEAN -> new ValueMetaBoolean(m.field());
          };
      row.addValueMeta(value);
    }
    return row;
  }

  public static Object[] decodeRow(GeoJsonFeature feature, GeoJsonFeatureOptions options)
      throws GeometryCodecException {
    // Positions 0 to 4 match the fixed columns added in schema(), so reordering either place
    // shifts every value.
    Object[] row = new Object[5 + options.mappings().size()];
    row[0] = feature.geometry();
    row[1] = feature.fallbackGeometry();
    row[2] = feature.propertiesJson();
    row[3] = feature.idJson();
    row[4] = feature.contextJson();
    // The properties text is parsed once per row; when it is null every mapped slot ends up null,
    // because at() returns null on the first step into a non-container.
    Object properties =
        feature.propertiesJson() == null ? null : JsonSupport.parse(feature.propertiesJson());
    for (int i = 0; i < options.mappings().size(); i++) {
      GeoJsonFieldMapping m = options.mappings().get(i);
      row[5 + i] = convert(at(properties, m.pointer()), m);
    }
    return row;
  }

  public static GeoJsonFeature encodeRow(IRowMeta schema, Object[] row, GeoJsonFeatureOptions options)
      throws GeometryCodecException {
    // The main geometry column must exist, while a missing or blank fallback column just yields
    // null.
    Geometry geometry = geometry(schema, row, options.geometryField(), true);
    Geometry fallback = geometry(schema, row, options.fallbackField(), false);
    String properties = text(schema, row, options.propertiesField());
    String id = text(schema, row, options.idField());
    String context = text(schema, row, options.contextField());
    Object parsed =
        properties == null
            ? null
            : GeoJsonFeatureCodec.payload(properties, options.propertiesField());
    // Only a JSON object is accepted as properties; arrays and scalars stop encoding here.
    if (parsed != null && !(parsed instanceof Map<?, ?>))
      throw new IllegalArgumentException("Properties JSON must be an object or null");
    // The deep copy lets put() create and replace nested entries without touching the parsed
    // value.
    Map<String, Object> values =
        parsed == null ? null : mutableMap(GeoJsonFeatureCodec.asMap(parsed));
    for (GeoJsonFieldMapping m : options.mappings()) {
      int index = schema.indexOfValue(m.field());
      if (index < 0)
        throw new IllegalArgumentException("Mapped field not found: " + m.field());
      Object value = mappedValue(schema.getValueMeta(index), row[index], m);
      // A null column with writeNull off leaves whatever the properties text already holds at that
      // pointer.
      if (value == null && !m.writeNull()) continue;
      // With no incoming properties, the first value to write starts a fresh object.
      if (values == null) values = new LinkedHashMap<>();
      // JSON columns are parsed so a structured value is stored rather than a quoted string; other
      // types pass through convert() as a final type check.
      value =
          m.type() == GeoJsonFieldMapping.Type.JSON && value != null
              ? GeoJsonFeatureCodec.payload(String.valueOf(value), m.field())
              : convert(value, m);
      put(values, m.pointer(), value);
    }
    return new GeoJsonFeature(
        geometry, fallback, JsonSupport.stringify(values), id, context);
  }

  /** Verifies that the input schema holds the fields and types needed for encoding. */
  public static void validateEncodingSchema(IRowMeta schema, GeoJsonFeatureOptions options) {
    // Requires a column of the Geometry value type, not merely a column with that name.
    int geometry = schema.indexOfValue(options.geometryField());
    if (geometry < 0
        || !(schema.getValueMeta(geometry) instanceof ValueMetaGeometry))
      throw new IllegalArgumentException(
          "An existing native Geometry field is required: " + options.geometryField());
    // A blank fallback name skips the check, and a missing fallback column is allowed.
    int fallback = options.fallbackField().isBlank() ? -1 : schema.indexOfValue(options.fallbackField());
    if (fallback >= 0
        && !(schema.getValueMeta(fallback) instanceof ValueMetaGeometry))
      throw new IllegalArgumentException("Fallback field must be native Geometry");
    // The three payload columns are optional, but when present must be String, which text() also
    // enforces per row.
    for (String field :
        List.of(options.propertiesField(), options.idField(), options.contextField())) {
      int index = schema.indexOfValue(field);
      if (index >= 0 && schema.getValueMeta(index).getType() != IValueMeta.TYPE_STRING)
        throw new IllegalArgumentException("JSON payload field must be String: " + field);
    }
    for (GeoJsonFieldMapping mapping : options.mappings()) {
      int index = schema.indexOfValue(mapping.field());
      if (index < 0)
        throw new IllegalArgumentException("Mapped field not found: " + mapping.field());
      int type =
          switch (mapping.type()) {
            case STRING, JSON -> IValueMeta.TYPE_STRING;
            case INTEGER -> IValueMeta.TYPE_INTEGER;
            case NUMBER -> IValueMeta.TYPE_NUMBER;
            case BIG_NUMBER -> IValueMeta.TYPE_BIGNUMBER;
            case BOOLEAN -> IValueMeta.TYPE_BOOLEAN;
          };
      // Types must match exactly; an Integer column mapped as NUMBER is rejected, not converted.
      if (schema.getValueMeta(index).getType() != type)
        throw new IllegalArgumentException(
            "Mapped field type does not match " + mapping.type() + ": " + mapping.field());
    }
  }

  /**
   * Reads the cell through the column's value meta, so the result comes back in the Java type of
   * the mapping whatever storage the row uses; a read failure becomes an unchecked exception
   * naming the field.
   */
  private static Object mappedValue(
      IValueMeta metadata, Object value, GeoJsonFieldMapping mapping) {
    if (value == null) return null;
    try {
      return switch (mapping.type()) {
        case STRING, JSON -> metadata.getString(value);
        case INTEGER -> metadata.getInteger(value);
        case NUMBER -> metadata.getNumber(value);
        case BIG_NUMBER -> metadata.getBigNumber(value);
        case BOOLEAN -> metadata.getBoolean(value);
      };
    } catch (HopValueException e) {
      throw new IllegalStateException(
          "Cannot read typed Hop storage for mapped field " + mapping.field(), e);
    }
  }

  /**
   * A blank name is treated as absent; only a required column raises an error when absent.
   */
  private static Geometry geometry(
      IRowMeta meta, Object[] row, String field, boolean required) {
    int i = field.isBlank() ? -1 : meta.indexOfValue(field);
    if (i < 0) {
      if (required)
        throw new IllegalArgumentException("Geometry field not found: " + field);
      return null;
    }
    if (!(meta.getValueMeta(i) instanceof ValueMetaGeometry))
      throw new IllegalArgumentException("Native Geometry required: " + field);
    // A non-null value that is not a JTS Geometry in this class space is reported rather than
    // failing with a ClassCastException on the cast below.
    if (row[i] != null && !(row[i] instanceof Geometry))
      throw new IllegalStateException(
          "Native Geometry value is incompatible with the shared Geometry classloader: "
              + field);
    return (Geometry) row[i];
  }

  /**
   * A missing column or a null cell both give null, so the payload columns are optional per row.
   */
  private static String text(IRowMeta meta, Object[] row, String field) {
    int i = meta.indexOfValue(field);
    if (i < 0 || row[i] == null) return null;
    if (meta.getValueMeta(i).getType() != IValueMeta.TYPE_STRING)
      throw new IllegalArgumentException("JSON text field must be String: " + field);
    try {
      return meta.getValueMeta(i).getString(row[i]);
    } catch (HopValueException e) {
      throw new IllegalStateException("Cannot read Hop String storage: " + field, e);
    }
  }

  /**
   * Used in both directions: on decode the value comes from parsed JSON, on encode from
   * mappedValue(). Each type check throws, and ArithmeticException or IllegalArgumentException,
   * including NumberFormatException, is wrapped with the field and pointer.
   */
  private static Object convert(Object value, GeoJsonFieldMapping m)
      throws GeometryCodecException {
    if (value == null) return null;
    try {
      return switch (m.type()) {
        case STRING -> {
          if (!(value instanceof String)) throw new IllegalArgumentException();
          yield value;
        }
        case JSON -> JsonSupport.stringify(value);
        case INTEGER -> {
          if (!(value instanceof Number)) throw new IllegalArgumentException();
          // longValueExact accepts 3.0 as 3 but throws for 2.5 or for values beyond the long
          // range.
          yield new BigDecimal(value.toString()).longValueExact();
        }
        case NUMBER -> {
          if (!(value instanceof Number)) throw new IllegalArgumentException();
          double result = ((Number) value).doubleValue();
          // Rejects numbers a double cannot hold exactly: a long 9007199254740993 turns into
          // 9007199254740992.0, the two decimals differ, and the mapping fails instead of silently
          // rounding.
          if (!Double.isFinite(result)
              || BigDecimal.valueOf(result).compareTo(new BigDecimal(value.toString())) != 0)
            throw new IllegalArgumentException();
          yield result;
        }
        case BIG_NUMBER -> {
          if (!(value instanceof Number)) throw new IllegalArgumentException();
          yield new BigDecimal(value.toString());
        }
        case BOOLEAN -> {
          if (!(value instanceof Boolean)) throw new IllegalArgumentException();
          yield value;
        }
      };
    } catch (ArithmeticException | IllegalArgumentException e) {
      throw new GeoJsonFieldException(
          m.field(),
          "Property "
              + m.pointer()
              + " is incompatible with "
              + m.type()
              + " field "
              + m.field(),
          e);
    }
  }

  /**
   * Drops the leading slash and splits with limit -1 so empty segments survive: "/" gives one
   * empty key and "/a/" gives "a" and "". "~1" is unescaped before "~0", so "~01" becomes "~1" and
   * not "/".
   */
  private static String[] parts(String pointer) {
    return Arrays.stream(pointer.substring(1).split("/", -1))
        .map(s -> s.replace("~1", "/").replace("~0", "~"))
        .toArray(String[]::new);
  }

  /**
   * Walks the pointer through maps and lists; a missing key, an index past the end, or a scalar on
   * the way gives null rather than an error.
   */
  private static Object at(Object value, String pointer) {
    for (String key : parts(pointer)) {
      if (value instanceof Map<?, ?> map) value = map.get(key);
      else if (value instanceof List<?> list) {
        try {
          // Only canonical indexes pass, so "01" or "-" throws; that exception is not a
          // NumberFormatException and leaves the method.
          if (!key.matches("0|[1-9][0-9]*"))
            throw new IllegalArgumentException("Invalid properties array index: " + pointer);
          int i = Integer.parseInt(key);
          value = i < list.size() ? list.get(i) : null;
        } catch (NumberFormatException e) {
          return null;
        }
      } else return null;
    }
    return value;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void put(Map<String, Object> root, String pointer, Object value) {
    Object current = root;
    String[] parts = parts(pointer);
    for (int i = 0; i < parts.length - 1; i++) {
      String key = parts[i];
      if (current instanceof Map) {
        Map map = (Map) current;
        Object child = map.get(key);
        if (child == null) {
          child = new LinkedHashMap<String, Object>();
          map.put(key, child);
        }
        // A scalar at an intermediate step cannot hold a child; a scalar or null reached through a
        // list fails on the next step instead.
        if (!(child instanceof Map) && !(child instanceof List))
          throw new IllegalArgumentException("Properties path traverses a scalar: " + pointer);
        current = child;
      } else if (current instanceof List) {
        List list = (List) current;
        int index = arrayIndex(key, list.size(), pointer);
        current = list.get(index);
      } else throw new IllegalArgumentException("Invalid properties path: " + pointer);
    }
    String last = parts[parts.length - 1];
    // The final step adds or replaces a map key, or overwrites an existing list element.
    if (current instanceof Map) ((Map) current).put(last, value);
    else if (current instanceof List) {
      List list = (List) current;
      list.set(arrayIndex(last, list.size(), pointer), value);
    } else throw new IllegalArgumentException("Invalid properties path: " + pointer);
  }

  /**
   * Returns a canonical decimal index below size; both the pattern check and Integer overflow
   * raise IllegalArgumentException, which is rewrapped with the whole pointer.
   */
  private static int arrayIndex(String value, int size, String pointer) {
    try {
      if (!value.matches("0|[1-9][0-9]*")) throw new IllegalArgumentException();
      int index = Integer.parseInt(value);
      if (index >= size) throw new IllegalArgumentException();
      return index;
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Invalid properties array index: " + pointer, e);
    }
  }

  /**
   * Copies into LinkedHashMap so key order from the parsed object is kept in the output.
   */
  private static Map<String, Object> mutableMap(Map<String, Object> input) {
    LinkedHashMap<String, Object> out = new LinkedHashMap<>();
    input.forEach((k, v) -> out.put(k, mutable(v)));
    return out;
  }

  /**
   * Recurses through maps and lists, giving put() containers it can modify; other values are
   * shared, not copied.
   */
  private static Object mutable(Object value) {
    if (value instanceof Map) return mutableMap(GeoJsonFeatureCodec.asMap(value));
    if (value instanceof List<?> list) {
      ArrayList<Object> out = new ArrayList<>();
      for (Object v : list) out.add(mutable(v));
      return out;
    }
    return value;
  }
}
