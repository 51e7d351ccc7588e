// Stand-in for the GIS plug-in's SRID support, which no registry serves.
package com.atolcd.hop.gis.geometry.codec;

import com.atolcd.hop.gis.geometry.curve.CompoundCurve;
import com.atolcd.hop.gis.geometry.curve.CurvePolygon;
import java.util.ArrayDeque;
import java.util.Deque;
import org.locationtech.jts.geom.Geometry;

public final class GeometrySridSupport {
  private GeometrySridSupport() {}

  /** The SRID that the geometry and its parts share, 0 when none is set. */
  public static int resolveConsistentSrid(Geometry geometry) throws GeometryCodecException {
    int srid = 0;
    Deque<Geometry> pending = new ArrayDeque<>();
    pending.push(geometry);
    while (!pending.isEmpty()) {
      Geometry current = pending.pop();
      if (current.getSRID() != 0) {
        if (srid != 0 && srid != current.getSRID())
          throw new GeometryCodecException(
              GeometryCodecErrorCode.GC_INVALID_GEOMETRY,
              "Geometry parts have different SRIDs: " + srid + ", " + current.getSRID());
        srid = current.getSRID();
      }
      if (current instanceof CompoundCurve compound) compound.getComponents().forEach(pending::push);
      else if (current instanceof CurvePolygon polygon) polygon.getCurveRings().forEach(pending::push);
      else
        for (int i = 0; i < current.getNumGeometries(); i++)
          if (current.getGeometryN(i) != current) pending.push(current.getGeometryN(i));
    }
    return srid;
  }
}
