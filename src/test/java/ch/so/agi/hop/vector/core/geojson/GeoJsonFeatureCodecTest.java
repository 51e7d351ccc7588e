/*
 * Tests that GeoJsonFeatureCodec reads Features written as RFC 7946, as 2008 GeoJSON with a crs
 * member, or as JSON-FG 1.0 into GeoJsonFeature records, and writes them back. Each test decodes
 * JSON text, checks the SRID, the geometry and fallback geometry and the stored context, and for
 * JSON-FG compares a re-encode with the input as parsed maps. Refusals are checked through
 * refused, which needs only a piece of the exception message. The helpers json and decode let the
 * tests write JSON with single quotes and decode without a collection root.
 */
package ch.so.agi.hop.vector.core.geojson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.JsonSupport;
import com.atolcd.hop.gis.geometry.curve.CurvePolygon;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class GeoJsonFeatureCodecTest {
  /**
   * CONF opens a quoted conformance URI but never closes it, so CONF + "measures'" gives one whole
   * quoted class; a case that inserts it into an already open string first drops its leading quote
   * with substring(1).
   */
  static final String CONF = "'http://www.opengis.net/spec/json-fg-1/1.0/conf/";
  static final String CORE = CONF + "core'";
  static final String EPSG2056 = "'http://www.opengis.net/def/crs/EPSG/0/2056'";
  /**
   * PLACE puts a 2056 point in place and a WGS84 point in geometry, with empty properties; it
   * closes no brace, so each caller appends "}".
   */
  static final String PLACE =
      "'place':{'type':'Point','coordinates':[2600000,1200000]},"
          + "'geometry':{'type':'Point','coordinates':[7.4,46.9]},'properties':{}";

  final GeoJsonFeatureCodec codec = new GeoJsonFeatureCodec();

  /** JSON text written with single quotes. */
  static String json(String text) {
    // Every apostrophe becomes a double quote, so the test text cannot hold a literal apostrophe
    // inside a JSON value.
    return text.replace('\'', '"');
  }

  static GeoJsonFeatureOptions options(GeoJsonProfile profile) {
    return GeoJsonFeatureOptions.defaults().withProfile(profile);
  }

  GeoJsonFeature decode(String feature, GeoJsonProfile profile) throws Exception {
    // The root is null, so nothing is inherited from a FeatureCollection.
    return codec.decode(json(feature), options(profile), null);
  }

  static void refused(String message, Executable call) {
    // assertThrows also accepts subclasses such as GeoJsonFieldException; the full message is
    // shown if the substring is missing.
    Exception exception = assertThrows(IllegalArgumentException.class, call);
    assertTrue(exception.getMessage().contains(message), exception.getMessage());
  }

  @Test
  void decodesRfc7946Feature() throws Exception {
    GeoJsonFeature feature =
        decode(
            "{'type':'Feature','id':7,'geometry':{'type':'Point','coordinates':[7.5,47.25]},"
                + "'properties':{'name':'a','n':1.0},'foo':'bar'}",
            GeoJsonProfile.AUTO);
    // With no crs or JSON-FG member, AUTO reads the Feature as RFC 7946, so the SRID is 4326; the
    // unknown member "foo" is kept in the context under "feature" and is not dropped.
    assertEquals("POINT (7.5 47.25)", feature.geometry().toText());
    assertEquals(4326, feature.geometry().getSRID());
    assertEquals(json("{'name':'a','n':1.0}"), feature.propertiesJson());
    // The id is kept as JSON text, so the number 7 becomes "7" and a string id keeps its quotes.
    assertEquals("7", feature.idJson());
    Map<String, Object> context = GeoJsonFeatureCodec.context(feature.contextJson());
    assertEquals("RFC7946", context.get("profile"));
    assertEquals(Map.of("foo", "bar"), context.get("feature"));
  }

  @Test
  void decodesLegacyFeatureCrsOverDocumentCrs() throws Exception {
    String crs2056 = "{'type':'name','properties':{'name':'urn:ogc:def:crs:EPSG::2056'}}";
    String feature =
        "{'type':'Feature','crs':" + crs2056
            + ",'geometry':{'type':'Point','coordinates':[2600000,1200000]},'properties':null}";
    String root = "{'type':'FeatureCollection','crs':{'type':'name','properties':{'name':'EPSG:21781'}}}";
    // The Feature's own crs (2056) wins over the collection's crs (21781).
    GeoJsonFeature decoded = codec.decode(json(feature), options(GeoJsonProfile.AUTO), json(root));
    assertEquals(2056, decoded.geometry().getSRID());
    // A properties member of null stays null and is not turned into "{}".
    assertEquals(null, decoded.propertiesJson());
    assertEquals("LEGACY2008", GeoJsonFeatureCodec.context(decoded.contextJson()).get("profile"));
    // With its crs member removed, the Feature inherits 21781 from the root.
    GeoJsonFeature inherited =
        codec.decode(
            json(feature.replace("'crs':" + crs2056 + ",", "")),
            options(GeoJsonProfile.LEGACY2008),
            json(root));
    assertEquals(21781, inherited.geometry().getSRID());
    // A crs member set to null is refused under LEGACY2008, and the message contains "crs:null".
    refused(
        "crs:null",
        () -> decode(feature.replace(crs2056, "null"), GeoJsonProfile.LEGACY2008));
    // An explicit RFC7946 profile refuses the legacy crs member.
    refused("RFC 7946", () -> decode(feature, GeoJsonProfile.RFC7946));
  }

  @Test
  void decodesJsonFgPlaceWithWgs84Fallback() throws Exception {
    // place holds the coordRefSys geometry, so it becomes the primary geometry with SRID 2056; the
    // RFC 7946 geometry member becomes the fallback with SRID 4326.
    GeoJsonFeature feature =
        decode(
            "{'type':'Feature','conformsTo':[" + CORE + "],'coordRefSys':" + EPSG2056 + "," + PLACE
                + "}",
            GeoJsonProfile.AUTO);
    assertEquals(2056, feature.geometry().getSRID());
    assertEquals("POINT (2600000 1200000)", feature.geometry().toText());
    assertEquals("POINT (7.4 46.9)", feature.fallbackGeometry().toText());
    assertEquals(4326, feature.fallbackGeometry().getSRID());
    assertEquals("JSONFG10", GeoJsonFeatureCodec.context(feature.contextJson()).get("profile"));
  }

  @Test
  void decodesAndEncodesJsonFgMeasuresAndArcsUnchanged() throws Exception {
    // The measures conformance class and measures.enabled make the third ordinate an M value, so
    // the second vertex [3,4,20] has M 20.
    String measured =
        "{'type':'Feature','conformsTo':[" + CORE + "," + CONF + "measures'],"
            + "'coordRefSys':" + EPSG2056 + ",'measures':{'enabled':true},"
            + "'properties':{},'place':{'type':'LineString','coordinates':[[1,2,10],[3,4,20]]},"
            + "'geometry':null}";
    GeoJsonFeature line = decode(measured, GeoJsonProfile.JSONFG10);
    assertEquals(20, line.geometry().getCoordinates()[1].getM());
    // Both sides are compared as parsed maps, so member order does not matter, but every value
    // must survive the round trip.
    assertEquals(JsonSupport.parseObject(json(measured)), JsonSupport.parseObject(
        codec.encode(line, options(GeoJsonProfile.JSONFG10))));
    String arcs =
        "{'type':'Feature','coordRefSys':" + EPSG2056 + ",'conformsTo':[" + CORE + ","
            + CONF + "circular-arcs'],'properties':{},'place':{'type':'CurvePolygon','geometries':["
            + "{'type':'CompoundCurve','geometries':["
            + "{'type':'CircularString','coordinates':[[0,0],[1,1],[2,0]]},"
            + "{'type':'LineString','coordinates':[[2,0],[0,0]]}]}]},'geometry':null}";
    // The curve needs the circular-arcs class, and AUTO must reproduce it along with conformsTo
    // and coordRefSys when encoding.
    GeoJsonFeature curve = decode(arcs, GeoJsonProfile.AUTO);
    assertInstanceOf(CurvePolygon.class, curve.geometry());
    assertEquals(
        JsonSupport.parseObject(json(arcs)),
        JsonSupport.parseObject(codec.encode(curve, options(GeoJsonProfile.AUTO))));
  }

  @Test
  void refusesJsonFgFeaturesThatBreakItsRules() {
    // lone is a valid JSON-FG opening up to coordRefSys; each case below appends one broken member
    // and then the geometry members.
    String lone = "{'type':'Feature','conformsTo':[" + CORE + "],'coordRefSys':" + EPSG2056 + ",";
    refused("core conformsTo", () -> decode("{'type':'Feature','conformsTo':[]," + PLACE + "}",
        GeoJsonProfile.JSONFG10));
    refused("Unsupported JSON-FG version", () -> decode(
        "{'type':'Feature','conformsTo':['http://www.opengis.net/spec/json-fg-1/0.2/conf/core'],"
            + PLACE + "}", GeoJsonProfile.AUTO));
    refused("conformance class", () -> decode(
        lone.replace("core'", "core','" + CONF.substring(1) + "other'") + PLACE + "}",
        GeoJsonProfile.JSONFG10));
    // 30 February does not exist, so the date is refused even though it has the right form.
    refused("Invalid JSON-FG temporal value", () -> decode(
        lone + "'time':{'date':'2021-02-30'}," + PLACE + "}", GeoJsonProfile.JSONFG10));
    refused("interval is reversed", () -> decode(
        lone + "'time':{'interval':['2021-02-02','2021-02-01']}," + PLACE + "}",
        GeoJsonProfile.JSONFG10));
    // The interval is open at its start, "..", and ends on 1 February, so a 1 March timestamp lies
    // outside it.
    refused("timestamp lies outside interval", () -> decode(lone
        + "'time':{'timestamp':'2021-03-01T00:00:00Z','interval':['..','2021-02-01T00:00:00.5Z']},"
        + PLACE + "}", GeoJsonProfile.JSONFG10));
    // featureType is refused unless the types-schemas conformance class is declared.
    refused("types-schemas conformance", () -> decode(
        lone + "'featureType':'Road'," + PLACE + "}", GeoJsonProfile.JSONFG10));
    // geometryDimension 2 is refused because the place geometry is a Point.
    refused("geometryDimension disagrees", () -> decode(
        lone + "'geometryDimension':2," + PLACE + "}", GeoJsonProfile.JSONFG10));
    refused("circular-arcs conformance", () -> decode(lone
        + "'place':{'type':'CircularString','coordinates':[[0,0],[1,1],[2,0]]},'geometry':null,"
        + "'properties':{}}", GeoJsonProfile.JSONFG10));
    // With OGC:CRS84 as coordRefSys, a WGS84 geometry must be written in geometry, not in place.
    refused("rather than JSON-FG place", () -> decode(
        "{'type':'Feature','conformsTo':[" + CORE + "],'coordRefSys':'OGC:CRS84',"
            + "'place':{'type':'Point','coordinates':[7,47]},'geometry':null,'properties':{}}",
        GeoJsonProfile.JSONFG10));
    // 2600000.0 and 2600000 count as the same number, so place and geometry are refused as
    // identical.
    refused("identical values", () -> decode(
        lone + PLACE.replace("[7.4,46.9]", "[2600000.0,1200000]") + "}", GeoJsonProfile.JSONFG10));
    // JSON-FG members are refused under RFC7946 instead of being ignored.
    refused("requires the JSONFG10 profile", () -> decode(lone + PLACE + "}",
        GeoJsonProfile.RFC7946));
  }

  @Test
  void validatesCollectionAndDecodesItsFeaturesWithInheritance() throws Exception {
    String rootJson =
        "{'type':'FeatureCollection','conformsTo':[" + CORE + "],'coordRefSys':" + EPSG2056
            + ",'name':'roads','features':[{'type':'Feature','id':'a'," + PLACE + "}]}";
    Map<String, Object> root = JsonSupport.parseObject(json(rootJson));
    // validateCollection checks only the root; each member is then decoded on its own with the
    // root passed in, so it inherits the root's coordRefSys.
    codec.validateCollection(root, options(GeoJsonProfile.AUTO));
    Map<String, Object> member =
        GeoJsonFeatureCodec.asMap(((List<?>) root.get("features")).getFirst());
    GeoJsonFeature feature = codec.decodeObject(member, options(GeoJsonProfile.AUTO), root);
    assertEquals(2056, feature.geometry().getSRID());
    Map<String, Object> stored = GeoJsonFeatureCodec.context(feature.contextJson());
    // Members of the root, such as its name, are stored in the Feature's context under "root".
    assertEquals("roads", GeoJsonFeatureCodec.asMap(stored.get("root")).get("name"));
    // Decoding the member from text with the root as text gives a Feature equal to the one
    // decodeObject gave from maps.
    assertEquals(
        feature,
        codec.decode(JsonSupport.stringify(member), options(GeoJsonProfile.AUTO), json(rootJson)));
    // A member that sets its own coordRefSys inside this collection is refused.
    refused("only on the document root", () -> codec.decodeObject(
        JsonSupport.parseObject(json("{'type':'Feature','coordRefSys':" + EPSG2056 + "," + PLACE
            + "}")), options(GeoJsonProfile.AUTO), root));
    refused("A FeatureCollection is required",
        () -> codec.validateCollection(member, options(GeoJsonProfile.AUTO)));
    // A crs member on the root is refused once RFC7946 is asked for.
    refused("Legacy CRS", () -> codec.validateCollection(
        JsonSupport.parseObject(json("{'type':'FeatureCollection','crs':{}}")),
        options(GeoJsonProfile.RFC7946)));
  }

  @Test
  void encodesInEachProfileAndRefusesWhatItCannotHold() throws Exception {
    String fg = "{'type':'Feature','conformsTo':[" + CORE + "],'coordRefSys':" + EPSG2056 + ","
        + "'id':3," + PLACE + "}";
    GeoJsonFeature feature = decode(fg, GeoJsonProfile.AUTO);
    // AUTO writes the Feature back in the profile stored in its context, so the JSON-FG input
    // comes out unchanged.
    assertEquals(JsonSupport.parseObject(json(fg)),
        JsonSupport.parseObject(codec.encode(feature, options(GeoJsonProfile.AUTO))));
    // With false as the last argument, encodeObject leaves out conformsTo and coordRefSys, which
    // belong on the collection root.
    Map<String, Object> member = codec.encodeObject(feature, options(GeoJsonProfile.JSONFG10), false);
    assertFalse(member.containsKey("conformsTo") || member.containsKey("coordRefSys"));
    // RFC 7946 has no room for the 2056 place next to the WGS84 fallback, and the error names the
    // fallback field geometry_wgs84.
    GeoJsonFieldException fallback = assertThrows(GeoJsonFieldException.class,
        () -> codec.encode(feature, options(GeoJsonProfile.RFC7946)));
    assertTrue(fallback.getMessage().contains("geometry_wgs84"), fallback.getMessage());
    // Without a fallback or context, LEGACY2008 writes the SRID as a crs name, while RFC7946
    // writes the same coordinates with no CRS at all; these are compared as strings, so member
    // order matters too.
    GeoJsonFeature projected = new GeoJsonFeature(feature.geometry(), null, "{}", "3", null);
    assertEquals(
        json("{'type':'Feature','properties':{},'id':3,'crs':{'type':'name','properties':"
            + "{'name':'EPSG:2056'}},'geometry':{'type':'Point','coordinates':[2600000,1200000]}}"),
        codec.encode(projected, options(GeoJsonProfile.LEGACY2008)));
    assertEquals(
        json("{'type':'Feature','properties':{},'id':3,"
            + "'geometry':{'type':'Point','coordinates':[2600000,1200000]}}"),
        codec.encode(projected, options(GeoJsonProfile.RFC7946)));
    // JSON-FG refuses a fallback when the primary geometry is itself WGS84.
    refused("already uses WGS84 geometry", () -> codec.encode(
        new GeoJsonFeature(feature.fallbackGeometry(), feature.fallbackGeometry(), "{}", null, null),
        options(GeoJsonProfile.JSONFG10)));
    // Properties must be a JSON object or null; an array is refused.
    refused("must be an object or null", () -> codec.encode(
        new GeoJsonFeature(null, null, "[1]", null, null), options(GeoJsonProfile.RFC7946)));
  }

  @Test
  void buildsCollectionMetadataForEachProfile() throws Exception {
    GeoJsonFeature measured = decode(
        "{'type':'Feature','conformsTo':[" + CORE + "," + CONF + "measures'],'coordRefSys':"
            + EPSG2056 + ",'measures':{'enabled':true},'properties':{},"
            + "'place':{'type':'Point','coordinates':[1,2,3]},'geometry':null}",
        GeoJsonProfile.AUTO);
    // For JSON-FG, rootMetadata returns coordRefSys and the declared conformance classes as plain
    // strings; the replace calls remove the quotes added by json.
    assertEquals(
        Map.of("coordRefSys", json(EPSG2056).replace("\"", ""),
            "conformsTo", List.of(json(CORE).replace("\"", ""), json(CONF + "measures'")
                .replace("\"", ""))),
        codec.rootMetadata(measured, options(GeoJsonProfile.AUTO)));
    GeoJsonFeature legacy = codec.decode(
        json("{'type':'Feature','geometry':null,'properties':{}}"),
        options(GeoJsonProfile.AUTO),
        json("{'type':'FeatureCollection','crs':{'type':'name','properties':{'name':'EPSG:2056'}},"
            + "'name':'x'}"));
    // In AUTO the legacy crs comes back as a map in the root metadata.
    assertEquals(Map.of("type", "name", "properties", Map.of("name", "EPSG:2056")),
        codec.rootMetadata(legacy, options(GeoJsonProfile.AUTO)).get("crs"));
    // RFC7946 drops the crs but keeps the root's other members, such as name.
    assertEquals(Map.of("name", "x"), codec.rootMetadata(legacy, options(GeoJsonProfile.RFC7946)));
  }

  @Test
  void readsStoredContextsDetectsAndPicksProfiles() throws Exception {
    // Blank context text gives an empty map, not an error.
    assertEquals(Map.of(), GeoJsonFeatureCodec.context(" "));
    // Each bad context breaks one rule: a version written as 1.0, a feature member holding id, an
    // unknown profile name, and geometry measures that are not an object.
    for (String bad : List.of("{'version':1.0}", "{'version':1,'feature':{'id':1}}",
        "{'version':1,'profile':'GML'}", "{'version':1,'geometry':{'measures':1}}"))
      assertThrows(Exception.class, () -> GeoJsonFeatureCodec.context(json(bad)));
    Map<String, Object> none = Map.of();
    // In AUTO, coordRefSys in the second argument picks JSONFG10, while the same member in the
    // third picks RFC7946 and a crs member there picks LEGACY2008; an explicit profile always
    // wins, even if place is present.
    assertEquals(GeoJsonProfile.JSONFG10,
        GeoJsonFeatureCodec.profile(GeoJsonProfile.AUTO, Map.of("coordRefSys", "x"), none));
    assertEquals(GeoJsonProfile.RFC7946,
        GeoJsonFeatureCodec.profile(GeoJsonProfile.AUTO, none, Map.of("coordRefSys", "x")));
    assertEquals(GeoJsonProfile.LEGACY2008,
        GeoJsonFeatureCodec.profile(GeoJsonProfile.AUTO, none, Map.of("crs", Map.of())));
    assertEquals(GeoJsonProfile.RFC7946,
        GeoJsonFeatureCodec.profile(GeoJsonProfile.RFC7946, none, Map.of("place", Map.of())));
    Map<String, Object> state = Map.of("version", 1, "profile", "LEGACY2008");
    // AUTO follows the profile stored in the context, and an empty context falls back to RFC7946;
    // an explicit profile overrides the stored one.
    assertEquals(GeoJsonProfile.LEGACY2008, GeoJsonFeatureCodec.outputProfile(GeoJsonProfile.AUTO, state));
    assertEquals(GeoJsonProfile.RFC7946, GeoJsonFeatureCodec.outputProfile(GeoJsonProfile.AUTO, none));
    assertEquals(GeoJsonProfile.JSONFG10,
        GeoJsonFeatureCodec.outputProfile(GeoJsonProfile.JSONFG10, state));
  }
}
