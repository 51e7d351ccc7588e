// Stand-in for the GIS plug-in's compound curve, which no registry serves.
package com.atolcd.hop.gis.geometry.curve;

import java.util.ArrayList;
import java.util.List;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

/** Joined LineString and CircularString parts; its own points are the parts' control points. */
public class CompoundCurve extends LineString {
  private final List<LineString> components;

  public CompoundCurve(List<LineString> components, GeometryFactory factory) {
    super(factory.getCoordinateSequenceFactory().create(joined(components)), factory);
    this.components = List.copyOf(components);
  }

  private static Coordinate[] joined(List<LineString> components) {
    List<Coordinate> points = new ArrayList<>();
    for (LineString component : components)
      for (Coordinate point : component.getCoordinates())
        if (points.isEmpty() || !points.getLast().equals2D(point)) points.add(point);
    return points.toArray(Coordinate[]::new);
  }

  public List<LineString> getComponents() {
    return components;
  }

  @Override
  public String getGeometryType() {
    return "CompoundCurve";
  }
}
