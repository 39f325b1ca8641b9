/*
 * Stands in for a real image decoder: it runs a FileBackedFetcher on the frame, marks the frame as
 * transformed, and returns a fixed 512x512 RGB image. That image holds a localized message, a
 * white border, a top band and a triangle inside a circle. It is drawn once into a static cache by
 * a synchronized static method and then shared by every frame and instance.
 */
package app.viewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.StringTokenizer;

/**
 * Creates an image that contains a message (placeholder)
 */
public class PlaceholderImageReader extends FrameDecoder {

  /**
   * Holds the single shared placeholder; once built it is returned as is, so every caller gets the
   * same BufferedImage object.
   */
  private static BufferedImage placeholderCache = null;

  /**
   * Constructor
   */
  public PlaceholderImageReader() {
    super();
  }

  /**
   * Overridden method
   */
  @Override
  public void applyModality(DicomImage frameDecoder) {

    frameDecoder.setInterpolationBits(8);
    frameDecoder.setInterpolation(2);
  }

  /**
   * Overridden method
   */
  @Override
  public RenderedImage decodeFrame(DicomImage frameDecoder) throws LoadException {

    RenderedImage image = null;

    try {
      ImageAction frameFetcher = new FileBackedFetcher();
      // The fetcher is applied and attached to the frame before the image is built.
      frameFetcher.apply(frameDecoder);

      frameDecoder.setTransformed(true);
      frameDecoder.setAction(frameFetcher);

      image= createPlaceholderImage(frameDecoder); 

    } catch (Throwable e) {
      e.printStackTrace();

      // OutOfMemoryError is rethrown unchanged; every other failure becomes a LoadException
      // carrying its message.
      if (e instanceof OutOfMemoryError) {
        throw (OutOfMemoryError)e;
      
      } else {
        throw new LoadException(e.getMessage());
      }
    }

    return image;
  }

  /**
   * 
   * @return the cached placeholder BufferedImage
   */
  public synchronized static BufferedImage createPlaceholderImage(DicomImage frameDecoder) {

    // After the first call, the cached image is returned without redrawing.
    if (placeholderCache != null) {
      return placeholderCache;
    }

    int width = 512;
    int height = 512;

    placeholderCache = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

    // Render the text
    Graphics2D g = placeholderCache.createGraphics();

    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setColor(Color.BLACK);
    g.setBackground(Color.BLACK);
    g.fillRect(0, 0, width, height);
    g.setColor(Color.WHITE);
    g.drawRect(0, 0, width-1, height-1);

    String message = Messages.getPrimaryLogger().getString("textOverlay.pdfDocImageTextLabel");

    // Lines are split on newline; StringTokenizer skips empty lines, so blank lines add no height.
    StringTokenizer st = new StringTokenizer(message, "\n");
    Font f = new Font("Dialog", Font.BOLD, 20);
    FontMetrics fm = null;

    g.setFont(f);
    fm = g.getFontMetrics(f);

    // Compute the bounding box for the message
    int tw = 0;
    int th = 0;

    while (st.hasMoreTokens()) {
      int w = fm.stringWidth(st.nextToken());

      if (w > tw) {
        tw = w;
      }

      th += fm.getAscent() + fm.getDescent();
    }

    // Center the message
    g.setColor(Color.WHITE);
    st = new StringTokenizer(message, "\n");

    // Starts the first baseline half the block height above center; three lines of 24 pixels give
    // th 72 and y = 256 - 36 = 220.
    int y = height/2 - th/2;

    while (st.hasMoreTokens()) {
      String line = st.nextToken();
      // Centers each line on its own width; a 200-pixel line gets x = (512 - 200) / 2 = 156.
      int x = (width-fm.stringWidth(line))/2;
      g.drawString(line, x, y);
      y += fm.getAscent() + fm.getDescent();
    }

    g.fillRect(0, 0, width-1, 25);
    // Draws a triangle with vertices (241,437), (281,462) and (241,487) inside a 70-pixel circle
    // centered at (256,462).
    g.fillPolygon(new int[] {width/2-15, width/2+25, width/2-15}, new int[] {height-75, height-50, height-25}, 3);
    g.drawOval(width/2-35, height-85, 70, 70);
    g.dispose();

    return placeholderCache;
  }
}
