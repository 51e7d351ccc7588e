/*
 * Converts GeoJSON Features between parsed JSON maps and GeoJsonFeature values under three
 * profiles: RFC 7946, legacy 2008 with crs, and JSON-FG 1.0. The profile comes from the options
 * or, under AUTO, from document members. Decoding validates the Feature against its collection
 * root and reads the primary geometry (place or geometry) plus an optional WGS84 fallback through
 * one shared GeometryCodec. It then stores the leftover Feature and root members and the geometry
 * context as versioned context JSON. Encoding parses that context, rebuilds the members, writes
 * geometry for the output profile and re-runs the decoder's JSON-FG checks on the result.
 */
package ch.so.agi.hop.vector.core.geojson;

import com.atolcd.hop.gis.geometry.codec.GeoJsonContext;
import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.GeoJsonReadOptions;
import com.atolcd.hop.gis.geometry.codec.GeoJsonReadResult;
import com.atolcd.hop.gis.geometry.codec.GeoJsonWriteOptions;
import com.atolcd.hop.gis.geometry.codec.GeometryCodec;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;
import com.atolcd.hop.gis.geometry.codec.GeometryReadLimits;
import com.atolcd.hop.gis.geometry.codec.GeometrySridSupport;
import com.atolcd.hop.gis.geometry.codec.JsonSupport;
import com.atolcd.hop.gis.geometry.curve.CompoundCurve;
import com.atolcd.hop.gis.geometry.curve.CurvePolygon;

import java.math.BigDecimal;
import java.net.URI;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.valid.IsValidOp;
import org.locationtech.jts.operation.valid.TopologyValidationError;

public final class GeoJsonFeatureCodec {
  /**
   * Prefix of every accepted JSON-FG 1.0 conformance class; profile and validateFg reject any
   * other JSON-FG spec URI.
   */
  private static final String CONF = "http://www.opengis.net/spec/json-fg-1/1.0/conf/";
  /**
   * One codec with default read limits serves every read and write; writeContext also borrows its
   * limits to bound geometry traversal.
   */
  private final GeometryCodec geometries = new GeometryCodec(GeometryReadLimits.defaults());

  public GeoJsonFeature decode(
      String documentJson, GeoJsonFeatureOptions options, String contextJson)
      throws GeometryCodecException {
    // A null or blank context means the Feature has no enclosing collection, so inheritance sees
    // an empty root map.
    return decodeObject(
        JsonSupport.parseObject(documentJson),
        options,
        contextJson == null || contextJson.isBlank() ? Map.of() : JsonSupport.parseObject(contextJson));
  }

