/*
 * Tests that GeoJsonFeatureRows turns a decoded Feature into a Hop row and back. The row has five
 * fixed columns (geometry, fallback geometry, properties, id and context), followed by one column
 * for each field mapping in order. Each mapping reads or writes one JSON Pointer inside
 * properties. Rows are checked for the right Java types, and pointers or values that do not fit
 * their mapping must fail with the field named in the message.
 */
package ch.so.agi.hop.vector.core.geojson;

import static ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureCodecTest.json;
import static ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureCodecTest.refused;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atolcd.hop.core.row.value.ValueMetaGeometry;
import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaInteger;
import org.apache.hop.core.row.value.ValueMetaString;
import org.junit.jupiter.api.Test;

class GeoJsonFeatureRowsTest {
  /**
   * "/size/count" goes into a nested object, "/list/1" is array index 1, and "/a~1b" is the
   * escaped key "a/b"; only tags writes an explicit null.
   */
  static final String MAPPINGS =
      "[{'pointer':'/name','field':'name','type':'STRING'},"
          + "{'pointer':'/size/count','field':'count','type':'INTEGER'},"
          + "{'pointer':'/ratio','field':'ratio','type':'NUMBER'},"
          + "{'pointer':'/big','field':'big','type':'BIG_NUMBER'},"
          + "{'pointer':'/list/1','field':'open','type':'BOOLEAN'},"
          + "{'pointer':'/a~1b','field':'tags','type':'JSON','writeNull':true}]";

  final GeoJsonFeatureCodec codec = new GeoJsonFeatureCodec();

  static GeoJsonFeatureOptions options(String mappings) throws Exception {
    // The null field names take the default names shown in GeoJsonOptionsTest.
    return new GeoJsonFeatureOptions(GeoJsonProfile.AUTO, null, null, null, null, null, false,
        false, false, GeoJsonFieldMapping.parseJson(json(mappings)));
  }

  static GeoJsonFeature feature(String properties) {
    return new GeoJsonFeature(null, null, json(properties), null, null);
  }

  @Test
  void buildsRowLayoutWithMappedColumns() throws Exception {
    IRowMeta schema = GeoJsonFeatureRows.schema(options(MAPPINGS));
    assertArrayEquals(
        new String[] {"geometry", "geometry_wgs84", "properties_json", "feature_id_json",
            "geojson_context_json", "name", "count", "ratio", "big", "open", "tags"},
        schema.getFieldNames());
    assertInstanceOf(ValueMetaGeometry.class, schema.getValueMeta(1));
    assertEquals(List.of(IValueMeta.TYPE_STRING, IValueMeta.TYPE_INTEGER, IValueMeta.TYPE_NUMBER,
            IValueMeta.TYPE_BIGNUMBER, IValueMeta.TYPE_BOOLEAN, IValueMeta.TYPE_STRING),
        schema.getValueMetaList().subList(5, 11).stream().map(IValueMeta::getType).toList());
    // A blank fallback field name is accepted by the options and refused only when the schema is
    // built.
    GeoJsonFeatureOptions blank = new GeoJsonFeatureOptions(
        null, null, " ", null, null, null, false, false, false, null);
    refused("Fallback output field", () -> GeoJsonFeatureRows.schema(blank));
  }

  @Test
  void decodesFeatureIntoTypedRow() throws Exception {
    // count 2.0 is whole, so it becomes Long 2; big has more digits than a double holds and must
    // come back as an exact BigDecimal; the JSON mapping returns the value under "a/b" as JSON
    // text.
    GeoJsonFeature feature = codec.decode(json(
        "{'type':'Feature','id':'f1','geometry':{'type':'Point','coordinates':[7,47]},"
            + "'properties':{'name':'x','size':{'count':2.0},'ratio':0.5,"
            + "'big':12345678901234567890.5,'list':[false,true],'a/b':{'k':[1]}}}"),
        options(MAPPINGS), null);
    Object[] row = GeoJsonFeatureRows.decodeRow(feature, options(MAPPINGS));
    assertEquals("POINT (7 47)", ((org.locationtech.jts.geom.Geometry) row[0]).toText());
    // A string id stays JSON text with its quotes.
    assertEquals(json("'f1'"), row[3]);
    assertEquals(feature.contextJson(), row[4]);
    assertArrayEquals(
        new Object[] {"x", 2L, 0.5, new BigDecimal("12345678901234567890.5"), true,
            json("{'k':[1]}")},
        Arrays.copyOfRange(row, 5, 11));
    // With empty properties, every mapped column is null, not an error.
    Object[] empty = GeoJsonFeatureRows.decodeRow(feature("{}"), options(MAPPINGS));
    assertArrayEquals(new Object[6], Arrays.copyOfRange(empty, 5, 11));
  }

