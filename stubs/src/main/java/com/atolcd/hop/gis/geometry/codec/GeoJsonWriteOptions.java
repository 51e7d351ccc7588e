// Stand-in for the GIS plug-in's GeoJSON write options, which no registry serves.
package com.atolcd.hop.gis.geometry.codec;

public record GeoJsonWriteOptions(
    GeoJsonProfile profile,
    GeoJsonContext context,
    boolean dropZ,
    boolean dropM,
    boolean emptyToNull) {}