  /** Decodes one Feature using collection-level JSON-FG/GeoJSON metadata for inheritance. */
  public GeoJsonFeature decodeObject(
      Map<String, Object> feature, GeoJsonFeatureOptions options, Map<String, Object> root)
      throws GeometryCodecException {
    if (!"Feature".equals(feature.get("type")))
      throw new IllegalArgumentException("A GeoJSON Feature is required");
    // The properties member must be present; an explicit null passes, an array or scalar fails.
    if (!feature.containsKey("properties")
        || feature.get("properties") != null && !(feature.get("properties") instanceof Map))
      throw new IllegalArgumentException("Feature properties must be an object or null");
    if (!feature.containsKey("geometry"))
      throw new IllegalArgumentException("Feature geometry member is required (null is allowed)");
    Object id = feature.get("id");
    // An id is optional, but an explicit "id": null fails because null is neither a String nor a
    // Number.
    if (feature.containsKey("id") && !(id instanceof String) && !(id instanceof Number))
      throw new IllegalArgumentException("Feature id must be a string or number");

    // Root conformsTo is consulted before the Feature's own when detecting JSON-FG.
    GeoJsonProfile selectedProfile = profile(options.profile(), root, feature);
    // Foreign members such as time, coordRefSys, crs or measures survive here and are restored by
    // encodeObject; bbox is dropped on both levels.
    Map<String, Object> featureMetadata =
        metadata(
            feature, Set.of("type", "geometry", "place", "properties", "id", "bbox"));
    Map<String, Object> rootMetadata =
        metadata(
            root,
            Set.of(
                "type",
                "features",
                "bbox",
                "geometry",
                "place",
                "properties",
                "id"));
    if (selectedProfile == GeoJsonProfile.RFC7946 && (root.containsKey("crs") || feature.containsKey("crs")))
      throw new IllegalArgumentException("RFC 7946 does not accept a declared Legacy CRS");
    if (selectedProfile == GeoJsonProfile.JSONFG10
        && (root.containsKey("coordRefSys") && root.get("coordRefSys") == null
            || feature.containsKey("coordRefSys") && feature.get("coordRefSys") == null))
      throw new IllegalArgumentException("JSON-FG coordRefSys must not be null");
    // A Feature-level crs shadows the root's, so a root crs of null is rejected only when the
    // Feature has no crs of its own.
    if (selectedProfile == GeoJsonProfile.LEGACY2008
        && (feature.containsKey("crs") && feature.get("crs") == null
            || !feature.containsKey("crs") && root.containsKey("crs") && root.get("crs") == null))
      throw new IllegalArgumentException("Legacy crs:null has an unknown coordinate reference system");
    // Outside JSON-FG only a non-null place is rejected, so "place": null is tolerated on a
    // Feature.
    if (selectedProfile == GeoJsonProfile.JSONFG10) {
      validateFg(root, feature);
    } else if (feature.get("place") != null) {
      throw new IllegalArgumentException("JSON-FG place requires the JSONFG10 profile");
    }
    // For JSON-FG the root coordRefSys wins over the Feature's; for legacy the order flips and a
    // Feature crs wins over the root's.
    Object inheritedCrs =
        root.containsKey("coordRefSys") ? root.get("coordRefSys") : feature.get("coordRefSys");
    if (selectedProfile == GeoJsonProfile.LEGACY2008)
      inheritedCrs = feature.containsKey("crs") ? feature.get("crs") : root.get("crs");
    // Measures inherit the other way round: the Feature's member wins, the root's is the fallback;
    // null in both yields an empty map below.
    Object measuresValue =
        feature.containsKey("measures") ? feature.get("measures") : root.get("measures");
    if (measuresValue != null && !(measuresValue instanceof Map))
      throw new IllegalArgumentException("JSON-FG measures must be an object");
    Map<String, Object> measures = asMap(measuresValue);
    GeoJsonContext context = new GeoJsonContext(selectedProfile, inheritedCrs, measures);

    Geometry geometry = null;
    Geometry fallback = null;
    GeoJsonContext geometryContext = context;
    // place becomes the primary geometry only under JSON-FG and only when non-null; otherwise
    // geometry is read.
    boolean jsonFgPlace = selectedProfile == GeoJsonProfile.JSONFG10 && feature.get("place") != null;
    Object primaryGeometry = jsonFgPlace ? feature.get("place") : feature.get("geometry");
    if (primaryGeometry != null) {
      if (jsonFgPlace) {
        Map<String, Object> place = object(primaryGeometry, "JSON-FG place");
        for (String key : List.of("coordRefSys", "conformsTo", "measures"))
          if (place.containsKey(key))
            throw new IllegalArgumentException(
                "JSON-FG place must inherit " + key + " from its Feature or document");
      }
      // A place is read as JSON-FG with the inherited context. A geometry member under JSON-FG is
      // read as plain RFC 7946 with an empty context, ignoring coordRefSys and measures. Legacy
      // and RFC 7946 reads use their own profile and context.
      GeoJsonReadResult geometryResult =
          geometries.readGeoJsonObject(
              object(primaryGeometry, "Feature geometry"),
              new GeoJsonReadOptions(
                  jsonFgPlace
                      ? selectedProfile
                      : selectedProfile == GeoJsonProfile.JSONFG10
                          ? GeoJsonProfile.RFC7946
                          : selectedProfile,
                  jsonFgPlace
                      ? context
                      : selectedProfile == GeoJsonProfile.JSONFG10
                          ? GeoJsonContext.empty()
                          : context));
      geometry = geometryResult.geometry();
      // The context reported by the read, not the inherited one, is what gets stored under
      // state.geometry.
      geometryContext = geometryResult.context();
    }
    // place is kept for what geometry cannot carry: a CRS84 or CRS84h place that is neither
    // measured nor curved must be written as geometry instead.
    if (jsonFgPlace
        && isCrs84(geometryContext.coordRefSys())
        && !Boolean.TRUE.equals(measures.get("enabled"))
        && !containsCurves(primaryGeometry))
      throw new IllegalArgumentException(
          "Plain CRS84/CRS84h Simple Feature geometries must use geometry rather than JSON-FG place");
    // When both members are set, geometry becomes the WGS84 fallback; equality is numeric, so 1
    // and 1.0 count as identical coordinates.
    if (jsonFgPlace && feature.get("geometry") != null) {
      if (jsonEquivalent(feature.get("geometry"), feature.get("place")))
        throw new IllegalArgumentException("JSON-FG geometry and place may not have identical values");
      fallback =
          geometries.readGeoJsonObject(
                  object(feature.get("geometry"), "WGS84 fallback"),
                  new GeoJsonReadOptions(GeoJsonProfile.RFC7946, GeoJsonContext.empty()))
              .geometry();
    }
    // The geometry member is checked against what was parsed from it: the fallback when place was
    // primary, else the primary geometry.
    if (selectedProfile == GeoJsonProfile.JSONFG10 && feature.get("geometry") != null)
      validateFgRfcGeometry(object(feature.get("geometry"), "WGS84 geometry"), jsonFgPlace ? fallback : geometry);

    // This map becomes the context JSON; context() later requires version 1 and objects under
    // root, feature, geometry and fallback.
    Map<String, Object> state = new LinkedHashMap<>();
    state.put("version", 1);
    state.put("root", rootMetadata);
    state.put("feature", featureMetadata);
    state.put("geometry", geometryContext.toMap());
    state.put("profile", selectedProfile.name());
    // The fallback entry records only that the fallback was plain RFC 7946 with no declared CRS.
    if (fallback != null)
      state.put("fallback", new GeoJsonContext(GeoJsonProfile.RFC7946, null, Map.of()).toMap());
    // geometryDimension is checked on both root and Feature, and only against the primary
    // geometry.
    if (selectedProfile == GeoJsonProfile.JSONFG10) assertDimension(geometry, root, feature);
    // An absent id stays null, while a present id is kept as JSON text so a number and a string
    // stay distinguishable.
    return new GeoJsonFeature(
        geometry,
        fallback,
        JsonSupport.stringify(feature.get("properties")),
        feature.containsKey("id") ? JsonSupport.stringify(id) : null,
        JsonSupport.stringify(state));
  }

  /**
   * Applies the decoder's root-level checks to a whole collection before its Features are decoded.
   */
  public void validateCollection(
      Map<String, Object> root, GeoJsonFeatureOptions options) {
    if (!"FeatureCollection".equals(root.get("type")))
      throw new IllegalArgumentException("A FeatureCollection is required");
    GeoJsonProfile selectedProfile = profile(options.profile(), root, Map.of());
    if (selectedProfile == GeoJsonProfile.RFC7946 && root.containsKey("crs"))
      throw new IllegalArgumentException("RFC 7946 does not accept a declared Legacy CRS");
    if (selectedProfile == GeoJsonProfile.JSONFG10
        && root.containsKey("coordRefSys")
        && root.get("coordRefSys") == null)
      throw new IllegalArgumentException("JSON-FG coordRefSys must not be null");
    if (selectedProfile == GeoJsonProfile.LEGACY2008
        && root.containsKey("crs")
        && root.get("crs") == null)
      throw new IllegalArgumentException("Legacy crs:null has an unknown coordinate reference system");
    if (selectedProfile == GeoJsonProfile.JSONFG10) {
      // Passing the root as both arguments makes validateFg treat it as a standalone object, so
      // conformsTo must sit on the root itself.
      validateFg(root, root);
    } else if (root.containsKey("place")) {
      throw new IllegalArgumentException("A FeatureCollection must not contain place");
    }
  }

  public String encode(GeoJsonFeature feature, GeoJsonFeatureOptions options)
      throws GeometryCodecException {
    // Collection metadata is merged in because a standalone Feature must carry its own conformsTo
    // and coordRefSys.
    return JsonSupport.stringify(encodeObject(feature, options, true));
  }

