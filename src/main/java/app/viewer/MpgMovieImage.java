/*
 * Supplies the frame for an MPEG movie entry: decodeFrame runs a MovieExporter action on the
 * source, installs it there, and returns a 512 by 512 black card with a centred localized caption,
 * a striped top band and a circled play triangle. createOverlay draws that card once into a static
 * image and hands the same object to every later caller.
 */
package app.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.StringTokenizer;

/**
 * Utility class to create a black placeholder image with a start button
 * for MPEG movies.
 */
public class MpgMovieImage extends FrameDecoder{

	private static BufferedImage cachedImage = null;
	
	@Override
	public void applyModality(DicomImage image) {
		image.setInterpolationBits( 8 );
		image.setInterpolation( 2 );
	}

	/**
	 * Creates an "mpg start" image.
	 */
	public MpgMovieImage() {
		super();
	}

	@Override
	public RenderedImage decodeFrame(DicomImage source) throws LoadException {
		BufferedImage sourceImage = null;
		
		// make an image with a start icon in the middle.
		try {
			ImageAction ia = new MovieExporter();
			ia.apply( source );
			source.setTransformed( true );
			source.setAction( ia );
			sourceImage = MpgMovieImage.createOverlay(source);
		}
		catch(Throwable t) {
			t.printStackTrace();
			// OutOfMemoryError passes through unchanged; any other Throwable, other Errors
			// included, becomes a LoadException carrying only its message.
			if(t instanceof OutOfMemoryError)
				throw (OutOfMemoryError)t;
			throw new LoadException( t.getMessage() );
		}
		return sourceImage;
	}

	/**
	 * Creates the placeholder image once and returns the cached copy afterwards.
	 * 
	 * @param image
	 * @return the shared placeholder image
	 */
	public static synchronized BufferedImage createOverlay(DicomImage image) {
		// Return the cached copy if it exists
		if(MpgMovieImage.cachedImage != null)
			return MpgMovieImage.cachedImage;
		
		// The size is fixed and the DicomImage argument is never read, so every source shares one
		// card.
		int width = 512;
		int height = 512;

		MpgMovieImage.cachedImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		Graphics2D g2d = MpgMovieImage.cachedImage.createGraphics();
		
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		g2d.setColor( java.awt.Color.BLACK );
		g2d.setBackground( java.awt.Color.BLACK );
		g2d.fillRect( 0, 0, width, height );
		g2d.setColor( Color.WHITE );
		g2d.drawRect( 0, 0, width-1, height-1 );
		
		String str = Messages.getPrimaryLogger().getString("textOverlay.mpgMovieImageTextLabel"); //$NON-NLS-1$
		StringTokenizer st = new StringTokenizer(str, "\n"); //$NON-NLS-1$
		Font font = new Font("Dialog", Font.BOLD, 20); //$NON-NLS-1$
		g2d.setFont( font );
		FontMetrics fm = g2d.getFontMetrics(font);
		int swidth = 0;
		int sheight = 0;
		while( st.hasMoreTokens() ) {
			int sw = fm.stringWidth( st.nextToken() );
			if(sw > swidth)
				swidth = sw;
			sheight += (fm.getAscent() + fm.getDescent());
		}
		g2d.setColor( Color.WHITE );
		st = new StringTokenizer(str, "\n"); //$NON-NLS-1$
		// drawString takes a baseline, so the block is centred by its total height: two lines of
		// 24 pixels give sheight 48 and a first baseline at 232.
		int y = (height/2) - (sheight/2);
		while( st.hasMoreTokens() ) {
			String t = st.nextToken();
			int x = (width - fm.stringWidth(t))/2;
			g2d.drawString( t, x, y );
			y += (fm.getAscent() + fm.getDescent());
		}
		
		Stroke s = g2d.getStroke();
		g2d.drawRect(0, 0, width-1, 25);
		g2d.setStroke( new BasicStroke(20) );
		g2d.setClip(0, 0, width, 25);
		// With the clip at the top 25 rows, each 20-pixel line from (xpos+30, 0) to (xpos, 30)
		// shows as a slanted stripe, one every 60 pixels.
		for(int xpos=0; xpos < width; xpos+=60) {
			g2d.drawLine(xpos+30, 0, xpos, 30);
		}
		// Restoring stroke and clip is needed here, because under the band clip the play symbol
		// near the bottom would not appear.
		g2d.setStroke( s );
		g2d.setClip(0, 0, width, height);
		g2d.fillPolygon(
				new int[] { (width/2)-15, (width/2)+25, (width/2)-15 },
				new int[] { height-75, height - 50, height - 25 },
				3
		);
		g2d.drawOval(width/2-35, height - 85, 70, 70);
		g2d.dispose();

		return MpgMovieImage.cachedImage;
	}
}
