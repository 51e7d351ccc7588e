// Stand-in for the GIS plug-in's geometry codec, which no registry serves: GeoJSON to JTS and back.
package com.atolcd.hop.gis.geometry.codec;

import com.atolcd.hop.gis.geometry.curve.CircularString;
import com.atolcd.hop.gis.geometry.curve.CompoundCurve;
import com.atolcd.hop.gis.geometry.curve.CurvePolygon;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateXY;
import org.locationtech.jts.geom.CoordinateXYM;
import org.locationtech.jts.geom.CoordinateXYZM;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;

/**
 * Reads GeoJSON geometry objects into JTS geometries with the SRID of their CRS, and writes them
 * back with the CRS members of the profile. Arcs exist in JSONFG10 only; there, when the
 * context's measures are enabled, the last ordinate of each position is M.
 */
public final class GeometryCodec {
  private static final String OGC_CRS = "http://www.opengis.net/def/crs/";
  private static final Pattern EPSG =
      Pattern.compile(
          "(?i)\\[?(?:EPSG:|urn:ogc:def:crs:EPSG:[^:]*:|https?://www\\.opengis\\.net/def/crs/EPSG/[^/]+/)([0-9]+)]?");
  private static final Pattern CRS84 =
      Pattern.compile(
          "(?i)\\[?(?:OGC:|urn:ogc:def:crs:OGC:[^:]*:|https?://www\\.opengis\\.net/def/crs/OGC/[^/]+/)?CRS84(h?)]?");
  private static final Set<Class<?>> SUPPORTED =
      Set.of(
          Point.class,
          LineString.class,
          LinearRing.class,
          Polygon.class,
          MultiPoint.class,
          MultiLineString.class,
          MultiPolygon.class,
          GeometryCollection.class,
          CircularString.class,
          CompoundCurve.class,
          CurvePolygon.class);

  private final GeometryReadLimits limits;

  public GeometryCodec(GeometryReadLimits limits) {
    this.limits = limits;
  }

  public GeometryReadLimits limits() {
    return limits;
  }

  public void validateSupportedGeometry(Geometry geometry) throws GeometryCodecException {
    if (geometry != null && !SUPPORTED.contains(geometry.getClass()))
      throw new GeometryCodecException(
          GeometryCodecErrorCode.GC_UNSUPPORTED_GEOMETRY,
          "Unsupported geometry class: " + geometry.getClass().getName());
  }

  /**
   * RFC7946 reads WGS84 (4326). LEGACY2008 takes the geometry's own crs, else the context's.
   * JSONFG10 takes the context's coordRefSys. No CRS gives 4326; an unreadable one gives 0.
   */
  public GeoJsonReadResult readGeoJsonObject(
      Map<String, Object> object, GeoJsonReadOptions options) throws GeometryCodecException {
    GeoJsonProfile profile = options.profile();
    GeoJsonContext context = options.context() == null ? GeoJsonContext.empty() : options.context();
    Object crs = context.coordRefSys();
    if (profile == GeoJsonProfile.LEGACY2008 && object.get("crs") != null) crs = object.get("crs");
    int srid = profile == GeoJsonProfile.RFC7946 || crs == null ? 4326 : srid(crs);
    boolean fg = profile == GeoJsonProfile.JSONFG10;
    Reader reader =
        new Reader(
            new GeometryFactory(new PrecisionModel(), srid),
            fg,
            fg && Boolean.TRUE.equals(context.measures().get("enabled")));
    Geometry geometry = reader.geometry(object, 1);
    return new GeoJsonReadResult(geometry, new GeoJsonContext(profile, crs, context.measures()));
  }