  public Map<String, Object> encodeObject(
      GeoJsonFeature feature, GeoJsonFeatureOptions options, boolean includeCollectionMetadata)
      throws GeometryCodecException {
    // Context JSON errors, including its structural IllegalArgumentExceptions, are reported
    // against the configured context field.
    Map<String, Object> state = fieldContext(feature.contextJson(), options.contextField());
    GeoJsonProfile selectedProfile = outputProfile(options.profile(), state);
    // Only JSON-FG has two geometry members, so under any other profile a fallback value aborts
    // the write instead of being dropped silently.
    if (selectedProfile != GeoJsonProfile.JSONFG10 && feature.fallbackGeometry() != null) {
      throw new GeoJsonFieldException(
          options.fallbackField(),
          "A second fallback geometry cannot be represented by this profile; explicitly disable its input field",
          null);
    }
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    result.put("type", "Feature");
    // Stored Feature members come back first; collection-level members are then removed and return
    // only through rootMetadata when requested.
    result.putAll(asMap(state.get("feature")));
    result.remove("bbox");
    result.remove("conformsTo");
    result.remove("coordRefSys");
    result.remove("crs");
    result.remove("measures");
    if (includeCollectionMetadata) {
      // A root member that differs from a Feature member of the same name aborts rather than
      // overwriting it. Legacy crs is skipped because the legacy branch emits crs from the
      // geometry.
      for (Map.Entry<String, Object> entry : rootMetadata(feature, options).entrySet()) {
        if (selectedProfile == GeoJsonProfile.LEGACY2008 && entry.getKey().equals("crs")) continue;
        if (result.containsKey(entry.getKey())
            && !Objects.equals(result.get(entry.getKey()), entry.getValue()))
          throw new IllegalArgumentException(
              "Collection metadata conflicts with Feature member '"
                  + entry.getKey()
                  + "'; retain the original context field separately");
        result.put(entry.getKey(), entry.getValue());
      }
    }
    // Properties JSON is parsed as-is; parse errors are attributed to the properties field.
    Object propertiesValue =
        feature.propertiesJson() == null
            ? null
            : payload(feature.propertiesJson(), options.propertiesField());
    if (propertiesValue != null && !(propertiesValue instanceof Map))
      throw new GeoJsonFieldException(
          options.propertiesField(), "Properties JSON must be an object or null", null);
    result.put("properties", propertiesValue);
    // An absent id stays absent; a present one must parse to a JSON string or number.
    if (feature.idJson() != null) {
      Object idValue = payload(feature.idJson(), options.idField());
      if (!(idValue instanceof String) && !(idValue instanceof Number))
        throw new GeoJsonFieldException(
            options.idField(), "Feature id must be a JSON string or number", null);
      result.put("id", idValue);
    }
    // writeContext also validates the geometry and may derive a CRS84 coordRefSys from the SRID.
    GeoJsonContext context = writeContext(feature, selectedProfile, state);
    GeoJsonWriteOptions writeOptions =
        new GeoJsonWriteOptions(
            selectedProfile,
            context,
            options.dropZ(),
            options.dropM(),
            options.emptyToNull());
    Map<String, Object> geometryObject =
        geometries.writeGeoJsonObject(feature.geometry(), writeOptions);
    if (selectedProfile == GeoJsonProfile.JSONFG10) {
      // place is needed when the written geometry is measured, curved or not in CRS84/CRS84h; a
      // geometry without coordRefSys counts as not CRS84 and also goes to place.
      boolean emitPlace = geometryObject != null && needsPlace(geometryObject);
      if (emitPlace) {
        // The copy lets place drop coordRefSys and conformsTo, which belong on the root, and lift
        // measures up to the Feature.
        LinkedHashMap<String, Object> place = new LinkedHashMap<>(geometryObject);
        place.remove("coordRefSys");
        place.remove("conformsTo");
        Object measures = place.remove("measures");
        if (measures != null) result.put("measures", measures);
        result.put("place", place);
        // The fallback is written as plain RFC 7946 with an empty context and becomes the geometry
        // member.
        Map<String, Object> fallback =
            geometries.writeGeoJsonObject(
                feature.fallbackGeometry(),
                new GeoJsonWriteOptions(
                    GeoJsonProfile.RFC7946,
                    GeoJsonContext.empty(),
                    options.dropZ(),
                    options.dropM(),
                    options.emptyToNull()));
        // Unlike decoding, this comparison uses Map.equals on the written maps rather than numeric
        // equivalence.
        if (fallback != null && fallback.equals(place))
          throw new IllegalArgumentException(
              "JSON-FG geometry and place may not have identical values");
        result.put("geometry", fallback);
      } else {
        // Without place the primary geometry is already plain CRS84, so a separate fallback has
        // nowhere to go.
        result.remove("place");
        if (geometryObject != null && feature.fallbackGeometry() != null)
          throw new IllegalArgumentException(
              "A separate fallback cannot be represented when the primary geometry already uses WGS84 geometry; explicitly disable its input field");
        // If the primary write produced nothing, the fallback is written with an empty context;
        // otherwise the primary is rewritten as RFC 7946 keeping its coordRefSys.
        result.put(
            "geometry",
            geometries.writeGeoJsonObject(
                geometryObject == null ? feature.fallbackGeometry() : feature.geometry(),
                new GeoJsonWriteOptions(
                    GeoJsonProfile.RFC7946,
                    geometryObject == null
                        ? GeoJsonContext.empty()
                        : new GeoJsonContext(GeoJsonProfile.RFC7946, context.coordRefSys(), Map.of()),
                    options.dropZ(),
                    options.dropM(),
                    options.emptyToNull())));
      }
      // The measures descriptor comes from the write context, else the stored Feature, else the
      // stored root; it is skipped when M is dropped or measures was already lifted from place.
      Map<String, Object> outputMeasures = effectiveMeasures(state, context);
      if (!options.dropM() && !result.containsKey("measures") && !outputMeasures.isEmpty())
        result.put("measures", outputMeasures);
      // The emitted geometry is re-checked against the geometry it was written from, mirroring the
      // decoder.
      validateFgRfcGeometry(
          asMap(result.get("geometry")),
          emitPlace
              ? feature.fallbackGeometry()
              : feature.geometry() == null ? feature.fallbackGeometry() : feature.geometry());
      // The dimension is checked against the stored root and the output Feature, falling back to
      // the fallback geometry when there is no primary.
      assertDimension(
          feature.geometry() == null ? feature.fallbackGeometry() : feature.geometry(),
          asMap(state.get("root")),
          result);
      // With merged metadata the result is passed twice and validated as a standalone object;
      // otherwise freshly computed root metadata plays the root.
      validateFg(includeCollectionMetadata ? result : rootMetadata(feature, options), result);
    } else {
      // Non-JSON-FG output drops every JSON-FG member that the stored Feature metadata may have
      // restored.
      result.remove("place");
      result.remove("coordRefSys");
      result.remove("conformsTo");
      result.remove("measures");
      if (selectedProfile == GeoJsonProfile.LEGACY2008) {
        Object legacy = null;
        // The geometry writer supplies crs inside the geometry; it is moved to the Feature. The
        // copy keeps the removal off the map returned by the codec.
        if (geometryObject != null) {
          geometryObject = new LinkedHashMap<>(geometryObject);
          legacy = geometryObject.remove("crs");
        } else if (context.coordRefSys() != null) {
          Object coordinateReference = context.coordRefSys();
          // A non-map CRS value x becomes a named crs object
          // {"type":"name","properties":{"name":x}}, while a map is emitted unchanged.
          legacy =
              coordinateReference instanceof Map<?, ?>
                  ? coordinateReference
                  : Map.of("type", "name", "properties", Map.of("name", String.valueOf(coordinateReference)));
        }
        if (legacy != null) result.put("crs", legacy);
      }
      result.put("geometry", geometryObject);
    }
    return result;
  }

