// Stand-in for the GIS plug-in's circular arc string, which no registry serves.
package com.atolcd.hop.gis.geometry.curve;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

/** Arcs kept as their control points: start, a point on the arc, end, and so on. */
public class CircularString extends LineString {
  public CircularString(CoordinateSequence points, GeometryFactory factory) {
    super(points, factory);
  }

  @Override
  public String getGeometryType() {
    return "CircularString";
  }
}