  /** A null geometry, or an empty one with emptyToNull, gives null. */
  public Map<String, Object> writeGeoJsonObject(Geometry geometry, GeoJsonWriteOptions options)
      throws GeometryCodecException {
    if (geometry == null || geometry.isEmpty() && options.emptyToNull()) return null;
    GeoJsonProfile profile = options.profile();
    GeoJsonContext context = options.context() == null ? GeoJsonContext.empty() : options.context();
    Writer writer = new Writer(options);
    Map<String, Object> object = writer.geometry(geometry);
    if (writer.hasM && profile != GeoJsonProfile.JSONFG10)
      throw new GeometryCodecException(
          GeometryCodecErrorCode.GC_UNSUPPORTED_GEOMETRY,
          "M values need the JSONFG10 profile or dropM");
    Object crs = context.coordRefSys();
    if (profile == GeoJsonProfile.LEGACY2008) {
      int srid = GeometrySridSupport.resolveConsistentSrid(geometry);
      if (crs == null && srid != 0 && srid != 4326) crs = "EPSG:" + srid;
      if (crs != null)
        object.put("crs", crs instanceof Map<?, ?> ? crs : named(String.valueOf(crs)));
    } else if (profile == GeoJsonProfile.JSONFG10) {
      int srid = GeometrySridSupport.resolveConsistentSrid(geometry);
      if (crs == null && srid != 0)
        crs =
            srid == 4326
                ? OGC_CRS + "OGC/0/CRS84"
                : srid == 4979 ? OGC_CRS + "OGC/0/CRS84h" : OGC_CRS + "EPSG/0/" + srid;
      if (crs != null) object.put("coordRefSys", crs);
      if (writer.hasM)
        object.put(
            "measures",
            Boolean.TRUE.equals(context.measures().get("enabled"))
                ? context.measures()
                : Map.of("enabled", true));
    }
    return object;
  }

  private static Map<String, Object> named(String name) {
    Map<String, Object> crs = new LinkedHashMap<>();
    crs.put("type", "name");
    crs.put("properties", Map.of("name", name));
    return crs;
  }

  /** EPSG codes and CRS84 (4326) or CRS84h (4979) as names, URNs, URIs, safe CURIEs or refs. */
  private static int srid(Object crs) {
    if (crs instanceof Map<?, ?> map) {
      if ("Reference".equals(map.get("type"))) return srid(map.get("href"));
      if ("name".equals(map.get("type")) && map.get("properties") instanceof Map<?, ?> properties)
        return srid(properties.get("name"));
      return 0;
    }
    if (!(crs instanceof String text)) return 0;
    Matcher epsg = EPSG.matcher(text);
    if (epsg.matches()) {
      try {
        return Integer.parseInt(epsg.group(1));
      } catch (NumberFormatException exception) {
        return 0;
      }
    }
    Matcher crs84 = CRS84.matcher(text);
    return !crs84.matches() ? 0 : crs84.group(1).isEmpty() ? 4326 : 4979;
  }

  private static GeometryCodecException invalid(String message) {
    return new GeometryCodecException(GeometryCodecErrorCode.GC_INVALID_GEOMETRY, message);
  }

  private final class Reader {
    private final GeometryFactory factory;
    private final boolean curves;
    private final boolean measured;
    private long components;

    Reader(GeometryFactory factory, boolean curves, boolean measured) {
      this.factory = factory;
      this.curves = curves;
      this.measured = measured;
    }