  /** Validated collection-level metadata in canonical emission order. */
  public Map<String, Object> rootMetadata(GeoJsonFeature feature, GeoJsonFeatureOptions options)
      throws GeometryCodecException {
    // Rebuilds the root members from the stored context for the chosen output profile, so a caller
    // can emit them once on a collection.
    Map<String, Object> state = fieldContext(feature.contextJson(), options.contextField());
    GeoJsonProfile selectedProfile = outputProfile(options.profile(), state);
    // Works on a copy so the stored root in the context map is never modified.
    LinkedHashMap<String, Object> root = new LinkedHashMap<>(asMap(state.get("root")));
    root.remove("bbox");
    root.remove("type");
    root.remove("features");
    if (selectedProfile == GeoJsonProfile.JSONFG10) {
      Map<String, Object> originalFeatureMetadata = asMap(state.get("feature"));
      // JSON-FG allows coordRefSys and conformsTo only on the root, so Feature-level values are
      // promoted when the root lacks them.
      for (String key : List.of("coordRefSys", "conformsTo"))
        if (!root.containsKey(key) && originalFeatureMetadata.containsKey(key))
          root.put(key, originalFeatureMetadata.get(key));
      // The geometry is written here only to learn its coordRefSys, measures and curves; the map
      // itself is not emitted.
      Map<String, Object> emittedGeometry =
          geometries.writeGeoJsonObject(
              feature.geometry(),
              new GeoJsonWriteOptions(
                  selectedProfile,
                  writeContext(feature, selectedProfile, state),
                  options.dropZ(),
                  options.dropM(),
                  options.emptyToNull()));
      root.remove("measures");
      // Insertion order puts core first, then existing entries in order, then derived classes;
      // duplicates collapse and non-string entries are dropped.
      LinkedHashSet<String> conformsTo = new LinkedHashSet<>();
      conformsTo.add(CONF + "core");
      Object existingConforms = root.get("conformsTo");
      if (existingConforms instanceof List<?> values)
        for (Object value : values) if (value instanceof String text) conformsTo.add(text);
      if (emittedGeometry != null) {
        // The coordRefSys of the written geometry replaces any stored root value.
        if (emittedGeometry.containsKey("coordRefSys"))
          root.put("coordRefSys", emittedGeometry.get("coordRefSys"));
        if (emittedGeometry.containsKey("measures")) conformsTo.add(CONF + "measures");
        if (containsCurves(emittedGeometry)) conformsTo.add(CONF + "circular-arcs");
      }
      // A stored or inherited measures descriptor also requires measures conformance, unless M
      // values are being dropped.
      if (!options.dropM()
          && !effectiveMeasures(
                  state,
                  GeoJsonContext.fromMap(asMap(state.get("geometry"))))
              .isEmpty()) conformsTo.add(CONF + "measures");
      Map<String, Object> featureMetadata = asMap(state.get("feature"));
      if (root.containsKey("featureType")
          || root.containsKey("featureSchema")
          || featureMetadata.containsKey("featureType")
          || featureMetadata.containsKey("featureSchema"))
        conformsTo.add(CONF + "types-schemas");
      root.put("conformsTo", new ArrayList<>(conformsTo));
      // JSON-FG output never carries a legacy crs member.
      root.remove("crs");
    } else {
      root.remove("conformsTo");
      root.remove("coordRefSys");
      root.remove("measures");
      // Legacy output keeps crs here; encodeObject skips it when merging and takes crs from the
      // geometry instead.
      if (selectedProfile == GeoJsonProfile.RFC7946) root.remove("crs");
    }
    return root;
  }

  /**
   * Parses a field's JSON text and reports parse failures against that field name.
   */
  static Object payload(String json, String field) {
    try {
      return JsonSupport.parse(json);
    } catch (GeometryCodecException exception) {
      throw new GeoJsonFieldException(field, exception.getMessage(), exception);
    }
  }

  private static Map<String, Object> fieldContext(String json, String field) {
    try {
      return context(json);
    } catch (GeometryCodecException | IllegalArgumentException exception) {
      throw new GeoJsonFieldException(field, exception.getMessage(), exception);
    }
  }

