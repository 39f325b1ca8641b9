/*
 * Renders a table cell as a row of status badges for one study. getTableCellRendererComponent sets
 * the cell's padding border, colors and font, and stores the cell value when it is a Study2;
 * paintComponent then draws one icon for each status flag that study reports, left to right. The
 * icons are loaded once in the static block and shared by every instance, and buildLegend builds
 * an HTML key that pairs the same images with localized captions. The renderer is only stamped by
 * the table, so validation, repaint and most property-change notifications are overridden to do
 * nothing.
 */
package app.viewer;

import it.drarivo.imageviewer.widgets.PaddedTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;

import sun.swing.DefaultLookup;

public class StudyStatusRenderer extends JPanel implements TableCellRenderer
{
	/**
	 * Study whose badges paintComponent draws; null means only the background is painted.
	 */
	private Study2 study = null;	
	
	public static final ImageIcon readIcon;
	public static final ImageIcon dictatedIcon;
	public static final ImageIcon transcribedIcon;
	public static final ImageIcon repPresentIcon;
	public static final ImageIcon repCompleteIcon;
	public static final ImageIcon verifiedIcon;
	public static final ImageIcon lockedIcon;
	
	/**
	 * Loaded once per class at scale 1.0; paintComponent only reads these icons.
	 */
	static 
	{
		readIcon = SwingUtils.loadScaledIcon(
				"StudyStatusRead.png", 1.0F);
		dictatedIcon = SwingUtils.loadScaledIcon(
				"StudyStatusDictated.png", 1.0F);
		transcribedIcon = SwingUtils.loadScaledIcon(
				"StudyStatusRepPresent.png", 1.0F);
		repPresentIcon = SwingUtils.loadScaledIcon(
				"StudyStatusRepPresent.png", 1.0F);
		repCompleteIcon = SwingUtils.loadScaledIcon(
				"StudyStatusRepComplete.png", 1.0F);
		verifiedIcon = SwingUtils.loadScaledIcon(
				"StudyStatusVerified.png", 1.0F);
		lockedIcon = SwingUtils.loadScaledIcon(
				"StudyStatusLocked.png", 1.0F);
	}	
	
	/**
	 * Returned by resolveBorder when a security manager is installed and the look and feel
	 * supplies no no-focus border.
	 */
	private static final Border fallbackBorder = new EmptyBorder(1, 1, 1, 1);
	private static final Border defaultEmptyBorder = new EmptyBorder(1, 1, 1, 1);
	/**
	 * Protected and mutable; resolveBorder treats it as unchanged only while it is null or still
	 * refers to defaultEmptyBorder.
	 */
	protected static Border defaultBorder = defaultEmptyBorder;
	
	/**
	 * Colors set through the public setters; per-cell colors are written through super so these
	 * keep the application's choice for unselected rows.
	 */
	private Color customForeground;	
	private Color customBackground;	
	
	public StudyStatusRenderer()
	{
		super();
		setOpaque(true);		
		// The border is resolved once here, from the look and feel in effect at construction.
		setBorder(resolveBorder());
		setName("Table.cellRenderer");			
	}	
	
	/**
	 * Resolves each badge image to a classpath URL string and emits one "image = caption" line per
	 * status, in the order paintComponent draws them. A missing image makes getResource return
	 * null, and toString then throws NullPointerException.
	 */
	public static String buildLegend()
	{
		String readImgUrl = StudyStatusRenderer.class.getResource(
				"/it/drarivo/imageviewer/images/StudyStatusRead.png").toString();
		String dictatedImgUrl = StudyStatusRenderer.class.getResource(
				"/it/drarivo/imageviewer/images/StudyStatusDictated.png").toString();
		String transcribedImgUrl = StudyStatusRenderer.class.getResource(
				"/it/drarivo/imageviewer/images/StudyStatusRepPresent.png").toString();
		String repPresentImgUrl = StudyStatusRenderer.class.getResource(
				"/it/drarivo/imageviewer/images/StudyStatusRepPresent.png").toString();
		String repCompleteImgUrl = StudyStatusRenderer.class.getResource(
				"/it/drarivo/imageviewer/images/StudyStatusRepComplete.png").toString();
		String verifiedImgUrl = StudyStatusRenderer.class.getResource(
				"/it/drarivo/imageviewer/images/StudyStatusVerified.png").toString();
		String lockedImgUrl = StudyStatusRenderer.class.getResource(
				"/it/drarivo/imageviewer/images/StudyStatusLocked.png").toString();				
		StringBuilder sb = new StringBuilder();
		sb.append("<html>"); 
		sb.append("<img src='");
		sb.append(readImgUrl);
		sb.append("'/> = ");
		sb.append(Messages.getPrimaryLogger().getString("findFrame.worklist.readCaption"));
		sb.append("<br/>");
		sb.append("<img src='");
		sb.append(dictatedImgUrl);
		sb.append("'/> = ");
		sb.append(Messages.getPrimaryLogger().getString("findFrame.worklist.dictatedCaption"));
		sb.append("<br/>");		
		sb.append("<img src='");
		sb.append(transcribedImgUrl);
		sb.append("'/> = ");
		sb.append(Messages.getPrimaryLogger().getString("findFrame.worklist.transcribedCaption"));
		sb.append("<br/>");
		sb.append("<img src='");
		sb.append(repPresentImgUrl);
		sb.append("'/> = ");		
		sb.append(Messages.getPrimaryLogger().getString("findFrame.worklist.repPresentCaption"));
		sb.append("<br/>");		
		sb.append("<img src='");
		sb.append(repCompleteImgUrl);
		sb.append("'/> = ");
		sb.append(Messages.getPrimaryLogger().getString("findFrame.worklist.repCompleteCaption"));
		sb.append("<br/>");
		sb.append("<img src='");
		sb.append(verifiedImgUrl);
		sb.append("'/> = ");
		sb.append(Messages.getPrimaryLogger().getString("findFrame.worklist.verifiedCaption"));
		sb.append("<br/>");		
		sb.append("<img src='");
		sb.append(lockedImgUrl);
		sb.append("'/> = ");
		sb.append(Messages.getPrimaryLogger().getString("findFrame.worklist.lockedForReadingCaption"));
		sb.append("<br/>");		
		sb.append("</html>");
		return sb.toString();
	}
	
