// Stand-in for the GIS plug-in's geometry value meta, which no registry serves.
package com.atolcd.hop.core.row.value;

import org.apache.hop.core.row.value.ValueMetaBase;

/** Hop value meta for native JTS Geometry values. */
public class ValueMetaGeometry extends ValueMetaBase {
  /** Type id of the stand-in; Hop's own types stay below it. */
  public static final int TYPE_GEOMETRY = 43663879;

  public ValueMetaGeometry(String name) {
    super(name, TYPE_GEOMETRY);
  }
}