  /**
   * Parses and structurally checks a stored context; null or blank text yields an empty immutable
   * map.
   */
  public static Map<String, Object> context(String json)
      throws GeometryCodecException {
    if (json == null || json.isBlank()) return Map.of();
    Map<String, Object> state = JsonSupport.parseObject(json);
    Object version = state.get("version");
    // Only a number whose string form is exactly 1 passes; a missing or textual version fails.
    if (!(version instanceof Number) || !Objects.equals(String.valueOf(version), "1"))
      throw new IllegalArgumentException("Unsupported GeoJSON context version");
    // bbox is not reserved here, so stored bbox values pass and are dropped later by encodeObject
    // and rootMetadata.
    for (String reserved : asMap(state.get("feature")).keySet())
      if (Set.of("type", "geometry", "place", "properties", "id").contains(reserved))
        throw new IllegalArgumentException("Reserved Feature member in GeoJSON context: " + reserved);
    for (String reserved : asMap(state.get("root")).keySet())
      if (Set.of("type", "features", "geometry", "place", "properties", "id").contains(reserved))
        throw new IllegalArgumentException("Reserved document member in GeoJSON context: " + reserved);
    for (String key : List.of("root", "feature", "geometry", "fallback"))
      if (state.containsKey(key) && !(state.get(key) instanceof Map))
        throw new IllegalArgumentException("GeoJSON context " + key + " must be an object");
    // Parsing geometry and fallback through fromMap makes malformed stored contexts fail now
    // rather than during encoding.
    for (String key : List.of("geometry", "fallback"))
      if (state.containsKey(key)) GeoJsonContext.fromMap(asMap(state.get(key)));
    if (state.containsKey("profile"))
      try {
        // The profile must name an enum constant exactly, so outputProfile can later call valueOf
        // on it.
        GeoJsonProfile.valueOf(String.valueOf(state.get("profile")));
      } catch (IllegalArgumentException exception) {
        throw new IllegalArgumentException("Unsupported GeoJSON context profile", exception);
      }
    return state;
  }

  /**
   * The state is expected to come from context(), which has already checked the profile name.
   */
  public static GeoJsonProfile outputProfile(
      GeoJsonProfile selected, Map<String, Object> state) {
    // AUTO writes the profile stored by the decoder, else RFC 7946.
    if (selected != GeoJsonProfile.AUTO) return selected;
    return state.containsKey("profile")
        ? GeoJsonProfile.valueOf(String.valueOf(state.get("profile")))
        : GeoJsonProfile.RFC7946;
  }

  /**
   * Detects the profile: an explicit non-AUTO choice wins, but a JSON-FG URI of another version
   * fails even then. Under AUTO, JSON-FG comes from conformsTo, any place member (even null) or a
   * root coordRefSys. Legacy comes from a crs on either level, else RFC 7946. A coordRefSys only
   * on the Feature does not select JSON-FG.
   */
  public static GeoJsonProfile profile(
      GeoJsonProfile selected, Map<String, Object> root, Map<String, Object> feature) {
    Object conforms = root.containsKey("conformsTo") ? root.get("conformsTo") : feature.get("conformsTo");
    boolean explicitFg = false;
    if (conforms instanceof List<?> values) {
      for (Object value : values) {
        if (value instanceof String text && text.contains("/spec/json-fg-")) {
          if (!text.startsWith(CONF))
            throw new IllegalArgumentException("Unsupported JSON-FG version");
          explicitFg = true;
        }
      }
    }
    if (selected == GeoJsonProfile.AUTO && explicitFg) return GeoJsonProfile.JSONFG10;
    if (selected != GeoJsonProfile.AUTO) return selected;
    if (root.containsKey("place")
        || feature.containsKey("place")
        || root.containsKey("coordRefSys")) return GeoJsonProfile.JSONFG10;
    if (root.containsKey("crs") || feature.containsKey("crs")) return GeoJsonProfile.LEGACY2008;
    return GeoJsonProfile.RFC7946;
  }

  private static boolean needsPlace(Map<String, Object> geometry) {
    return Boolean.TRUE.equals(asMap(geometry.get("measures")).get("enabled")) || containsCurves(geometry)
        || !isCrs84(geometry.get("coordRefSys"));
  }

  /**
   * Accepts either a Reference object whose href is CRS84, or a string matched case-insensitively.
   * Allowed forms are bare CRS84, an OGC: prefix, the OGC URN with any version segment and the OGC
   * http or https URI with any version; a trailing h marks the 3D variant.
   */
  private static boolean isCrs84(Object value) {
    if (value instanceof Map<?, ?> reference)
      return "Reference".equals(reference.get("type")) && isCrs84(reference.get("href"));
    if (!(value instanceof String text)) return false;
    return text.matches("(?i)(?:OGC:|urn:ogc:def:crs:OGC:[^:]*:|https?://www\\.opengis\\.net/def/crs/OGC/[^/]+/)?CRS84h?");
  }

  private GeoJsonContext writeContext(
      GeoJsonFeature feature, GeoJsonProfile profile, Map<String, Object> state)
      throws GeometryCodecException {
    // Validation runs before any CRS is derived, so oversized or unsupported geometries fail even
    // when a context is stored.
    GeoJsonContext storedContext = GeoJsonContext.fromMap(asMap(state.get("geometry")));
    validateContextTraversal(feature.geometry(), geometries.limits());
    geometries.validateSupportedGeometry(feature.geometry());
    if (profile == GeoJsonProfile.JSONFG10 && storedContext.coordRefSys() == null
        && feature.geometry() != null) {
      int srid = GeometrySridSupport.resolveConsistentSrid(feature.geometry());
      // Only SRIDs 4326 and 4979 map to a coordRefSys here, CRS84 and CRS84h respectively; any
      // other SRID keeps the stored context without a CRS.
      if (srid == 4326 || srid == 4979)
        return new GeoJsonContext(
            GeoJsonProfile.JSONFG10,
            "http://www.opengis.net/def/crs/OGC/0/" + (srid == 4979 ? "CRS84h" : "CRS84"),
            storedContext.measures());
    }
    return storedContext;
  }

