// Stand-in for the GIS plug-in's geometry read limits, which no registry serves.
package com.atolcd.hop.gis.geometry.codec;

/** Nesting depth (the top geometry has depth 1) and count of geometries and rings allowed. */
public record GeometryReadLimits(int maxDepth, long maxComponents) {
  public static GeometryReadLimits defaults() {
    return new GeometryReadLimits(64, 1_000_000);
  }

  public boolean allows(int depth) {
    return depth <= maxDepth;
  }
}
