// Stand-in for the GIS plug-in's JSON support, which no registry serves; hands on to Jackson.
package com.atolcd.hop.gis.geometry.codec;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import java.util.Map;

/**
 * Objects keep their key order, arrays are Lists, integers are Integer, Long or BigInteger and
 * decimals BigDecimal. Duplicate keys and trailing text are refused.
 */
public final class JsonSupport {
  private static final ObjectMapper MAPPER =
      JsonMapper.builder()
          .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
          .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
          .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
          .build();

  private JsonSupport() {}

  public static Object parse(String json) throws GeometryCodecException {
    if (json == null)
      throw new GeometryCodecException(GeometryCodecErrorCode.GC_INVALID_JSON, "JSON text is null");
    try {
      return MAPPER.readValue(json, Object.class);
    } catch (JsonProcessingException exception) {
      throw new GeometryCodecException(
          GeometryCodecErrorCode.GC_INVALID_JSON, "Invalid JSON: " + exception.getOriginalMessage());
    }
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> parseObject(String json) throws GeometryCodecException {
    if (!(parse(json) instanceof Map<?, ?> object))
      throw new GeometryCodecException(
          GeometryCodecErrorCode.GC_INVALID_JSON, "A JSON object is required");
    return (Map<String, Object>) object;
  }

  public static String stringify(Object value) throws GeometryCodecException {
    if (value == null) return null;
    try {
      return MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException exception) {
      throw new GeometryCodecException(
          GeometryCodecErrorCode.GC_INVALID_JSON, "Cannot write JSON: " + exception.getMessage());
    }
  }
}