  /**
   * Depth-first walk with an explicit stack that enforces the depth and component budgets before
   * any writer recurses into the geometry. Each popped entry counts once. Before pushing children,
   * the seen and pending entries plus the new children are checked against the budget, so the
   * stack never grows past it. For example, a polygon with two holes adds three ring entries.
   */
  private static void validateContextTraversal(Geometry geometry, GeometryReadLimits limits)
      throws GeometryCodecException {
    if (geometry == null) return;
    record Entry(Geometry geometry, int depth) {}
    ArrayDeque<Entry> pending = new ArrayDeque<>();
    pending.push(new Entry(geometry, 1));
    long seen = 0;
    while (!pending.isEmpty()) {
      Entry entry = pending.pop();
      // Depth starts at 1 for the root geometry and grows by one per nesting level.
      if (!limits.allows(entry.depth()) || ++seen > limits.maxComponents())
        throw new GeometryCodecException(
            GeometryCodecErrorCode.GC_LIMIT_EXCEEDED, "Geometry context component/depth budget exceeded");
      Geometry current = entry.geometry();
      List<? extends Geometry> children = null;
      // Curve types are tested first, so a curve type that is also a Polygon or GeometryCollection
      // is expanded by its curve components only; points and lines have no children.
      if (current instanceof CompoundCurve compound) children = compound.getComponents();
      else if (current instanceof CurvePolygon curvePolygon) children = curvePolygon.getCurveRings();
      else if (current instanceof Polygon polygon) {
        long childCount = 1 + polygon.getNumInteriorRing();
        if (seen + pending.size() + childCount > limits.maxComponents())
          throw new GeometryCodecException(
              GeometryCodecErrorCode.GC_LIMIT_EXCEEDED,
              "Geometry context component budget exceeded");
        pending.push(new Entry(polygon.getExteriorRing(), entry.depth() + 1));
        for (int i = 0; i < polygon.getNumInteriorRing(); i++)
          pending.push(new Entry(polygon.getInteriorRingN(i), entry.depth() + 1));
      } else if (current instanceof GeometryCollection collection) {
        if (seen + pending.size() + collection.getNumGeometries() > limits.maxComponents())
          throw new GeometryCodecException(
              GeometryCodecErrorCode.GC_LIMIT_EXCEEDED,
              "Geometry context component budget exceeded");
        for (int i = 0; i < collection.getNumGeometries(); i++)
          pending.push(new Entry(collection.getGeometryN(i), entry.depth() + 1));
      }
      if (children != null) {
        if (seen + pending.size() + children.size() > limits.maxComponents())
          throw new GeometryCodecException(
              GeometryCodecErrorCode.GC_LIMIT_EXCEEDED,
              "Geometry context component budget exceeded");
        for (Geometry child : children) pending.push(new Entry(child, entry.depth() + 1));
      }
    }
  }

  /**
   * The write context's measures win; otherwise the stored Feature measures, then the root's, with
   * an empty map when none exists.
   */
  private static Map<String, Object> effectiveMeasures(
      Map<String, Object> state, GeoJsonContext context) {
    if (!context.measures().isEmpty()) return context.measures();
    Map<String, Object> feature = asMap(state.get("feature"));
    Map<String, Object> root = asMap(state.get("root"));
    return asMap(feature.containsKey("measures") ? feature.get("measures") : root.get("measures"));
  }

  /**
   * Scans every nested map value and list item, so a curve type anywhere inside, such as within a
   * GeometryCollection, counts.
   */
  private static boolean containsCurves(Object value) {
    if (value instanceof Map<?, ?> map) {
      if (map.get("type") != null
          && Set.of(
                  "CircularString",
                  "CompoundCurve",
                  "CurvePolygon",
                  "MultiCurve",
                  "MultiSurface")
              .contains(map.get("type"))) return true;
      for (Object child : map.values()) if (containsCurves(child)) return true;
    }
    if (value instanceof List<?> items)
      for (Object child : items) if (containsCurves(child)) return true;
    return false;
  }

  /**
   * Checks JSON-FG rules on a root and Feature pair. When both are the same map, or the root is
   * empty, the Feature is treated as standalone and its own conformsTo is required.
   */
  private static void validateFg(Map<String, Object> root, Map<String, Object> feature) {
    boolean hasRoot = root != feature && !root.isEmpty();
    if (hasRoot && (feature.containsKey("coordRefSys") || feature.containsKey("conformsTo")))
      throw new IllegalArgumentException(
          "JSON-FG coordRefSys and conformsTo are allowed only on the document root");
    Object conforms = hasRoot ? root.get("conformsTo") : feature.get("conformsTo");
    // The pattern binding values is reused by every later conformance check in this method.
    if (!(conforms instanceof List<?> values) || !values.contains(CONF + "core"))
      throw new IllegalArgumentException("JSON-FG requires its 1.0 core conformsTo declaration");
    for (Object value : values) {
      if (!(value instanceof String text))
        throw new IllegalArgumentException("JSON-FG conformsTo entries must be URI strings");
      if (text.contains("/spec/json-fg-") && !text.startsWith(CONF))
        throw new IllegalArgumentException("Unsupported JSON-FG conformance version");
      // Unknown classes under the 1.0 prefix fail, while conformsTo URIs of unrelated
      // specifications pass untouched.
      if (text.startsWith(CONF)
          && !Set.of(
                  CONF + "core",
                  CONF + "circular-arcs",
                  CONF + "measures",
                  CONF + "types-schemas")
              .contains(text))
        throw new IllegalArgumentException("Unsupported JSON-FG conformance class: " + text);
    }
    // The Feature's measures shadow the root's, matching the inheritance used when decoding.
    Object measures =
        feature.containsKey("measures") ? feature.get("measures") : root.get("measures");
    if (measures != null) {
      if (!(measures instanceof Map)) throw new IllegalArgumentException("JSON-FG measures must be an object");
      Map<String, Object> measureDescriptor = asMap(measures);
      if (!(measureDescriptor.get("enabled") instanceof Boolean))
        throw new IllegalArgumentException("JSON-FG measures.enabled must be boolean");
      for (String member : List.of("unit", "description"))
        if (measureDescriptor.containsKey(member)
            && !(measureDescriptor.get(member) instanceof String))
          throw new IllegalArgumentException("JSON-FG measures." + member + " must be a string");
      if (!values.contains(CONF + "measures"))
        throw new IllegalArgumentException("JSON-FG measured geometries require measures conformance");
    }
    // Curves are looked for only in place, because the geometry member is plain RFC 7946.
    if (containsCurves(feature.get("place")) && !values.contains(CONF + "circular-arcs"))
      throw new IllegalArgumentException("JSON-FG curves require circular-arcs conformance");
    if (feature.containsKey("time") && feature.get("time") != null) validateTime(feature.get("time"));
    // Declaring the class, or using featureType or featureSchema on either level, turns on the
    // type and schema rules.
    boolean typeSchemas =
        values.contains(CONF + "types-schemas")
            || root.containsKey("featureType")
            || root.containsKey("featureSchema")
            || feature.containsKey("featureType")
            || feature.containsKey("featureSchema");
    if (typeSchemas && !values.contains(CONF + "types-schemas"))
      throw new IllegalArgumentException(
          "JSON-FG feature types and schemas require types-schemas conformance");
    for (Map<String, Object> metadata : List.of(root, feature)) {
      if (metadata.containsKey("featureType") && !(metadata.get("featureType") instanceof String))
        throw new IllegalArgumentException("JSON-FG featureType must be a string");
      if (metadata.containsKey("featureSchema")) validateSchemaReference(metadata.get("featureSchema"));
    }
    // A root featureSchema given as a single URI string ties every Feature to the root
    // featureType.
    if (root.get("featureSchema") instanceof String
        && root.get("featureType") instanceof String
        && feature.containsKey("featureType")
        && !Objects.equals(root.get("featureType"), feature.get("featureType")))
      throw new IllegalArgumentException(
          "A collection with a single featureSchema URI requires a consistent featureType");
    // A FeatureCollection validated as its own Feature is exempt, since its Features may carry
    // featureType themselves.
    if (typeSchemas
        && !"FeatureCollection".equals(feature.get("type"))
        && !root.containsKey("featureType")
        && !feature.containsKey("featureType"))
      throw new IllegalArgumentException(
          "JSON-FG featureType is required when types-schemas conformance is used");
    // Only the range is checked here; agreement with the geometry is checked by assertDimension.
    if (feature.containsKey("geometryDimension")) dimension(feature.get("geometryDimension"));
  }