	public void setStudy(Study2 study)
	{
		this.study = study;		
	}
	
	/**
	 * With a security manager, the looked-up border is used or else fallbackBorder; otherwise the
	 * looked-up border wins only while defaultBorder is null or the default empty border. For
	 * example, if defaultBorder has been assigned another border, that border is returned even
	 * when the look and feel supplies one, and null comes back when both are null.
	 */
	private Border resolveBorder()
	{
		Border b = DefaultLookup.getBorder(this, ui, "Table.cellNoFocusBorder");
		if (System.getSecurityManager() != null)
		{
			if (b != null)
				return b;
			else
				return fallbackBorder;
		}
		else
		{
			if (b != null && (defaultBorder == null 
					|| defaultBorder == defaultEmptyBorder))
			{
				return b;
			}
			else
			{
				return defaultBorder;
			}
		}			
	}
	
	@Override
	public void setForeground(Color c)
	{
		// Calling super first and then recording the color means a null from updateUI clears the
		// custom color, so the table's colors are used again.
		super.setForeground(c);
		customForeground = c;
	}
	
	@Override
	public void setBackground(Color c)
	{
		super.setBackground(c);
		customBackground = c;
	}	
	
	public void updateUI()
	{
	    super.updateUI();
	    // Resets both custom colors after a look-and-feel change so that colors from the earlier
	    // theme are not kept.
	    setForeground(null);
	    setBackground(null);
	}		
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		Color fg = null;
		Color bg = null;
		// An EmptyBorder with left and right insets of 6 is kept as is; any other border,
		// including the 1-pixel border set in the constructor, is replaced by
		// PaddedTableCellRenderer.padding.
		Border b = getBorder();
		if (b != null && b instanceof EmptyBorder)
		{
    		Insets i = ((EmptyBorder)b).getBorderInsets();
    		if (i.left != 6 || i.right != 6)
    			setBorder(PaddedTableCellRenderer.padding);
		}
		else
			setBorder(PaddedTableCellRenderer.padding);
		
