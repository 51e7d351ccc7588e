/*
 * Tests how field mappings are parsed and written as JSON, and how GeoJsonFeatureOptions fills in
 * default field names and refuses clashing names or overlapping pointers. It also checks that
 * GeoJsonOptions wraps the feature options.
 */
package ch.so.agi.hop.vector.core.geojson;

import static ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureCodecTest.json;
import static ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureCodecTest.refused;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.so.agi.hop.vector.core.GeoJsonOptions;
import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import java.util.List;
import org.junit.jupiter.api.Test;

class GeoJsonOptionsTest {
  static GeoJsonFieldMapping mapping(String pointer, String field) {
    return new GeoJsonFieldMapping(pointer, field, GeoJsonFieldMapping.Type.STRING, false);
  }

  static GeoJsonFeatureOptions options(String fallback, String id, GeoJsonFieldMapping... mappings) {
    // Here the properties field is blank and the profile and context are null, so these test the
    // defaults; fallback and id come from the caller.
    return new GeoJsonFeatureOptions(
        null, "geometry", fallback, " ", id, null, true, false, true, List.of(mappings));
  }

  @Test
  void readsAndWritesMappingSettings() throws Exception {
    // "~0" escapes "~", so "/a~0b/0" means key "a~b", then index 0; the pointer is kept as
    // written.
    List<GeoJsonFieldMapping> mappings = GeoJsonFieldMapping.parseJson(json(
        "[{'pointer':'/a~0b/0','field':'ab','type':'JSON','writeNull':true},"
            + "{'pointer':'/c','field':'c','type':'BIG_NUMBER'}]"));
    assertEquals(List.of(
        new GeoJsonFieldMapping("/a~0b/0", "ab", GeoJsonFieldMapping.Type.JSON, true),
        new GeoJsonFieldMapping("/c", "c", GeoJsonFieldMapping.Type.BIG_NUMBER, false)), mappings);
    // toJson and parseJson round-trip, and blank text gives an empty list.
    assertEquals(mappings, GeoJsonFieldMapping.parseJson(GeoJsonFieldMapping.toJson(mappings)));
    assertEquals(List.of(), GeoJsonFieldMapping.parseJson("  "));
    refused("JSON array", () -> GeoJsonFieldMapping.parseJson("{}"));
    refused("Unknown mapping setting", () -> GeoJsonFieldMapping.parseJson(
        json("[{'pointer':'/a','field':'a','type':'STRING','path':'x'}]")));
    refused("writeNull must be boolean", () -> GeoJsonFieldMapping.parseJson(
        json("[{'pointer':'/a','field':'a','type':'STRING','writeNull':1}]")));
    // Type names must match the enum constants exactly, so lowercase "string" fails inside
    // Enum.valueOf.
    refused("No enum constant", () -> GeoJsonFieldMapping.parseJson(
        json("[{'pointer':'/a','field':'a','type':'string'}]")));
    refused("begin with /", () -> mapping("a", "a"));
    // Only ~0 and ~1 are valid escapes, so "~2" is refused.
    refused("escape", () -> mapping("/a~2", "a"));
  }

  @Test
  void fillsDefaultsAndChecksNamesAndPointers() {
    GeoJsonFeatureOptions defaults = GeoJsonFeatureOptions.defaults();
    GeoJsonFeatureOptions filled = options(null, null);
    assertEquals(
        List.of(GeoJsonProfile.AUTO, "geometry_wgs84", "properties_json", "feature_id_json",
            "geojson_context_json", List.of()),
        List.of(filled.profile(), filled.fallbackField(), filled.propertiesField(),
            filled.idField(), filled.contextField(), filled.mappings()));
    // A blank fallback name is kept as it is, while a blank properties name falls back to its
    // default.
    assertEquals(" ", options(" ", null).fallbackField());
    GeoJsonFeatureOptions legacy = filled.withProfile(GeoJsonProfile.LEGACY2008);
    assertEquals(GeoJsonProfile.LEGACY2008, legacy.profile());
    // withProfile changes only the profile, so switching back gives an equal record.
    assertEquals(filled, legacy.withProfile(GeoJsonProfile.AUTO));
    assertEquals(new GeoJsonOptions(defaults, false), GeoJsonOptions.defaults());
    // A null features argument is replaced by the defaults.
    assertEquals(defaults, new GeoJsonOptions(null, true).features());
    // Output field names are compared without case, so "Geometry" clashes with "geometry".
    refused("must be distinct", () -> options(null, "Geometry"));
    refused("Duplicate output field", () -> options(null, null, mapping("/a", "PROPERTIES_JSON")));
    refused("Duplicate output field", () -> options(null, null, mapping("/a", "x"), mapping("/b", "X")));
    // "/a" is a prefix of "/a/b", so the two overlap; "/a" and "/ab" are different keys and may
    // both be mapped.
    refused("Overlapping", () -> options(null, null, mapping("/a", "x"), mapping("/a/b", "y")));
    assertEquals(2, options(null, null, mapping("/a", "x"), mapping("/ab", "y")).mappings().size());
  }
}
