package ch.so.agi.hop.vector.core.geojson;

/** A fault in the value of one Hop field; the field's name leads the message. */
public class GeoJsonFieldException extends IllegalArgumentException {
  public GeoJsonFieldException(String field, String message, Throwable cause) {
    super("Field " + field + ": " + message, cause);
  }
}