		// The drop counts for this cell only when it targets the cell itself, not an insertion
		// between rows or columns; the cell is then painted as selected, using the drop colors or
		// falling back to the selection colors.
		JTable.DropLocation dropLocation = table.getDropLocation();
		if (dropLocation != null
				&& !dropLocation.isInsertRow()
				&& !dropLocation.isInsertColumn()
				&& dropLocation.getRow() == row
				&& dropLocation.getColumn() == column)
		{
			fg = DefaultLookup.getColor(this, ui, "Table.dropCellForeground");
			bg = DefaultLookup.getColor(this, ui, "Table.dropCellBackground");
			
			isSelected = true;
		}		
		if (isSelected)
		{
			super.setForeground(fg == null ? table.getSelectionForeground() : fg);
			super.setBackground(bg == null ? table.getSelectionBackground() : bg);
		}
		else
		{
			// The alternate color is applied only when the chosen background is null or a
			// UIResource, meaning it came from the look and feel, and only on even rows such as 0,
			// 2 and 4.
			Color backColor = customBackground != null ? customBackground : table.getBackground();
			if (backColor == null || backColor instanceof UIResource)
			{
				// Set the alternate row color if it should be painted.
				// We do this for all unselected rows.			
				Color alternateColor = DefaultLookup.getColor(this, ui, "Table.alternateRowColor");
				if (alternateColor != null && row % 2 == 0)
				    backColor = alternateColor;
			}
			super.setForeground(customForeground != null ? customForeground : table.getForeground());
			super.setBackground(backColor);
		}
		setFont(table.getFont());
		// Focus again should supercede alternate row color.
		if (hasFocus && !isSelected)
		{
		    // Focus colors apply only to editable cells that are not selected, and each is applied
		    // only if the look and feel defines it.
		    if (table.isCellEditable(row, column))
		    {
		        Color col;
		        col = DefaultLookup.getColor(this, ui, "Table.focusCellForeground");
		        if (col != null)
		        {
		            super.setForeground(col);
		        }
		        col = DefaultLookup.getColor(this, ui, "Table.focusCellBackground");
		        if (col != null)
		        {
		            super.setBackground(col);
		        }
		    }
		}		
		// Any other value leaves the previously stored study unchanged.
		if (value instanceof Study2)
		{
			Study2 study = (Study2)value;
			setStudy(study);
		}			
		return this;
	}
	
	/**
	 * Badges start at x = 4, are centered vertically, and each is followed by a 4-pixel gap; a
	 * flag that is off takes no space. For example, with a cell height of 20 and 16x16 icons, y =
	 * (20 - 16) / 2 = 2, the first badge sits at x = 4 and the second at 4 + 16 + 4 = 24.
	 */
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		if (study != null)
		{
			Image badge = null;				
			int h = this.getHeight();
			int x = 4;
			if (study.isStatusRead())
			{
				badge = readIcon.getImage();
				g.drawImage(badge, x, (h - badge.getHeight(null)) / 2, null);
				x += (badge.getWidth(null) + 4);
			}
			if (study.isStatusDictated())
			{
				badge = dictatedIcon.getImage();
				g.drawImage(badge, x, (h - badge.getHeight(null)) / 2, null);
				x += (badge.getWidth(null) + 4);
			}
			if (study.isStatusTranscribed())
			{
				badge = transcribedIcon.getImage();
				g.drawImage(badge, x, (h - badge.getHeight(null)) / 2, null);
				x += (badge.getWidth(null) + 4);
			}
			if (study.isStatusRepPresent())
			{
				badge = repPresentIcon.getImage();
				g.drawImage(badge, x, (h - badge.getHeight(null)) / 2, null);
				x += (badge.getWidth(null) + 4);
			}
			if (study.isStatusRepComplete())
			{
				badge = repCompleteIcon.getImage();
				g.drawImage(badge, x, (h - badge.getHeight(null)) / 2, null);
				x += (badge.getWidth(null) + 4);
			}
			if (study.isStatusVerified())
			{
				badge = verifiedIcon.getImage();
				g.drawImage(badge, x, (h - badge.getHeight(null)) / 2, null);
				x += (badge.getWidth(null) + 4);
			}
			if (study.isStatusLockedForReading())
			{
				badge = lockedIcon.getImage();
				g.drawImage(badge, x, (h - badge.getHeight(null)) / 2, null);
				x += (badge.getWidth(null) + 4);
			}
		}
	}
	
	/**
	 * The second parent is expected to be the table, since the renderer is stamped inside a
	 * CellRendererPane. When the background equals an opaque table's background, the method
	 * reports not opaque, so the inherited painting skips the fill and the table's own fill shows
	 * through.
	 */
	@Override
	public boolean isOpaque()
	{
        Color back = getBackground();
        java.awt.Component p = getParent(); 
        if (p != null)
        {
            p = p.getParent(); 
        }
        // p should now be the JTable. 
        boolean colorMatch = (back != null) && (p != null) && 
            back.equals(p.getBackground()) &&
        			p.isOpaque();
        return !colorMatch && super.isOpaque();
	}
	
	/**
	 * No-ops, because a stamped renderer has no real place in the layout and each repaint comes
	 * from the table.
	 */
	public void invalidate() {}
	public void validate() {}
	public void revalidate() {}
	public void repaint(long tm, int x, int y, int width, int height) {}
	public void repaint(Rectangle r) { }
	public void repaint() {}	
	
	/**
	 * Forwards only the text, labelFor and displayedMnemonic names, plus font or foreground when
	 * the value really changed and an HTML view client property is set; every other notification
	 * is dropped.
	 */
	@Override
	protected void firePropertyChange(String propertyName, Object oldValue,
			Object newValue)
	{
		if (propertyName == "text"
				|| propertyName == "labelFor"
				|| propertyName == "displayedMnemonic"
				|| ((propertyName == "font" || propertyName == "foreground")
						&& oldValue != newValue
						&& (getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey) != null)))
		{
			super.firePropertyChange(propertyName, oldValue, newValue);
		}		
	}

	/**
	 * Drops every boolean property-change notification.
	 */
	public void firePropertyChange(String propertyName, boolean oldValue,
			boolean newValue) {}
}
