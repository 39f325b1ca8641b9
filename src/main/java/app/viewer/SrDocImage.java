/*
 * Supplies the frame for an SR document entry: decodeFrame or renderWith installs a ResultHolder
 * action on the source and returns a 512 by 512 black card with a centred localized caption, a
 * solid white top bar and a circled play triangle. createOverlay draws the card once into a static
 * image, ignores its argument, and returns that same object to every caller.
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
 * This class creates a placeholder image for SR documents.
 */
public class SrDocImage extends FrameDecoder {

	private static BufferedImage cachedImage = null;
	
	/**
	 * Creates an "SR Document" start image.
	 */
	public SrDocImage() {
		super();
	}

	@Override
	public RenderedImage decodeFrame(DicomImage source) throws LoadException {
		BufferedImage sourceImage = null;
		try {
			// apply runs before setTransformed and setAction, so if it throws, the source is not
			// marked transformed and the failure surfaces as a LoadException, or unchanged if it
			// is an OutOfMemoryError.
			ImageAction ia = new ResultHolder();
			ia.apply( source );
			source.setTransformed( true );
			source.setAction( ia );
			sourceImage = SrDocImage.createOverlay(source);
		}
		catch(Throwable t) {
			t.printStackTrace();
			if(t instanceof OutOfMemoryError)
				throw (OutOfMemoryError)t;
			throw new LoadException( t.getMessage() );
		}
		return sourceImage;
	}

	/**
	 * 
	 * Applies the <code>ReportItem</code> to the document image for a "preview".
	 * 
	 * @param source
	 * @param item
	 * @return the shared placeholder image
	 * @throws LoadException
	 */
	public RenderedImage renderWith(DicomImage source, ReportItem item) throws LoadException {
		BufferedImage sourceImage = null;
		try {
			// Here the holder receives the item through setResult instead of apply(source); the
			// returned image is still the shared card, so the item does not change what is drawn.
			ResultHolder tqe = new ResultHolder();
			tqe.setResult( item );
			source.setTransformed( true );
			source.setAction( tqe );
			sourceImage = SrDocImage.createOverlay(source);
		}
		catch(Throwable t) {
			t.printStackTrace();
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
		if(SrDocImage.cachedImage != null)
			return SrDocImage.cachedImage;
		
		int width = 512;
		int height = 512;

		SrDocImage.cachedImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		Graphics2D g2d = SrDocImage.cachedImage.createGraphics();
		
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		g2d.setColor( java.awt.Color.BLACK );
		g2d.setBackground( java.awt.Color.BLACK );
		g2d.fillRect( 0, 0, width, height );
		g2d.setColor( Color.WHITE );
		g2d.drawRect( 0, 0, width-1, height-1 );
		
		String str = Messages.getPrimaryLogger().getString("textOverlay.srDocImageTextLabel");
		StringTokenizer st = new StringTokenizer(str, "\n"); //$NON-NLS-1$
		Font font = new Font("Dialog", Font.BOLD, 30); //$NON-NLS-1$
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
		// Baselines are centred as a block: three lines of 36 pixels give sheight 108, so the
		// first baseline sits at 202 and the next at 238.
		int y = (height/2) - (sheight/2);
		while( st.hasMoreTokens() ) {
			String t = st.nextToken();
			int x = (width - fm.stringWidth(t))/2;
			g2d.drawString( t, x, y );
			y += (fm.getAscent() + fm.getDescent());
		}
		
		// Covers a 511 by 25 strip at the top in white, hiding the border along that edge.
		g2d.fillRect(0, 0, width-1, 25);
		// The triangle, with corners (241, 437), (281, 462) and (241, 487), sits inside the
		// 70-pixel circle centred at (256, 462).
		g2d.fillPolygon(
				new int[] { (width/2)-15, (width/2)+25, (width/2)-15 },
				new int[] { height-75, height - 50, height - 25 },
				3
		);
		g2d.drawOval(width/2-35, height - 85, 70, 70);
		g2d.dispose();

		return SrDocImage.cachedImage;
	}

	@Override
	public void applyModality(DicomImage image) {
		image.setInterpolationBits( 8 );
		image.setInterpolation( 2 );
	}
}
