// Stand-in for the GIS plug-in's codec error codes, which no registry serves.
package com.atolcd.hop.gis.geometry.codec;

public enum GeometryCodecErrorCode {
  GC_INVALID_JSON,
  GC_INVALID_GEOMETRY,
  GC_UNSUPPORTED_GEOMETRY,
  GC_INVALID_CONTEXT,
  GC_LIMIT_EXCEEDED
}
