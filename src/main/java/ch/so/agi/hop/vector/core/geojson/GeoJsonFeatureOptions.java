/*
 * Holds and checks the column names and properties mappings used when turning GeoJSON Features
 * into Hop rows and back. The compact constructor fills in defaults for absent values, copies the
 * mapping list, and rejects settings whose five fixed output names or mapped field names collide
 * ignoring case, or whose mapping pointers overlap. defaults() and withProfile() build new
 * instances through that same constructor, so every instance has passed these checks.
 */
package ch.so.agi.hop.vector.core.geojson;

import ch.so.agi.hop.vector.core.FormatOptions;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Field names and mapping configuration for GeoJSON Feature rows. */
public record GeoJsonFeatureOptions(
    GeoJsonProfile profile,
    String geometryField,
    String fallbackField,
    String propertiesField,
    String idField,
    String contextField,
    boolean dropZ,
    boolean dropM,
    boolean emptyToNull,
    List<GeoJsonFieldMapping> mappings)
    implements FormatOptions {
  public GeoJsonFeatureOptions {
    profile = profile == null ? GeoJsonProfile.AUTO : profile;
    geometryField = field(geometryField, "geometry");
    // Only a null fallback name gets the default; a blank one is kept as is, which encoding treats
    // as having no fallback column and schema() rejects.
    fallbackField = fallbackField == null ? "geometry_wgs84" : fallbackField;
    propertiesField = field(propertiesField, "properties_json");
    idField = field(idField, "feature_id_json");
    contextField = field(contextField, "geojson_context_json");
    // Copies the list so later changes to the caller's list cannot reach these options, and a null
    // list becomes empty.
    mappings = List.copyOf(mappings == null ? List.of() : mappings);
    // Names are compared in lower case with Locale.ROOT, so "Geometry" and "geometry" count as the
    // same column and leave fewer than five entries in the set.
    Set<String> names = new HashSet<>();
    for (String name :
        List.of(geometryField, fallbackField, propertiesField, idField, contextField))
      names.add(name.toLowerCase(Locale.ROOT));
    if (names.size() != 5)
      throw new IllegalArgumentException("GeoJSON output field names must be distinct");
    // Mapped fields go into the same set, so a mapping can clash neither with another mapping nor
    // with a fixed column; add returns false on the repeat.
    for (GeoJsonFieldMapping m : mappings)
      if (!names.add(m.field().toLowerCase(Locale.ROOT)))
        throw new IllegalArgumentException("Duplicate output field: " + m.field());
    for (int i = 0; i < mappings.size(); i++)
      for (int j = i + 1; j < mappings.size(); j++) {
        String a = mappings.get(i).pointer();
        String b = mappings.get(j).pointer();
        // Pointers overlap when equal or when one is a path prefix of the other: "/a" and "/a/b"
        // are rejected, while "/a" and "/ab" pass because the slash is appended before the prefix
        // test.
        if (a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/"))
          throw new IllegalArgumentException("Overlapping properties mappings: " + a + ", " + b);
      }
  }

  private static String field(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }

  public static GeoJsonFeatureOptions defaults() {
    return new GeoJsonFeatureOptions(
        GeoJsonProfile.AUTO,
        "geometry",
        "geometry_wgs84",
        "properties_json",
        "feature_id_json",
        "geojson_context_json",
        false,
        false,
        false,
        List.of());
  }

  public GeoJsonFeatureOptions withProfile(GeoJsonProfile value) {
    return new GeoJsonFeatureOptions(
        value,
        geometryField,
        fallbackField,
        propertiesField,
        idField,
        contextField,
        dropZ,
        dropM,
        emptyToNull,
        mappings);
  }
}
