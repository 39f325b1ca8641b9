package app.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A custom flow layout that places components according to their common baseline.
 */
public class BaselineFlowLayout extends FlowLayout
{

	/**
	 * When true, every component is stretched to the container's inner height, less the vertical
	 * gaps.
	 */
	private boolean fillHeight = false;

	public BaselineFlowLayout()
	{
		super();
	}

	public BaselineFlowLayout( int align, int hgap, int vgap )
	{
		super( align, hgap, vgap );
	}

	public void setFillHeight( boolean fillHeight )
	{
		this.fillHeight = fillHeight;
	}

	@Override
	public void layoutContainer( Container target )
	{
		synchronized( target.getTreeLock() )
		{
			Insets insets = target.getInsets();
			// Space for a row: container width less the insets and a gap on each side.
			int maxwidth = target.getWidth() - (insets.left + insets.right + getHgap() * 2);
			int maxheight = target.getHeight() - (insets.top + insets.bottom + getVgap() * 2);
			int nmembers = target.getComponentCount();
			int x = 0, y = insets.top + getVgap(), rowh = 0, start = 0;

			boolean ltr = target.getComponentOrientation().isLeftToRight();

			boolean useBaseline = getAlignOnBaseline();
			int[] baseline = null;
			int[] descent = null;

			if( useBaseline )
			{
				baseline = new int[ nmembers ];
				descent = new int[ nmembers ];
			}

			for( int i = 0; i < nmembers; i++ )
			{
				Component m = target.getComponent( i );
				if( m.isVisible() )
				{
					Dimension d = m.getPreferredSize();

					if( fillHeight )
					{
						d.height = maxheight;
					}
					// The size is set before placement because layoutRow reads getWidth and
					// getHeight.
					m.setSize( d.width, d.height );

					if( useBaseline )
					{
						int b = m.getBaseline( d.width, d.height );
						// A negative baseline means the component has none; it is centred in the
						// row instead.
						if( b >= 0 )
						{
							baseline[ i ] = b;
							descent[ i ] = d.height - b;
						}
						else
						{
							baseline[ i ] = -1;
						}
					}

					// The first component of a row is always placed, even when it is wider than
					// maxwidth, so the loop cannot stall.
					if( (x == 0) || ((x + d.width) <= maxwidth) )
					{
						if( x > 0 )
						{
							x += getHgap();
						}
						x += d.width;
						rowh = Math.max( rowh, d.height );
					}
					else
					{
						// The free width passed to layoutRow is the space left after the
						// components already in the row, which drives the alignment offset.
						rowh = layoutRow( target, insets.left + getHgap(), y, maxwidth - x, rowh, start, i, ltr, useBaseline, baseline, descent );
						x = d.width;
						y += getVgap() + rowh;
						rowh = d.height;
						start = i;
					}
				}
			}

			// The last row is flushed here; end is nmembers, and hidden components are skipped in
			// layoutRow.
			rowh = layoutRow( target, insets.left + getHgap(), y, maxwidth - x, rowh, start, nmembers, ltr, useBaseline, baseline, descent );

		}
	}

	private int layoutRow( Container target, int x, int y, int freeWidth, int rowHeight, int start, int end, boolean ltr, boolean useBaseline, int[] baseline, int[] descent )
	{
		switch( getAlignment() )
		{
			case LEFT:
				// LEFT and RIGHT follow screen sides, so under right-to-left the offset flips.
				// LEADING and TRAILING follow the orientation, which is applied when the location
				// is mirrored below.
				x += ltr ? 0 : freeWidth;
				break;
			case CENTER:
				x += freeWidth / 2;
				break;
			case RIGHT:
				x += ltr ? freeWidth : 0;
				break;
			case LEADING:
				break;
			case TRAILING:
				x += freeWidth;
				break;
		}

		int maxAscent = 0;
		int maxDescent = 0;
		int maxHeight = 0;
		int nonBaselineHeight = 0;
		int baselineOffset = 0;

		if( useBaseline )
		{
			for( int i = start; i < end; i++ )
			{
				Component m = target.getComponent( i );
				if( m.isVisible() )
				{
					if( baseline[ i ] >= 0 )
					{
						maxAscent = Math.max( maxAscent, baseline[ i ] );
						maxDescent = Math.max( maxDescent, descent[ i ] );
					}
					else
					{
						nonBaselineHeight = Math.max( m.getHeight(), nonBaselineHeight );
					}
				}
			}
			maxHeight = Math.max( maxAscent + maxDescent, nonBaselineHeight );
			// Baseline components are centred as a block when a non-baseline component is taller.
			// For example, ascent 12 + descent 4 in a 24-high row gives an offset of 4.
			baselineOffset = (maxHeight - maxAscent - maxDescent) / 2;
		}
		else
		{
			maxHeight = rowHeight;
		}

		for( int i = start; i < end; i++ )
		{
			Component m = target.getComponent( i );
			if( m.isVisible() )
			{
				int cy;
				if( useBaseline && baseline[ i ] >= 0 )
				{
					cy = y + baselineOffset + maxAscent - baseline[ i ];
				}
				else
				{
					cy = y + (maxHeight - m.getHeight()) / 2;
				}
				if( ltr )
				{
					m.setLocation( x, cy );
				}
				else
				{
					// Right-to-left mirrors x within the container width.
					m.setLocation( target.getWidth() - x - m.getWidth(), cy );
				}
				x += m.getWidth() + getHgap();
			}
		}

		return maxHeight;
	}

}
