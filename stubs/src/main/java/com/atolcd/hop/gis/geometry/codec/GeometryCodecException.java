// Stand-in for the GIS plug-in's codec exception, which no registry serves.
package com.atolcd.hop.gis.geometry.codec;

public class GeometryCodecException extends Exception {
  private final GeometryCodecErrorCode code;

  public GeometryCodecException(GeometryCodecErrorCode code, String message) {
    super(message);
    this.code = code;
  }

  public GeometryCodecErrorCode code() {
    return code;
  }
}