  @Test
  void refusesPropertiesThatDoNotFitTheirMapping() throws Exception {
    // Each value fails its type: 1.5 is not whole, '1' is a string, 9007199254740993 is 2^53+1 and
    // has no exact double, 1 is not a string, and 'yes' is not a boolean.
    for (String properties : List.of("{'count':1.5}", "{'count':'1'}",
        "{'ratio':9007199254740993}", "{'name':1}", "{'open':'yes'}")) {
      GeoJsonFieldException exception = assertThrows(
          GeoJsonFieldException.class,
          () -> GeoJsonFeatureRows.decodeRow(feature(properties), options(
              "[{'pointer':'/count','field':'count','type':'INTEGER'},"
                  + "{'pointer':'/ratio','field':'ratio','type':'NUMBER'},"
                  + "{'pointer':'/name','field':'name','type':'STRING'},"
                  + "{'pointer':'/open','field':'open','type':'BOOLEAN'}]")));
      // This takes the key between the first pair of quotes, for example "count" from
      // "{'count':1.5}"; it works because every mapping here uses the key as its field name.
      String field = properties.substring(2, properties.indexOf("'", 2));
      assertTrue(exception.getMessage().contains(field), exception.getMessage());
    }
    // An index with a leading zero is refused as a pointer, but an index past the end of the array
    // just gives null.
    refused("array index", () -> GeoJsonFeatureRows.decodeRow(feature("{'list':[1,2]}"),
        options("[{'pointer':'/list/01','field':'x','type':'INTEGER'}]")));
    assertNull(GeoJsonFeatureRows.decodeRow(feature("{'list':[1]}"),
        options("[{'pointer':'/list/1','field':'x','type':'INTEGER'}]"))[5]);
  }

  @Test
  void encodesRowWithMappedFieldsIntoProperties() throws Exception {
    GeoJsonFeatureOptions options = options(MAPPINGS);
    IRowMeta schema = GeoJsonFeatureRows.schema(options);
    GeoJsonFeatureRows.validateEncodingSchema(schema, options);
    // properties_json is the base object, and each mapped value is written into it: open replaces
    // index 1 of the existing list, count creates the size object, and the JSON text of tags is
    // parsed and stored under the key "a/b".
    Object[] row = {null, null, json("{'keep':1,'list':[0,0]}"), json("'f1'"), null,
        "y", 3L, 1.5, new BigDecimal("2.25"), false, json("[1,{'a':2}]")};
    GeoJsonFeature feature = GeoJsonFeatureRows.encodeRow(schema, row, options);
    assertEquals(
        json("{'keep':1,'list':[0,false],'name':'y','size':{'count':3},'ratio':1.5,'big':2.25,"
            + "'a/b':[1,{'a':2}]}"),
        feature.propertiesJson());
    assertEquals(json("'f1'"), feature.idJson());
    // In an all-null row, only tags (writeNull) adds an explicit null; the other mappings leave
    // properties untouched.
    Object[] nulls = new Object[11];
    nulls[2] = json("{'list':[0,0]}");
    assertEquals(json("{'list':[0,0],'a/b':null}"),
        GeoJsonFeatureRows.encodeRow(schema, nulls, options).propertiesJson());
  }

  @Test
  void refusesInputLayoutsAndPathsThatCannotBeEncoded() throws Exception {
    GeoJsonFeatureOptions options = options("[{'pointer':'/n/x','field':'n','type':'INTEGER'}]");
    RowMeta schema = new RowMeta();
    // A geometry field that is a String, not a native geometry, is refused.
    schema.addValueMeta(new ValueMetaString("geometry"));
    refused("native Geometry field", () -> GeoJsonFeatureRows.validateEncodingSchema(schema, options));
    RowMeta geometry = new RowMeta();
    geometry.addValueMeta(new ValueMetaGeometry("geometry"));
    refused("Mapped field not found", () -> GeoJsonFeatureRows.validateEncodingSchema(geometry, options));
    geometry.addValueMeta(new ValueMetaString("n"));
    refused("does not match INTEGER", () -> GeoJsonFeatureRows.validateEncodingSchema(geometry, options));
    // A layout with no fallback, id or context columns is still accepted.
    RowMeta valid = new RowMeta();
    valid.addValueMeta(new ValueMetaGeometry("geometry"));
    valid.addValueMeta(new ValueMetaString("properties_json"));
    valid.addValueMeta(new ValueMetaInteger("n"));
    GeoJsonFeatureRows.validateEncodingSchema(valid, options);
    // properties already holds n = 5, so "/n/x" would have to step inside a number.
    refused("traverses a scalar", () -> GeoJsonFeatureRows.encodeRow(
        valid, new Object[] {null, json("{'n':5}"), 1L}, options));
    GeoJsonFieldException payload = assertThrows(
        GeoJsonFieldException.class,
        () -> GeoJsonFeatureRows.encodeRow(valid, new Object[] {null, "{", 1L}, options));
    assertTrue(payload.getMessage().contains("properties_json"));
  }
}
