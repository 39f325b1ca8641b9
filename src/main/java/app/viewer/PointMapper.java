package app.viewer;

import java.awt.Point;

/**
 * Maps CAD markers to points.
 */
public interface PointMapper {

  /**
   * Gives the point for a CAD marker; unmapPoint reverses that association.
   */
  public Point mapPoint(CadMarker cm);

  public void unmapPoint(CadMarker cm);
}
