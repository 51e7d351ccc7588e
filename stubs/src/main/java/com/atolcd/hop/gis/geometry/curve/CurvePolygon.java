// Stand-in for the GIS plug-in's curve polygon, which no registry serves.
package com.atolcd.hop.gis.geometry.curve;

import java.util.List;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

/** Polygon whose rings may hold arcs; its JTS rings are the curve rings' control points. */
public class CurvePolygon extends Polygon {
  private final List<LineString> curveRings;

  public CurvePolygon(List<LineString> curveRings, GeometryFactory factory) {
    super(
        curveRings.isEmpty() ? null : ring(curveRings.getFirst(), factory),
        curveRings.stream().skip(1).map(r -> ring(r, factory)).toArray(LinearRing[]::new),
        factory);
    this.curveRings = List.copyOf(curveRings);
  }

  private static LinearRing ring(LineString curve, GeometryFactory factory) {
    return factory.createLinearRing(curve.getCoordinateSequence());
  }

  public List<LineString> getCurveRings() {
    return curveRings;
  }

  @Override
  public String getGeometryType() {
    return "CurvePolygon";
  }
}
