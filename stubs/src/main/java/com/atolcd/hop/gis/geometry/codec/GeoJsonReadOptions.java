// Stand-in for the GIS plug-in's GeoJSON read options, which no registry serves.
package com.atolcd.hop.gis.geometry.codec;

public record GeoJsonReadOptions(GeoJsonProfile profile, GeoJsonContext context) {}
