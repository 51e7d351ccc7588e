/*
 * Command-line round trip. It reads a file, decodes it with the input profile (member by member
 * for a FeatureCollection), prints each Hop row, rebuilds every Feature from its row, and prints
 * the result encoded in the output profile. The input and output options differ only in profile,
 * so the row layout built from the input is also valid for encoding.
 */
package ch.so.agi.hop.vector.example;

import ch.so.agi.hop.vector.core.geojson.GeoJsonFeature;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureCodec;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureOptions;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureRows;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFieldMapping;
import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.JsonSupport;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.hop.core.row.IRowMeta;
import org.locationtech.jts.geom.Geometry;

/**
 * Decodes a GeoJSON Feature or FeatureCollection into Hop rows, prints them, builds the Features
 * back from the rows and prints them encoded in the output profile.
 *
 * <p>Arguments: FILE INPUT_PROFILE OUTPUT_PROFILE [MAPPINGS_JSON]
 */
public final class GeoJsonExample {
  private GeoJsonExample() {}

  /**
   * Any failure prints only the exception's simple class name and message, then exits with status
   * 1.
   */
  public static void main(String[] args) {
    try {
      run(args);
    } catch (Exception exception) {
      System.err.println(exception.getClass().getSimpleName() + ": " + exception.getMessage());
      System.exit(1);
    }
  }

  private static void run(String[] args) throws Exception {
    if (args.length < 3 || args.length > 4)
      throw new IllegalArgumentException(
          "Usage: FILE INPUT_PROFILE OUTPUT_PROFILE [MAPPINGS_JSON]");
    String text = Files.readString(Path.of(args[0]));
    GeoJsonFeatureOptions input =
        new GeoJsonFeatureOptions(
            profile(args[1]), null, null, null, null, null, false, false, false,
            GeoJsonFieldMapping.parseJson(args.length > 3 ? args[3] : null));
    GeoJsonFeatureOptions output = input.withProfile(profile(args[2]));
    GeoJsonFeatureCodec codec = new GeoJsonFeatureCodec();

    Map<String, Object> document = JsonSupport.parseObject(text);
    // Only the root type decides; any other type, or none, is decoded as a single Feature.
    boolean collection = "FeatureCollection".equals(document.get("type"));
    List<GeoJsonFeature> features = new ArrayList<>();
    if (collection) {
      // The root is validated before its members, and it is passed to each member so they inherit
      // its CRS members.
      codec.validateCollection(document, input);
      if (!(document.get("features") instanceof List<?> members))
        throw new IllegalArgumentException("FeatureCollection features must be an array");
      for (Object member : members)
        features.add(codec.decodeObject(GeoJsonFeatureCodec.asMap(member), input, document));
    } else features.add(codec.decode(text, input, null));

    IRowMeta schema = GeoJsonFeatureRows.schema(input);
    // This checks the layout against the output options before any row is encoded, so a bad layout
    // fails before anything is printed.
    GeoJsonFeatureRows.validateEncodingSchema(schema, output);
    List<GeoJsonFeature> rebuilt = new ArrayList<>();
    for (int i = 0; i < features.size(); i++) {
      Object[] row = GeoJsonFeatureRows.decodeRow(features.get(i), input);
      System.out.println("Row " + (i + 1) + ":");
      for (int field = 0; field < schema.size(); field++)
        System.out.println("  " + schema.getValueMeta(field).getName() + " = " + show(row[field]));
      rebuilt.add(GeoJsonFeatureRows.encodeRow(schema, row, output));
    }

    System.out.println("Encoded as " + output.profile() + ":");
    if (!collection) {
      // encode writes a lone Feature with its own root-level members, such as conformsTo and
      // coordRefSys.
      System.out.println(codec.encode(rebuilt.getFirst(), output));
      return;
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("type", "FeatureCollection");
    // Collection-level metadata is taken from the first rebuilt Feature only; an empty collection
    // gets just a type and an empty feature list.
    if (!rebuilt.isEmpty()) result.putAll(codec.rootMetadata(rebuilt.getFirst(), output));
    List<Object> members = new ArrayList<>();
    // false keeps root-level members out of each member, because rootMetadata already put them on
    // the collection.
    for (GeoJsonFeature feature : rebuilt) members.add(codec.encodeObject(feature, output, false));
    result.put("features", members);
    System.out.println(JsonSupport.stringify(result));
  }

  private static GeoJsonProfile profile(String name) {
    try {
      // valueOf is case-sensitive, so "auto" gives the usage message, not AUTO.
      return GeoJsonProfile.valueOf(name);
    } catch (IllegalArgumentException exception) {
      throw new IllegalArgumentException(
          "Unknown profile " + name + "; use AUTO, RFC7946, LEGACY2008 or JSONFG10");
    }
  }

  private static String show(Object value) {
    // Geometries print as their SRID followed by WKT, so a lost SRID shows up in the output.
    return value instanceof Geometry geometry
        ? "SRID=" + geometry.getSRID() + ";" + geometry.toText()
        : String.valueOf(value);
  }
}