  /**
   * A featureSchema is one absolute URI, or a map whose values are all absolute URI strings.
   */
  private static void validateSchemaReference(Object value) {
    if (value instanceof String text) validUri(text);
    else if (value instanceof Map<?, ?> map) {
      for (Object member : map.values()) {
        if (member instanceof String text) validUri(text);
        else throw new IllegalArgumentException("JSON-FG featureSchema values must be URI strings");
      }
    } else throw new IllegalArgumentException(
        "JSON-FG featureSchema must be a URI or a URI map");
  }

  private static void validUri(String text) {
    try {
      // URI.create throws IllegalArgumentException on bad syntax, and the relative case throws the
      // same type, so both end in one message.
      if (!URI.create(text).isAbsolute()) throw new IllegalArgumentException();
    } catch (IllegalArgumentException exception) {
      throw new IllegalArgumentException(
          "JSON-FG featureSchema must contain absolute URIs", exception);
    }
  }

  /** Requires one coordinate dimension across all positions and a valid Simple Feature geometry. */
  private static void validateFgRfcGeometry(Map<String, Object> geometry, Geometry parsed) {
    // The JSON walk uses a stack of iterators over coordinates and geometries arrays. A list whose
    // first item is a Number is a position, and the first position fixes the dimension:
    // [[1,2],[3,4,5]] fails on 2 against 3. Topology is then validated on the parsed geometry. A
    // null parsed geometry skips both checks.
    if (parsed == null) return;
    int coordinateDimension = -1;
    ArrayDeque<Iterator<?>> pending = new ArrayDeque<>();
    Object cursorValue = geometry;
    while (true) {
      if (cursorValue instanceof Map<?, ?> object) {
        List<Object> children = new ArrayList<>(2);
        if (object.get("coordinates") instanceof List<?> coordinates)
          children.add(coordinates);
        if (object.get("geometries") instanceof List<?> geometries)
          children.add(geometries);
        if (!children.isEmpty()) pending.push(children.iterator());
      } else if (cursorValue instanceof List<?> list) {
        if (!list.isEmpty() && list.getFirst() instanceof Number) {
          if (coordinateDimension < 0) coordinateDimension = list.size();
          else if (coordinateDimension != list.size())
            throw new IllegalArgumentException(
                "All JSON-FG geometry positions must have the same coordinate dimension");
        } else if (!list.isEmpty()) pending.push(list.iterator());
      }
      while (!pending.isEmpty() && !pending.peek().hasNext()) pending.pop();
      // The loop ends once every pending iterator is exhausted; an object with neither array ends
      // it at once.
      if (pending.isEmpty()) break;
      cursorValue = pending.peek().next();
    }
    TopologyValidationError error = new IsValidOp(parsed).getValidationError();
    if (error != null)
      throw new IllegalArgumentException(
          "JSON-FG geometry must be a valid Simple Feature: " + error.getMessage());
  }

  /**
   * Numbers compare by BigDecimal value, so 1 and 1.0 match; lists compare position by position;
   * maps need the same key set and equivalent values.
   */
  private static boolean jsonEquivalent(Object left, Object right) {
    if (left instanceof Number a && right instanceof Number b)
      return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
    if (left instanceof List<?> a && right instanceof List<?> b) {
      if (a.size() != b.size()) return false;
      for (int i = 0; i < a.size(); i++) if (!jsonEquivalent(a.get(i), b.get(i))) return false;
      return true;
    }
    if (left instanceof Map<?, ?> a && right instanceof Map<?, ?> b) {
      if (!a.keySet().equals(b.keySet())) return false;
      for (Object key : a.keySet())
        if (!jsonEquivalent(a.get(key), b.get(key))) return false;
      return true;
    }
    return Objects.equals(left, right);
  }

  @SafeVarargs
  private static void assertDimension(
      Geometry geometry, Map<String, Object>... contexts) {
    if (geometry == null) return;
    // JTS reports 0 for points, 1 for lines and 2 for areas, and a collection reports its highest
    // member dimension.
    for (Map<String, Object> context : contexts)
      if (context.containsKey("geometryDimension")
          && dimension(context.get("geometryDimension")) != geometry.getDimension())
        throw new IllegalArgumentException("JSON-FG geometryDimension disagrees with geometry");
  }

  /**
   * Any Number with an exact integer value from 0 to 3 passes: 2.0 yields 2, while 2.5 makes
   * intValueExact throw and ends in the same message.
   */
  private static int dimension(Object value) {
    try {
      if (!(value instanceof Number)) throw new IllegalArgumentException();
      int dimension = new BigDecimal(value.toString()).intValueExact();
      if (dimension < 0 || dimension > 3) throw new IllegalArgumentException();
      return dimension;
    } catch (ArithmeticException | IllegalArgumentException exception) {
      throw new IllegalArgumentException("Invalid JSON-FG geometryDimension", exception);
    }
  }

