/*
 * Callback that receives a rectangle measure tool and a screen rectangle when a repaint is
 * requested.
 */
package app.viewer;

import java.awt.Rectangle;

public interface RepaintListener {
  void onRepaintRequested (RectangleMeasure tool, Rectangle rect);
}
