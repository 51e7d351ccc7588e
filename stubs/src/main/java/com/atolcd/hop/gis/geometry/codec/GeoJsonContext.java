// Stand-in for the GIS plug-in's GeoJSON context, which no registry serves.
package com.atolcd.hop.gis.geometry.codec;

import java.util.LinkedHashMap;
import java.util.Map;

/** Profile, CRS and measures that apply to a geometry; toMap and fromMap round-trip. */
public record GeoJsonContext(
    GeoJsonProfile profile, Object coordRefSys, Map<String, Object> measures) {
  public GeoJsonContext {
    if (measures == null) measures = Map.of();
  }

  public static GeoJsonContext empty() {
    return new GeoJsonContext(GeoJsonProfile.AUTO, null, Map.of());
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("profile", profile == null ? null : profile.name());
    map.put("coordRefSys", coordRefSys);
    map.put("measures", measures);
    return map;
  }

  @SuppressWarnings("unchecked")
  public static GeoJsonContext fromMap(Map<String, Object> map) throws GeometryCodecException {
    Object name = map.get("profile");
    GeoJsonProfile profile = GeoJsonProfile.AUTO;
    if (name != null) {
      try {
        profile = GeoJsonProfile.valueOf(String.valueOf(name));
      } catch (IllegalArgumentException exception) {
        throw new GeometryCodecException(
            GeometryCodecErrorCode.GC_INVALID_CONTEXT, "Unknown GeoJSON context profile: " + name);
      }
    }
    Object measures = map.get("measures");
    if (measures != null && !(measures instanceof Map))
      throw new GeometryCodecException(
          GeometryCodecErrorCode.GC_INVALID_CONTEXT, "GeoJSON context measures must be an object");
    return new GeoJsonContext(profile, map.get("coordRefSys"), (Map<String, Object>) measures);
  }
}
