// Stand-in for the GIS plug-in's GeoJSON profiles, which no registry serves.
package com.atolcd.hop.gis.geometry.codec;

public enum GeoJsonProfile {
  AUTO,
  RFC7946,
  LEGACY2008,
  JSONFG10
}
