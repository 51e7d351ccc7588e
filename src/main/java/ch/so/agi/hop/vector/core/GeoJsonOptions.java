/*
 * Bundles the Feature field options with an overwrite flag; a null features argument is replaced
 * by the Feature defaults, and defaults() starts with overwrite off.
 */
package ch.so.agi.hop.vector.core;

import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureOptions;

/** Options for GeoJSON Feature decoding and encoding. */
public record GeoJsonOptions(GeoJsonFeatureOptions features, boolean overwrite)
    implements FormatOptions {
  public GeoJsonOptions {
    if (features == null) features = GeoJsonFeatureOptions.defaults();
  }

  public static GeoJsonOptions defaults() {
    return new GeoJsonOptions(GeoJsonFeatureOptions.defaults(), false);
  }
}