  /**
   * Checks date, timestamp and interval, and that they agree; the timestamp's date is taken in
   * UTC.
   */
  private static void validateTime(Object timeValue) {
    if (!(timeValue instanceof Map<?, ?> rawTime))
      throw new IllegalArgumentException("JSON-FG time must be an object or null");
    Map<String, Object> time = asMap(rawTime);
    if (time.isEmpty())
      throw new IllegalArgumentException("JSON-FG time must not be empty");
    try {
      LocalDate date = null;
      TimePoint timestamp = null;
      if (time.containsKey("date")) date = parseDate(time.get("date"));
      if (time.containsKey("timestamp")) timestamp = parseTimestamp(time.get("timestamp"));
      if (date != null && timestamp != null && !date.equals(timestamp.date()))
        throw new IllegalArgumentException("JSON-FG date and timestamp disagree");
      if (time.containsKey("interval")) {
        Object intervalValue = time.get("interval");
        if (!(intervalValue instanceof List<?> bounds) || bounds.size() != 2)
          throw new IllegalArgumentException("JSON-FG interval requires two endpoints");
        Object startValue = bounds.get(0);
        Object endValue = bounds.get(1);
        boolean startOpen = "..".equals(startValue);
        boolean endOpen = "..".equals(endValue);
        // The interval kind follows any closed endpoint containing T. For example,
        // ["2020-01-01",".."] is a date interval, while a date mixed with a timestamp fails
        // parsing as a timestamp. [".."..] on both ends is an unbounded date interval and passes.
        boolean timestampInterval =
            (!startOpen && String.valueOf(startValue).contains("T"))
                || (!endOpen && String.valueOf(endValue).contains("T"));
        if (timestampInterval) {
          TimePoint start = startOpen ? null : parseTimestamp(startValue);
          TimePoint end = endOpen ? null : parseTimestamp(endValue);
          if (start != null && end != null && start.compareTo(end) > 0)
            throw new IllegalArgumentException("JSON-FG interval is reversed");
          if (timestamp != null
              && (start != null && timestamp.compareTo(start) < 0
                  || end != null && timestamp.compareTo(end) > 0))
            throw new IllegalArgumentException("JSON-FG timestamp lies outside interval");
          if (date != null
              && (start != null && date.isBefore(start.date())
                  || end != null && date.isAfter(end.date())))
            throw new IllegalArgumentException("JSON-FG date lies outside timestamp interval");
        } else {
          LocalDate start = startOpen ? null : parseDate(startValue);
          LocalDate end = endOpen ? null : parseDate(endValue);
          if (start != null && end != null && start.isAfter(end))
            throw new IllegalArgumentException("JSON-FG interval is reversed");
          if (date != null && (start != null && date.isBefore(start) || end != null && date.isAfter(end)))
            throw new IllegalArgumentException("JSON-FG date lies outside interval");
          if (timestamp != null
              && (start != null && timestamp.date().isBefore(start)
                  || end != null && timestamp.date().isAfter(end)))
            throw new IllegalArgumentException("JSON-FG timestamp lies outside date interval");
        }
      }
    } catch (DateTimeException exception) {
      // Calendar errors from LocalDate.parse or Instant.parse, such as a February 30, become the
      // same IllegalArgumentException type as the shape errors.
      throw new IllegalArgumentException("Invalid JSON-FG temporal value", exception);
    }
  }

  private static LocalDate parseDate(Object value) {
    // The pattern fixes the shape only; "2021-13-01" passes it and then LocalDate.parse throws
    // DateTimeException.
    if (!(value instanceof String text) || !text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
      throw new IllegalArgumentException("Invalid JSON-FG date");
    return LocalDate.parse(text);
  }

  /** UTC instant as epoch seconds plus a decimal fraction of a second. */
  private record TimePoint(long seconds, BigDecimal fraction) implements Comparable<TimePoint> {
    /**
     * Seconds decide first; the fraction breaks ties by value, so 0.5 and 0.50 are equal.
     */
    @Override
    public int compareTo(TimePoint other) {
      int bySecond = Long.compare(seconds, other.seconds);
      return bySecond != 0 ? bySecond : fraction.compareTo(other.fraction);
    }

    /**
     * The calendar date of the instant in UTC, ignoring the fraction.
     */
    LocalDate date() {
      return Instant.ofEpochSecond(seconds).atOffset(ZoneOffset.UTC).toLocalDate();
    }
  }

  /**
   * The fraction is stripped before Instant.parse and kept as a BigDecimal, so digits beyond
   * nanoseconds still order correctly. For example, "2020-01-01T00:00:00.123456789012Z" gives
   * whole "2020-01-01T00:00:00Z" and fraction 0.123456789012.
   */
  private static TimePoint parseTimestamp(Object value) {
    if (!(value instanceof String text)
        || !text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]+)?Z"))
      throw new IllegalArgumentException("JSON-FG timestamps require UTC Z");
    int dot = text.indexOf('.');
    String whole = dot < 0 ? text : text.substring(0, dot) + "Z";
    // The span from the dot to the end holds the dot, the digits and Z, so more than 10002
    // characters means more than 10000 fraction digits.
    if (dot >= 0 && text.length() - dot > 10002)
      throw new IllegalArgumentException("JSON-FG timestamp fraction exceeds the precision budget");
    BigDecimal fraction =
        dot < 0
            ? BigDecimal.ZERO
            : new BigDecimal("0" + text.substring(dot, text.length() - 1));
    return new TimePoint(Instant.parse(whole).getEpochSecond(), fraction);
  }

  /** Copies all members except the reserved ones, keeping their order. */
  public static Map<String, Object> metadata(Map<String, Object> source, Set<String> reserved) {
    LinkedHashMap<String, Object> metadata = new LinkedHashMap<>();
    source.forEach((name, value) -> {
      if (!reserved.contains(name)) metadata.put(name, value);
    });
    return metadata;
  }

  /**
   * Null and non-map values become an immutable empty map, so callers can read without null checks
   * but must not modify the result; the cast is unchecked.
   */
  public static Map<String, Object> asMap(Object value) {
    return value instanceof Map ? (Map<String, Object>) value : Map.of();
  }

  private static Map<String, Object> object(Object value, String label) {
    // Null also fails here, because null is never an instance of Map, so callers test for null
    // before calling.
    if (!(value instanceof Map))
      throw new IllegalArgumentException(label + " must be a JSON object or null");
    return asMap(value);
  }
}