    Geometry geometry(Object value, int depth) throws GeometryCodecException {
      if (!(value instanceof Map<?, ?> object))
        throw invalid("A GeoJSON geometry must be an object");
      if (!limits.allows(depth)) throw limit();
      count();
      String type = String.valueOf(object.get("type"));
      Object coordinates = object.get("coordinates");
      try {
        switch (type) {
          case "Point":
            return list(coordinates).isEmpty()
                ? factory.createPoint()
                : factory.createPoint(position(coordinates));
          case "LineString":
            return factory.createLineString(sequence(coordinates));
          case "Polygon":
            return polygon(coordinates);
          case "MultiPoint":
            List<Point> points = new ArrayList<>();
            for (Object item : list(coordinates)) {
              count();
              points.add(factory.createPoint(position(item)));
            }
            return factory.createMultiPoint(points.toArray(Point[]::new));
          case "MultiLineString":
            List<LineString> lines = new ArrayList<>();
            for (Object item : list(coordinates)) {
              count();
              lines.add(factory.createLineString(sequence(item)));
            }
            return factory.createMultiLineString(lines.toArray(LineString[]::new));
          case "MultiPolygon":
            List<Polygon> polygons = new ArrayList<>();
            for (Object item : list(coordinates)) {
              count();
              polygons.add(polygon(item));
            }
            return factory.createMultiPolygon(polygons.toArray(Polygon[]::new));
          case "GeometryCollection":
            return factory.createGeometryCollection(
                parts(object.get("geometries"), depth).toArray(Geometry[]::new));
          default:
        }
        if (curves) {
          switch (type) {
            case "CircularString":
              CoordinateSequence points = sequence(coordinates);
              if (points.size() > 0 && (points.size() < 3 || points.size() % 2 == 0))
                throw invalid("A CircularString needs an odd number of at least 3 positions");
              return new CircularString(points, factory);
            case "CompoundCurve":
              List<LineString> segments = new ArrayList<>();
              for (Geometry part : parts(object.get("geometries"), depth)) {
                if (part.getClass() != LineString.class && !(part instanceof CircularString))
                  throw invalid("CompoundCurve parts must be LineString or CircularString");
                LineString segment = (LineString) part;
                if (!segments.isEmpty()
                    && !segments.getLast().getEndPoint().getCoordinate()
                        .equals2D(segment.getStartPoint().getCoordinate()))
                  throw invalid("CompoundCurve parts must join end to start");
                segments.add(segment);
              }
              return new CompoundCurve(segments, factory);
            case "CurvePolygon":
              List<LineString> rings = new ArrayList<>();
              for (Geometry part : parts(object.get("geometries"), depth)) {
                if (!(part instanceof LineString ring) || !ring.isClosed())
                  throw invalid("CurvePolygon rings must be closed curves");
                rings.add(ring);
              }
              return new CurvePolygon(rings, factory);
            default:
          }
        }
      } catch (IllegalArgumentException exception) {
        throw invalid("Invalid " + type + ": " + exception.getMessage());
      }
      throw new GeometryCodecException(
          GeometryCodecErrorCode.GC_UNSUPPORTED_GEOMETRY, "Unsupported geometry type: " + type);
    }

    private List<Geometry> parts(Object value, int depth) throws GeometryCodecException {
      List<Geometry> parts = new ArrayList<>();
      for (Object item : list(value)) parts.add(geometry(item, depth + 1));
      return parts;
    }

    private Polygon polygon(Object value) throws GeometryCodecException {
      List<LinearRing> rings = new ArrayList<>();
      for (Object item : list(value)) {
        count();
        rings.add(factory.createLinearRing(sequence(item)));
      }
      return rings.isEmpty()
          ? factory.createPolygon()
          : factory.createPolygon(
              rings.getFirst(), rings.subList(1, rings.size()).toArray(LinearRing[]::new));
    }

    private CoordinateSequence sequence(Object value) throws GeometryCodecException {
      List<Coordinate> points = new ArrayList<>();
      for (Object item : list(value)) points.add(position(item));
      return factory.getCoordinateSequenceFactory().create(points.toArray(Coordinate[]::new));
    }

    private Coordinate position(Object value) throws GeometryCodecException {
      List<?> ordinates = list(value);
      int m = measured ? 1 : 0;
      if (ordinates.size() < 2 + m || ordinates.size() > 3 + m)
        throw invalid("A position needs " + (2 + m) + " or " + (3 + m) + " numbers");
      double[] v = new double[ordinates.size()];
      for (int i = 0; i < v.length; i++) {
        if (!(ordinates.get(i) instanceof Number number))
          throw invalid("Position ordinates must be numbers");
        v[i] = number.doubleValue();
      }
      boolean z = v.length - m == 3;
      if (measured) return z ? new CoordinateXYZM(v[0], v[1], v[2], v[3]) : new CoordinateXYM(v[0], v[1], v[2]);
      return z ? new Coordinate(v[0], v[1], v[2]) : new CoordinateXY(v[0], v[1]);
    }

