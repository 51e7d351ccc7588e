/*
 * Describes one link between a JSON Pointer into the properties object and a typed Hop field, with
 * writeNull deciding whether a null field is still written on encode. The compact constructor
 * rejects a pointer without a leading slash or with a bad escape, a blank field, or a missing
 * type. parseJson() reads a strict JSON array of such mappings, and toJson() writes the same four
 * keys that parseJson() accepts.
 */
package ch.so.agi.hop.vector.core.geojson;

import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;
import com.atolcd.hop.gis.geometry.codec.JsonSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Explicit JSON Pointer based mapping between properties data and Hop fields. */
public record GeoJsonFieldMapping(
    String pointer, String field, GeoJsonFieldMapping.Type type, boolean writeNull) {
  public enum Type {
    STRING,
    INTEGER,
    NUMBER,
    BIG_NUMBER,
    BOOLEAN,
    JSON
  }

  public GeoJsonFieldMapping {
    if (pointer == null || !pointer.startsWith("/"))
      throw new IllegalArgumentException("Properties pointer must begin with /");
    if (field == null || field.isBlank()) throw new IllegalArgumentException("Mapped field is required");
    if (type == null) throw new IllegalArgumentException("Mapped type is required");
    // Every "~" must be followed by "0" or "1", so "/a~2" and a trailing "/a~" are rejected; the
    // pre-increment skips the checked escape character.
    for (int i = 0; i < pointer.length(); i++) {
      if (pointer.charAt(i) == '~') {
        if (i + 1 >= pointer.length() || "01".indexOf(pointer.charAt(++i)) < 0)
          throw new IllegalArgumentException("Invalid JSON pointer escape");
      }
    }
  }

  public static List<GeoJsonFieldMapping> parseJson(String json) throws GeometryCodecException {
    // A null or blank setting means no mappings, not an error.
    if (json == null || json.isBlank()) return List.of();
    Object parsed = JsonSupport.parse(json);
    if (!(parsed instanceof List<?> values))
      throw new IllegalArgumentException("Mappings must be a JSON array");
    ArrayList<GeoJsonFieldMapping> result = new ArrayList<>();
    for (Object v : values) {
      if (!(v instanceof Map<?, ?>)) throw new IllegalArgumentException("Each mapping must be an object");
      Map<String, Object> m = GeoJsonFeatureCodec.asMap(v);
      if (!(m.get("pointer") instanceof String)
          || !(m.get("field") instanceof String)
          || !(m.get("type") instanceof String))
        throw new IllegalArgumentException("Mapping pointer, field and type must be strings");
      // An absent writeNull is allowed and becomes false below; a present one must be a JSON
      // boolean.
      if (m.containsKey("writeNull") && !(m.get("writeNull") instanceof Boolean))
        throw new IllegalArgumentException("Mapping writeNull must be boolean");
      // Unknown keys are rejected so a misspelt setting cannot be silently dropped.
      for (String key : m.keySet())
        if (!Set.of("pointer", "field", "type", "writeNull").contains(key))
          throw new IllegalArgumentException("Unknown mapping setting: " + key);
      result.add(
          new GeoJsonFieldMapping(
              String.valueOf(m.get("pointer")),
              String.valueOf(m.get("field")),
              Type.valueOf(String.valueOf(m.get("type"))),
              Boolean.TRUE.equals(m.get("writeNull"))));
    }
    return List.copyOf(result);
  }

  public static String toJson(List<GeoJsonFieldMapping> mappings) throws GeometryCodecException {
    ArrayList<Map<String, Object>> values = new ArrayList<>();
    for (GeoJsonFieldMapping m : mappings) {
      // writeNull is always written, even when false, so the output carries all four settings.
      values.add(
          Map.of(
              "pointer", m.pointer(),
              "field", m.field(),
              "type", m.type().name(),
              "writeNull", m.writeNull()));
    }
    return JsonSupport.stringify(values);
  }
}
