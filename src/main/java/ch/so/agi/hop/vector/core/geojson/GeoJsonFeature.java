package ch.so.agi.hop.vector.core.geojson;

import org.locationtech.jts.geom.Geometry;

/** Representation of one decoded or encoded GeoJSON Feature row. */
public record GeoJsonFeature(
    Geometry geometry,
    Geometry fallbackGeometry,
    String propertiesJson,
    String idJson,
    String contextJson) {}