    private List<?> list(Object value) throws GeometryCodecException {
      if (!(value instanceof List<?> list)) throw invalid("GeoJSON coordinates must be arrays");
      return list;
    }

    private void count() throws GeometryCodecException {
      if (++components > limits.maxComponents()) throw limit();
    }

    private GeometryCodecException limit() {
      return new GeometryCodecException(
          GeometryCodecErrorCode.GC_LIMIT_EXCEEDED, "Geometry nesting or component limit exceeded");
    }
  }

  private static final class Writer {
    private final GeoJsonWriteOptions options;
    private boolean hasM;

    Writer(GeoJsonWriteOptions options) {
      this.options = options;
    }

    Map<String, Object> geometry(Geometry geometry) throws GeometryCodecException {
      Map<String, Object> object = new LinkedHashMap<>();
      boolean curve =
          geometry instanceof CircularString
              || geometry instanceof CompoundCurve
              || geometry instanceof CurvePolygon;
      if (curve && options.profile() != GeoJsonProfile.JSONFG10)
        throw new GeometryCodecException(
            GeometryCodecErrorCode.GC_UNSUPPORTED_GEOMETRY,
            geometry.getGeometryType() + " needs the JSONFG10 profile");
      object.put("type", geometry instanceof LinearRing ? "LineString" : geometry.getGeometryType());
      if (geometry instanceof CompoundCurve compound) object.put("geometries", parts(compound.getComponents()));
      else if (geometry instanceof CurvePolygon polygon) object.put("geometries", parts(polygon.getCurveRings()));
      else if (geometry.getClass() == GeometryCollection.class) {
        List<Geometry> members = new ArrayList<>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) members.add(geometry.getGeometryN(i));
        object.put("geometries", parts(members));
      } else object.put("coordinates", coordinates(geometry));
      return object;
    }

    private List<Object> parts(List<? extends Geometry> parts) throws GeometryCodecException {
      List<Object> out = new ArrayList<>();
      for (Geometry part : parts) out.add(geometry(part));
      return out;
    }

    private List<Object> coordinates(Geometry geometry) {
      List<Object> out = new ArrayList<>();
      if (geometry instanceof Point point)
        return point.isEmpty() ? out : position(point.getCoordinate());
      if (geometry instanceof LineString line) {
        for (Coordinate point : line.getCoordinates()) out.add(position(point));
      } else if (geometry instanceof Polygon polygon && !polygon.isEmpty()) {
        out.add(coordinates(polygon.getExteriorRing()));
        for (int i = 0; i < polygon.getNumInteriorRing(); i++)
          out.add(coordinates(polygon.getInteriorRingN(i)));
      } else if (geometry instanceof GeometryCollection collection)
        for (int i = 0; i < collection.getNumGeometries(); i++)
          out.add(coordinates(collection.getGeometryN(i)));
      return out;
    }

    private List<Object> position(Coordinate point) {
      List<Object> out = new ArrayList<>(4);
      out.add(number(point.getX()));
      out.add(number(point.getY()));
      if (!options.dropZ() && !Double.isNaN(point.getZ())) out.add(number(point.getZ()));
      if (!options.dropM() && !Double.isNaN(point.getM())) {
        out.add(number(point.getM()));
        hasM = true;
      }
      return out;
    }

    /** Whole values are written as integers, so 7 reads back as 7 rather than 7.0. */
    private static Object number(double value) {
      return value == Math.rint(value) && Math.abs(value) < 1e15 ? (Object) (long) value : value;
    }
  }
}
