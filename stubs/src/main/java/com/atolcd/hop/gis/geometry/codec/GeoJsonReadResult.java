// Stand-in for the GIS plug-in's GeoJSON read result, which no registry serves.
package com.atolcd.hop.gis.geometry.codec;

import org.locationtech.jts.geom.Geometry;

public record GeoJsonReadResult(Geometry geometry, GeoJsonContext context) {}
