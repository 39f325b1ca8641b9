/*
 * Lays out a printable page: a grid of image cells inside margins, with an optional header and
 * footer, each made of text, a logo image or both. Page size and margins are kept in millimetres.
 * On screen, fitToContainer scales the page to the model container's pixels and layoutCells places
 * the cells. For printing, getPageFormat and print map the same settings to points. Setters change
 * state only when the value differs, and then relayout, repaint and, for page size, margins,
 * background, frame and grid, notify weakly held OverlayRenderer listeners. The header and footer
 * images are read lazily from their paths and cached until the path changes.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.MultiImagePanel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The panel is both the on-screen preview and the Printable given to a print job, so both paths
 * read the same fields and the same cells list.
 */
public class PrintLayoutPanel2 extends JPanel implements Printable {

  // page size values
  protected double pageWidth           = 210; // in mm
  /**
   * Together with pageWidth this defaults to 210 by 297 mm, which getStandardSizeIndex reports as
   * index 10 ("A4").
   */
  protected double pageHeight          = 297; // in mm

  /**
   * Painted behind the page, applied to every cell and passed to listeners through setStrokeColor
   * when it changes.
   */
  protected Color  backgroundColor     = Color.WHITE;

  /**
   * Only stored, compared and forwarded to listeners through setFillColor; neither paintComponent
   * nor print draws with it here.
   */
  protected Color  frameColor     = Color.WHITE;
  
  // page margin values
  protected double marginTop           = 5; // in mm
  /**
   * All four margins are in millimetres and are scaled by the page size, so 5 mm on a 297 mm page
   * shown 580 px high becomes about 9.8 px.
   */
  protected double marginBottom        = 5; // in mm
  protected double marginLeft          = 5; // in mm
  protected double marginRight         = 5; // in mm
  
  
  /**
   * This field and the settings fields down to label are only read by their getters and
   * copySettingsFrom; layout and printing here do not consult them.
   */
  private String             scalingMode               = "CUBIC";  
  
  private String             renderQuality             = "SMOOTH";
 
  private int              gridMode                 = 0 ;
  
  /**
   * dpi
   */
  private int                dpi                      = 300 ;

  /**
   * Like label, a free-form string that is copied between panels but has no effect on drawing in
   * this class.
   */
  private String            printMode                = "NO" ;  
  private String            label                    = "" ;
  
  
  // number of rows and columns for the printing grid
  protected int              rows              = 3;
  /**
   * With rows, sets how many cells layoutCells builds (rows × columns) and how print divides the
   * imageable area.
   */
  protected int              columns           = 2;

  // array of image cells
  protected ArrayList<ImageDisplayPanel>     cells = new ArrayList<ImageDisplayPanel>();  
  
  // header and footer values
  protected boolean headerVisible   = false;
  /**
   * The point size of this font drives both the on-screen header height estimate and the printed
   * font size.
   */
  protected Font    headerFont      = new Font( "Dialog", Font.PLAIN, 12 );
  protected Color   headerColor     = Color.BLACK;
  protected String  headerText      = "Sample sheet header (please modify)";

  /**
   * When both this and headerVisible are set, the header band is as tall as the larger of the text
   * and the image.
   */
  protected boolean headerImageVisible = false;
  /**
   * Target height of the logo in millimetres; the image is scaled uniformly to reach it, so its
   * width follows from its aspect ratio.
   */
  protected double  headerImageHeight  = 10.0;  // height in mm
  protected String  headerImagePath    = "";
  /**
   * Lazy cache filled by loadHeaderImage from headerImagePath; cleared to null when the path
   * changes so the next paint or print reloads it.
   */
  protected BufferedImage  headerImage = null;

  protected boolean footerVisible    = false;
  protected Font    footerFont       = new Font( "Dialog", Font.PLAIN, 12 );
  protected Color   footerColor      = Color.BLACK;
  /**
   * May contain the same bracketed tokens as the header text; replaceTokens fills them from the
   * first non-empty cell's dataset.
   */
  protected String  footerText       = "Sample sheet footer (please modify)";

  protected boolean footerImageVisible = false;
  protected double  footerImageHeight  = 10; // height in mm
  protected String  footerImagePath    = "";
  /**
   * Lazy cache for footerImagePath, handled the same way as headerImage.
   */
  protected BufferedImage  footerImage = null;

  /**
   * Passed to every ImagePanel that layoutCells creates, and asked for its cache in print to
   * configure overlay drawing.
   */
  protected ImageViewer    viewer;
  /**
   * Used as the Container that fitToContainer sizes the page against; every setter that affects
   * geometry refits to it.
   */
  protected ViewerController model;

  // maintained a list of weak references to the listeners to avoid memory leaks
  private final ArrayList<WeakReference<OverlayRenderer>>  listeners = new ArrayList<WeakReference<OverlayRenderer>>();
  
  //---------------------------------------------------------------------------------------------------------------
  
  public PrintLayoutPanel2( ImageViewer viewer, ViewerController model ) {
    // No cells exist yet after construction; they are created by layoutCells, which runs from
    // fitToContainer or setGrid.
    super();    
    this.viewer = viewer;
    this.model = model;
  }

  //---------------------------------------------------------------------------------------------------------------
  
  /**
   * Initialize the print layout panel.
   */
  public void initialize(){    
    // A null layout is needed because layoutCells positions and sizes each cell in pixels; a
    // layout manager would override those bounds.
    this.setLayout( null ); 

    
    // A 3-pixel red line border marks the page edge in the preview; print draws the page directly
    // and does not use this border.
    this.setBorder( BorderFactory.createLineBorder( Color.RED,3 ) );
    // Because setBackgroundColor returns early when the colour is unchanged, this call only takes
    // effect if the field differs from the colour passed.
    setBackgroundColor(this.backgroundColor);
    
  }  
  
  //---------------------------------------------------------------------------------------------------------------
  
  public void copySettingsFrom( PrintLayoutPanel2 other ){
    // Page size is applied before margins and grid so the refits that those setters trigger
    // already use the new page proportions.
    setPageSize( other.pageWidth, other.pageHeight );
    setBackgroundColor( other.backgroundColor );
    setFrameColor( other.frameColor );
    setMargins( other.marginLeft, other.marginRight, other.marginTop, other.marginBottom );
    setGrid( other.rows, other.columns );
    setScalingMode( other.scalingMode );
    setRenderQuality( other.renderQuality );
    setGridMode( other.gridMode );
    setDpi( other.dpi );
    setPrintMode( other.printMode );
    setLabel( other.label );
    setHeaderVisible( other.headerVisible );
    setHeaderFont( other.headerFont );
    setHeaderColor( other.headerColor );
    setHeaderText( other.headerText );
    setHeaderImageVisible( other.headerImageVisible );
    setHeaderImageHeight( other.headerImageHeight );
    // Setting the path through the setter also clears the cached header image, so the copy loads
    // its own image rather than sharing the source's.
    setHeaderImagePath( other.headerImagePath );
    setFooterVisible( other.footerVisible );
    setFooterFont( other.footerFont );
    setFooterColor( other.footerColor );
    setFooterText( other.footerText );
    setFooterImageVisible( other.footerImageVisible );
    setFooterImageHeight( other.footerImageHeight );
    setFooterImagePath( other.footerImagePath );
  }
  
  /**
   * The new panel shares viewer and model with this one but gets its own cells, built when the
   * copied settings trigger a refit; images in the cells are not copied.
   */
  public PrintLayoutPanel2 copy(){
    final PrintLayoutPanel2 newItem = new PrintLayoutPanel2(viewer,model);
    newItem.copySettingsFrom( this );
    return newItem;
  }
  
  /**
   * Returns the controller given to the constructor, the same object fitToContainer measures.
   */
  public ViewerController getModel(){
    return model;
  }
  
  
  //---------------------------------------------------------------------------------------------------------------
  
  public PageFormat getPageFormat(){    
    // Builds a fresh PageFormat each call, so changes made to it by a print dialog reach this
    // panel only through setPageFormat.
    final PageFormat pageFormat = new PageFormat();
    final Paper paper = new Paper();
    // Landscape here means pageWidth is greater than pageHeight; a square page counts as portrait.
    if( getOrientation() == 1 ){ // landscape
      pageFormat.setOrientation(PageFormat.LANDSCAPE);

      // For landscape the paper is described with its short side as width (pageHeight), and the
      // PageFormat orientation rotates it; mm values are turned into inches and then into 72
      // points per inch.
      paper.setSize( getPageHeightInches() * 72.0, getPageWidthInches() * 72.0 );
      // The imageable rectangle is given in the unrotated paper's coordinates, so the top margin
      // is used as x and the left margin as y, with the width and height spans swapped
      // accordingly.
      paper.setImageableArea( getMarginTop()*0.03937007874015748*72.0,
                              getMarginLeft()*0.03937007874015748*72.0,
                              (getPageHeight() - getMarginTop() - getMarginBottom())*0.03937007874015748*72.0,
                              (getPageWidth() - getMarginLeft() - getMarginRight())*0.03937007874015748*72.0 );
      
    }
    else{
      pageFormat.setOrientation(PageFormat.PORTRAIT);

      // Example for 210 × 297 mm: 210 × 0.03937 × 72 ≈ 595.3 pt by 297 × 0.03937 × 72 ≈ 841.9 pt.
      paper.setSize( getPageWidthInches() * 72.0, getPageHeightInches() * 72.0 );
      // With 5 mm margins the imageable area starts at about 14.2 pt and spans 200 mm ≈ 566.9 pt
      // by 287 mm ≈ 813.5 pt.
      paper.setImageableArea( getMarginLeft()*0.03937007874015748*72.0,
                              getMarginTop()*0.03937007874015748*72.0,
                              (getPageWidth() - getMarginLeft() - getMarginRight())*0.03937007874015748*72.0,
                              (getPageHeight() - getMarginTop() - getMarginBottom())*0.03937007874015748*72.0 );
    }
    pageFormat.setPaper(paper);
    return pageFormat;
  }
  
  /**
   * Returns 0 for portrait, 1 for landscape.
   */
  public int getOrientation(){
    // Equal width and height give 0, so a square page is always treated as portrait.
    if( pageHeight >= pageWidth ) return 0;
    else                          return 1;       
  }  
  
  /**
   * Follows the same rule as getOrientation, returning "PORTRAIT" for square pages.
   */
  public String getOrientationName(){
    if( pageHeight >= pageWidth ) return "PORTRAIT";
    else                          return "LANDSCAPE";       
  }
  
  public double getPageWidth() { return pageWidth; }
  public double getPageHeight() { return pageHeight; }
  
  // conversion from mm to inches
  public double getPageWidthInches() { return pageWidth * 0.03937007874015748; }
  /**
   * Multiplying by 0.03937 is dividing by 25.4; 297 mm gives about 11.69 inches.
   */
  public double getPageHeightInches() { return pageHeight * 0.03937007874015748; } 

  /**
   * Returns the index of the closest standard format from the page width and height. 
   * The returned value is -1 if the format is not correlated to a standard format. 
   * Page width and height are considered the same if the values are the same with 2 decimals.
   */
  public int getStandardSizeIndex(){
    // Width and height are sorted into short side and long side below, so the match ignores
    // orientation: 297 × 210 finds the same entry as 210 × 297.
    double wI = pageWidth;
    double hI = pageHeight;
    if( wI > hI ){
      double t = wI;
      wI = hI;
      hI = t;
    }
    
    // 0.01 mm is the tolerance handed to FormatUtil.withinTolerance for each side comparison.
    final double TOL = 1/100.0; 
    
    // Inch sizes are compared after multiplying by 25.4, so 8 × 10 inches is checked as 203.2 ×
    // 254 mm; the order of these tests defines the index values used by setStandardSize and
    // getStandardSizeName.
    if( FormatUtil.withinTolerance( wI,  8.0*25.4, TOL) && FormatUtil.withinTolerance( hI, 10.0*25.4, TOL) ) return 0;
    if( FormatUtil.withinTolerance( wI, 8.5*25.4, TOL) && FormatUtil.withinTolerance( hI, 11.0*25.4, TOL) ) return 1;
    if( FormatUtil.withinTolerance( wI, 10.0*25.4, TOL) && FormatUtil.withinTolerance( hI, 12.0*25.4, TOL) ) return 2;
    if( FormatUtil.withinTolerance( wI, 10.0*25.4, TOL) && FormatUtil.withinTolerance( hI, 14.0*25.4, TOL) ) return 3;
    if( FormatUtil.withinTolerance( wI, 11.0*25.4, TOL) && FormatUtil.withinTolerance( hI, 14.0*25.4, TOL) ) return 4;
    if( FormatUtil.withinTolerance( wI, 11.0*25.4, TOL) && FormatUtil.withinTolerance( hI, 17.0*25.4, TOL) ) return 5;
    if( FormatUtil.withinTolerance( wI, 14.0*25.4, TOL) && FormatUtil.withinTolerance( hI, 14.0*25.4, TOL) ) return 6;
    if( FormatUtil.withinTolerance( wI, 14.0*25.4, TOL) && FormatUtil.withinTolerance( hI, 17.0*25.4, TOL) ) return 7;
    // Entries 8 and 9 are centimetre sizes compared as millimetres, 240 × 240 and 240 × 300.
    if( FormatUtil.withinTolerance( wI, 24.0*10.0, TOL) && FormatUtil.withinTolerance( hI, 24.0*10.0, TOL) ) return 8;
    if( FormatUtil.withinTolerance( wI, 24.0*10.0, TOL) && FormatUtil.withinTolerance( hI, 30.0*10.0, TOL) ) return 9;
    // Entries 10 and 11 compare directly in millimetres (210 × 297 and 297 × 420).
    if( FormatUtil.withinTolerance( wI, 210.0, TOL) && FormatUtil.withinTolerance( hI, 297, TOL) ) return 10;
    if( FormatUtil.withinTolerance( wI, 297.0, TOL) && FormatUtil.withinTolerance( hI, 420, TOL) ) return 11;
    
    // Any size outside the table, for example 200 × 300 mm, yields -1.
    return -1; 
  }
  
  /**
   * Maps the index from getStandardSizeIndex to a name; -1 and any index outside 0–11 fall through
   * to "A4".
   */
  public String getStandardSizeName(){
    final int idx = getStandardSizeIndex();
    switch (idx) {
      case 0:  return "8INX10IN";
      case 1:  return "8_5INX11IN";
      case 2:  return "10INX12IN";
      case 3:  return "10INX14IN";
      case 4:  return "11INX14IN";
      case 5:  return "11INX17IN";
      case 6:  return "14INX14IN";
      case 7:  return "14INX17IN";      
      case 8:  return "24CMX24CM";
      case 9:  return "24CMX30CM";
      case 10:  return "A4";
      case 11:  return "A3";
    }
    
    return "A4";
  }

  public Color getBackgroundColor() { return backgroundColor; }
  
  /**
   * Any colour other than black, including null, is named "WHITE".
   */
  public String getBackgroundColorName(){
    if( ObjectUtil.equalsNullSafe( backgroundColor, Color.BLACK ) ) return "BLACK";
    return "WHITE";
  }
  
  public double getMarginTop() { return marginTop; }
  public double getMarginBottom() { return marginBottom; }
  public double getMarginLeft() { return marginLeft; }
  public double getMarginRight() { return marginRight; }
  
  public int getRows() { return rows; }
  
  public int getColumns() { return columns; }
  
  /**
   * Returns a name for the layout in the form STANDARD\\N,M where 
   * N is the number of columns and M is the number of rows.
   */
  public String getLayoutName(){
    // For 2 columns and 3 rows the result is STANDARD\2,3, since the Java literal "\\" is a single
    // backslash.
    return "STANDARD\\"+columns+","+rows;
  }
  
  public ArrayList<ImageDisplayPanel> getCells(){ return cells; }
  
  /**
   * Cells are scanned in list order, which is row-major as built by layoutCells, so this is the
   * top-left-most cell holding an image; null when every cell is empty.
   */
  public ImageDisplayPanel getFirstNonEmptyCell(){
    for( int i=0; i < cells.size(); i++ ) if( cells.get(i).getDisplayedImage() != null ) return cells.get(i); 
    return null;
  }
  
  /**
   * Produces the rendered image of one cell at its printed size in millimetres, independent of the
   * current screen size.
   */
  public RenderedImage getCellImage( int index ){
    // Indices at or past the end of the cell list give null.
    if( cells != null && index < cells.size() ){
      // The cell size is the printable span divided evenly by columns and rows; header and footer
      // bands are not subtracted here. For A4 with 5 mm margins in a 2 × 3 grid this gives 100 ×
      // 95.67 mm.
      final double cellW = ( this.getPageWidth() - this.getMarginLeft() - this.getMarginRight() ) / this.getColumns(); // mm
      final double cellH = ( this.getPageHeight() - this.getMarginTop() - this.getMarginBottom() ) / this.getRows();    // mm
      final Rectangle2D.Double printRect = new Rectangle2D.Double(0,0,cellW,cellH);
      // Both flags are true here, while print passes false for both when rendering the same cells.
      return cells.get(index).renderForPrint( printRect, true, true ); 
    }
    else{
      return null;
    }
  }
  
  /**
   * True also when there are no cells at all.
   */
  public boolean isEmpty(){
    for( int i=0; i < cells.size(); i++ ) if( cells.get(i).getDisplayedImage() != null ) return false; 
    return true;    
  }
  
  public String getScalingMode() { return scalingMode; }
  
  public String getRenderQuality() { return renderQuality; }
  
  public Color getFrameColor() { return frameColor; }

  public String getFrameColorName(){
    if( ObjectUtil.equalsNullSafe( frameColor, Color.BLACK ) ) return "BLACK";
    return "WHITE";
  }
  
  public int getGridMode() { return gridMode; }
  public int getDpi() { return dpi; }
 
  
  public String getPrintMode() { return printMode; }
  
  public String getLabel() { return label; }  
  
  
  // header
  public boolean isHeaderVisible() { return headerVisible; }
  public Font getHeaderFont() { return headerFont; }  
  public Color getHeaderColor() { return headerColor; }
  public String getHeaderText() { return headerText; }
  public boolean isHeaderImageVisible() { return headerImageVisible; }
  public double getHeaderImageHeight() { return headerImageHeight; }
  public String getHeaderImagePath() { return headerImagePath; }
  
  // footer
  public boolean isFooterVisible() { return footerVisible; }  
  public Font getFooterFont() { return footerFont; }
  public Color getFooterColor() { return footerColor; }
  public String getFooterText() { return footerText; }
  public boolean isFooterImageVisible() { return footerImageVisible; }  
  public double getFooterImageHeight() { return footerImageHeight; }
  public String getFooterImagePath() { return footerImagePath; }
  
  //---------------------------------------------------------------------------------------------------------------
  
  /**
   * Set the orientation of the page.
   * The width and height of the page are swapped if required.
   * @param orientation 0 for portrait, 1 for landscape
   */
  public void setOrientation( int orientation ){
    // A swap is needed only when the current shape disagrees with the request; for 210 × 297 and
    // orientation 1 the page becomes 297 × 210, and the call does nothing if the page is already
    // landscape.
    if( ( orientation == 0 && this.pageWidth > this.pageHeight ) ||
        ( orientation == 1 && this.pageWidth < this.pageHeight ) ){
      double t = this.pageWidth;
      // Goes through setPageSize so the refit, repaint and listener notification happen as for any
      // size change.
      this.setPageSize( this.pageHeight, t );
    }
  }  
  
  public void setPageFormat( PageFormat format ){
    // PageFormat sizes are in points; dividing by 72 gives inches, which setPageSizeMm multiplies
    // by 25.4 to store millimetres.
    setPageSizeMm( format.getWidth() / 72.0, format.getHeight() / 72.0 );
    
    // Left and top margins come from the imageable origin; right and bottom are what remains of
    // the page after origin plus imageable span. Example: width 595.28 pt, x 14.17 pt, span 566.93
    // pt gives right ≈ 5 mm.
    setMargins( ( format.getImageableX() / 72.0) * 25.4, 
                ( format.getWidth() / 72.0) * 25.4 - ( format.getImageableX() / 72.0) * 25.4 - ( format.getImageableWidth() / 72.0 ) * 25.4,
                ( format.getImageableY() / 72.0) * 25.4,
                ( format.getHeight() / 72.0) * 25.4 - ( format.getImageableY() / 72.0) * 25.4 - ( format.getImageableHeight() / 72.0 ) * 25.4 );    
  }
  
  /**
   * Set the margins of the page.
   * @param left
   * @param right
   * @param top
   * @param bottom
   */
  public void setMargins( double left, double right, double top, double bottom ){
    // Exact double comparison: only a change in at least one margin causes a refit, repaint and
    // notification.
    if( marginLeft != left || marginRight != right || marginTop != top || marginBottom != bottom ){
      this.marginLeft = left;
      this.marginRight = right;
      this.marginTop = top;
      this.marginBottom = bottom;
      // Margins change the space left for cells, so the page is refitted, which also reruns
      // layoutCells.
      this.fitToContainer( this.model );    
      this.repaint();
      
      // Listeners receive the new margins through drawRectangle after the fields and layout are
      // already updated.
      this.notifyMarginsChanged( marginLeft, marginRight, marginTop, marginBottom );
    }
  }  
  

  public void setPageSize( double pageWidth, double pageHeight ){
    // Unchanged sizes return without refitting or notifying, which also keeps copySettingsFrom
    // cheap when values match.
    if( this.pageWidth != pageWidth || this.pageHeight != pageHeight ){
      this.pageWidth = pageWidth;
      this.pageHeight = pageHeight;
      // A new size changes the page's aspect ratio, so the panel's pixel size and position in the
      // model container are recomputed before repainting.
      this.fitToContainer( this.model );
      this.repaint();
      
      // Listeners get the new size in millimetres through moveTo.
      this.notifyPageSizeChanged( this.pageWidth, this.pageHeight );
    }
  }
  
  /**
   * Parameters are in inches.
   * @param pageWidth
   * @param pageHeight
   */
  public void setPageSizeMm( double pageWidth, double pageHeight ){
    // Multiplies by 25.4 to store millimetres, so 8.5 × 11 becomes 215.9 × 279.4 mm.
    setPageSize( pageWidth * 25.4, pageHeight * 25.4 );
  }  
  
  /**
   * Set standard format index. <br>
   * It also keeps the current orientation of the page.<br>
   * @param standardFormat
   */
  public void setStandardSize( int standardFormat ){    
    // Captured before the switch because the standard sizes below are set in portrait form, which
    // would lose a landscape orientation.
    final boolean landscape = ( getOrientation() == 1 ? true : false );

    // Indices match those of getStandardSizeIndex; 0–7 are given in inches, 8–11 in millimetres.
    switch (standardFormat) {
      case 0:  setPageSizeMm( 8.0, 10.0);   break;
      case 1:  setPageSizeMm( 8.5, 11.0);   break; 
      case 2:  setPageSizeMm(10.0, 12.0);   break; 
      case 3:  setPageSizeMm(10.0, 14.0);   break; 
      case 4:  setPageSizeMm(11.0, 14.0);   break; 
      case 5:  setPageSizeMm(11.0, 17.0);   break;
      case 6:  setPageSizeMm(14.0, 14.0);   break;
      case 7:  setPageSizeMm(14.0, 17.0);   break; 
      case 8:  setPageSize( 24.0 * 10.0, 24.0 * 10.0 );   break; 
      case 9:  setPageSize( 24.0 * 10.0, 30.0 * 10.0 ); break; 
      case 10:  setPageSize( 210, 297 );   break;
      case 11:  setPageSize( 297, 420 );   break;
      // Unknown indices, including -1, fall back to 210 × 297 mm.
      default : setPageSize( 210, 297 ); break;
    }
    
    // Restores landscape by swapping width and height when the page was landscape before the call.
    if( landscape ) setOrientation( 1 );
    
    // Refits and repaints even when setPageSize found the size unchanged and did nothing.
    this.fitToContainer( this.model );    
    this.repaint();

    
  }  
  
  public void setBackgroundColor( Color backgroundColor ){
    // Null-safe comparison, so setting the same colour, or null when already null, causes no
    // repaint or notification.
    if( !ObjectUtil.equalsNullSafe( this.backgroundColor, backgroundColor ) ){
      this.backgroundColor = backgroundColor;
      // Making the panel opaque lets the Swing background fill show the colour behind the cells.
      this.setOpaque(true);
      this.setBackground( backgroundColor );
      // Each existing cell takes the colour too; cells created later by layoutCells get it when
      // they are created.
      for( int i=0; i < cells.size(); i++ ) cells.get(i).setBackground( backgroundColor );    
      for( int i=0; i < cells.size(); i++ ) cells.get(i).setBackground( backgroundColor );    
      this.repaint();

      this.notifyBackgroundChanged( this.backgroundColor );
    }
  }  
  
  /**
   * A grid change only relays out the cells inside the current panel size; the panel's own size
   * and position stay the same.
   */
  public void setGrid( int rows, int columns ){
    if( this.rows != rows || this.columns != columns ){
      this.rows = rows;
      this.columns = columns;
      
      // layoutCells adds cells when the grid grows and releases surplus cells when it shrinks.
      this.layoutCells();
      this.repaint();

      // Listeners receive rows and columns through drawPoint.
      this.notifyGridChanged( this.rows, this.columns );
    }
  }  
      
  /**
   * Plain setter with no repaint, layout or notification; the same holds for renderQuality,
   * gridMode, dpi, printMode and label.
   */
  public void setScalingMode( String mode ) { scalingMode = mode; }
  
   public void setRenderQuality( String renderQ ) { renderQuality = renderQ; }
  
   /**
    * Only a different colour triggers a repaint and a setFillColor notification to listeners.
    */
   public void setFrameColor( Color color ){
     if( !ObjectUtil.equalsNullSafe( this.frameColor, color ) ){
       this.frameColor = color;       
       this.repaint();
       
       this.notifyFrameChanged( this.frameColor );
     }
   } 
   
   public void setGridMode( int mode ) { gridMode = mode; }
  public void setDpi( int value ) { dpi = value; }
  
 
   public void setPrintMode( String p ) { printMode = p; }
   
   public void setLabel( String p ) { label = p; }
   
  // header  
   public void setHeaderVisible( boolean visible ){
     // Showing or hiding the header changes the band height that layoutCells subtracts, hence the
     // refit.
     if( this.headerVisible != visible ){
       this.headerVisible = visible;
       
       // fitToContainer ends in layoutCells, which reads getHeaderHeight, so cells shrink or grow
       // to make room for the header.
       this.fitToContainer( this.model );    
       this.repaint();
     }
   } 
   
   /**
    * The font size feeds the header height estimate, so a new font also refits.
    */
   public void setHeaderFont( Font font ){
     if( !ObjectUtil.equalsNullSafe( this.headerFont, font ) ){
       this.headerFont = font;
       
       this.fitToContainer( this.model );    
       this.repaint();
     }
   }
   
   /**
    * Colour does not affect geometry, so only a repaint is needed.
    */
   public void setHeaderColor( Color color ){
     if( !ObjectUtil.equalsNullSafe( this.headerColor, color ) ){
       this.headerColor = color;
       
       // No refit here, unlike the text and font setters.
       this.repaint();
     }
   }
   
   /**
    * The text itself does not enter getHeaderHeight, which uses only the font size; the refit
    * still runs on every change.
    */
   public void setHeaderText( String text ){
     if( !ObjectUtil.equalsNullSafe( this.headerText, text ) ){
       this.headerText = text;
       
       this.fitToContainer( this.model );    
       this.repaint();
     }
   }
   
   /**
    * Toggling the image can change the header band to the image height when that is taller than
    * the text.
    */
   public void setHeaderImageVisible( boolean visible ){
     if( this.headerImageVisible != visible ){
       this.headerImageVisible = visible;
       
       this.fitToContainer( this.model );    
       this.repaint();
     }
   }
   
   /**
    * Exact comparison of doubles decides whether anything happens.
    */
   public void setHeaderImageHeight( double height ){
     if( this.headerImageHeight != height ){
       this.headerImageHeight = height;
       
       this.fitToContainer( this.model );    
       this.repaint();
     }
   }
   
   /**
    * A new path invalidates the cached image; loading is deferred to the next paintComponent or
    * print.
    */
   public void setHeaderImagePath( String path ){
     if( !ObjectUtil.equalsNullSafe( this.headerImagePath, path ) ){
       this.headerImagePath = path;
       // Without clearing the cache, loadHeaderImage would return early and keep showing the
       // previous file's image.
       this.headerImage = null;
       
       this.fitToContainer( this.model );    
       this.repaint();
     }
   }
   
   // footer
   public void setFooterVisible( boolean visible ){
     // Footer setters mirror the header ones; the footer band is subtracted from the cell area by
     // layoutCells.
     if( this.footerVisible != visible ){
       this.footerVisible = visible;

       this.fitToContainer( this.model );    
       this.repaint();
     }
   } 
   
   /**
    * A font change alters getFooterHeight, so the cells are refitted.
    */
   public void setFooterFont( Font font ){
     if( !ObjectUtil.equalsNullSafe( this.footerFont, font ) ){
       this.footerFont = font;
       
       this.fitToContainer( this.model );    
       this.repaint();
     }
   }
   
   /**
    * Only a repaint, since the colour has no effect on layout.
    */
   public void setFooterColor( Color color ){
     if( !ObjectUtil.equalsNullSafe( this.footerColor, color ) ){
       this.footerColor = color;
       
       this.repaint();
     }
   }
   
   /**
    * Refits on every text change, though getFooterHeight uses only the font size.
    */
   public void setFooterText( String text ){
     if( !ObjectUtil.equalsNullSafe( this.footerText, text ) ){
       this.footerText = text;
       
       this.fitToContainer( this.model );    
       this.repaint();
     }
   }
   
   /**
    * The footer band becomes the larger of the text estimate and the image height when the image
    * is shown.
    */
   public void setFooterImageVisible( boolean visible ){
     if( this.footerImageVisible != visible ){
       this.footerImageVisible = visible;
       
       this.fitToContainer( this.model );    
       this.repaint();
     }
   }   
   
   /**
    * Exact double comparison; only a different height refits.
    */
   public void setFooterImageHeight( double height ) { 
     if( footerImageHeight != height ){
       footerImageHeight = height;
       
       this.fitToContainer( this.model );    
       this.repaint();
     }
   }
   
   /**
    * Clears the cached footer image so the next paint or print reads the new file.
    */
   public void setFooterImagePath( String path ){
     if( !ObjectUtil.equalsNullSafe( this.footerImagePath, path ) ){
       this.footerImagePath = path;
       // loadFooterImage only reads the file when this field is null.
       this.footerImage = null;
       
       this.fitToContainer( this.model );    
       this.repaint();
     }
   }   
       
  //---------------------------------------------------------------------------------------------------------------
  
  /**
   * Highlights the border of the selected cell and resets the border of the others.
   */
  public void selectCell( ImagePanel cell ){
    // Every cell is visited, so exactly the matching cell ends with the focus border and all
    // others with the plain one.
    for( int i=0; i < cells.size(); i++ ) {
      // equalsNullSafe compares the list entry with the given panel rather than comparing
      // references directly.
      if( ObjectUtil.equalsNullSafe( cells.get(i), cell ) )  cells.get(i).setFocusBorder();
      else                                    cells.get(i).setPlainBorder();
    }
  }  
  
  //---------------------------------------------------------------------------------------------------------------
  
  /**
   * Copies the zoom factor and translation of a panel to all cells.
   * @param miCell
   */
  public void applyToCells( ImagePanel miCell ){
    // A null source leaves all cells untouched.
    if( miCell == null ) return;
    
    // Read once from the source so each cell receives the same translation and zoom, including the
    // source cell itself.
    final Point translation     = miCell.getTranslation();
    final float zoomFactor      = miCell.getZoomFactor();
    
    for( int i=0; i < cells.size(); i++ ) {
        // Each cell keeps its own image and is given the shared zoom factor; the translation is
        // set after this call, so the call's own positioning does not remain.
        cells.get(i).setDisplayedImage( cells.get(i).getDisplayedImage(), zoomFactor, false, true );
        // Sets the same pixel offset in every cell, which lines up views only when the cells share
        // a size.
        cells.get(i).setTranslation( translation.x, translation.y );
    }
  }
  
  //---------------------------------------------------------------------------------------------------------------
  
  public void refreshCells(){
    // Each cell is sent resetView in list order; no layout or repaint is done here.
    for( int i=0; i < cells.size(); i++ ) {
        
        cells.get(i).resetView();
       
    }
  }
  
  //---------------------------------------------------------------------------------------------------------------
  
  /**
   * Fills the layout cells with the rendered panel images/thumbnails from a gallery layout.
   * @param displItem source gallery layout
   */
  public void assignImages( DisplayItem displItem ){
    // Copies images from a gallery layout into this page's cells in row-major order, stopping when
    // the page runs out of cells.
    ImageDisplayPanel source, target;
    
    // A gallery of one item (at most one row and one column) is expanded: its single multi-panel's
    // sub-panels fill the cells one by one.
    if( displItem.getRows()<=1 && displItem.getColumns()<=1 ){
      // The single gallery item is read from index 0.
      final MultiImagePanel srcParent = displItem.getMultiPanel( 0 );
      int cellCount = 0;
      int srcIdx = 0;
      
      // Rows and columns of the inner multi-panel set how many source panels are read, so a 2 × 2
      // item fills up to four cells.
      for( int row=0; row < srcParent.getRows(); row++ ){
        for( int col=0; col < srcParent.getColumns();  col++ ){
          // The break leaves only the inner loop; later rows break again at once, so no cell index
          // past the end is read.
          if( cellCount >= cells.size() ) break;
          
          // srcIdx runs in step with cellCount, mapping sub-panel n to cell n.
          source = srcParent.getPanel( srcIdx );
          srcIdx++;
          
          target = cells.get(cellCount);
          cellCount++; 
          // A missing source panel empties the target cell so no image from an earlier assignment
          // remains; zoom is reset to 1.
          if( source != null ) target.setDisplayedImage( source.getDisplayedImage(), 1f, true, true );
          else               target.setDisplayedImage( null, 1f, true, true );
          // Each target is laid out immediately so its view matches the new image.
          target.doLayout();

        }
      }  
    }
    else{
      // With more than one gallery item, each item contributes only its first image panel, one per
      // cell.
      int cellCount = 0;
      int srcIdx = 0;
      
      for( int row=0; row < displItem.getRows(); row++ ){
        for( int col=0; col < displItem.getColumns();  col++ ){
          if( cellCount >= cells.size() ) break;
          
          // getFirstImagePanel may give null, which clears the matching cell below.
          source = displItem.getMultiPanel( srcIdx ).getFirstImagePanel();
          srcIdx++;
          
          target = cells.get(cellCount);
          cellCount++; 
          if( source != null ) target.setDisplayedImage( source.getDisplayedImage(), 1f, true, true );
          else               target.setDisplayedImage( null, 1f, true, true );
          target.doLayout();

        }
      }
      
    }
  }

  /**
   * Fills the layout cells with the rendered panel images from a list of DicomImage objects.
   * @param startIndex the index of the first item in imageList filled into a layout cell
   * @return the image count (the number of added images in the print cells)
   */
  public int fillCells( ArrayList<DicomImage> imageList, int startIndex ){
    // Counts the images actually placed so a caller can advance startIndex by the return value.
    int imageCount = 0;
    ImageDisplayPanel target = null; 
    
    // Runs until the list is used up from startIndex; a startIndex at or past the end places
    // nothing and returns 0.
    for( int i=0; startIndex+i < imageList.size();  i++ ){
      // Stops when the cells are full, so at most cells.size() images are placed. Example: 10
      // images, startIndex 6 and 6 cells place images 6–9 and return 4.
      if( i>=cells.size() ) break;

      target = cells.get(i);
      int index = startIndex+i;
      // Cells past the last image are not cleared and keep whatever they showed before.
      target.setDisplayedImage( imageList.get(index), 1f, true, true );
      target.doLayout();
      imageCount++;
    }
   
    // Equals min(cells.size(), imageList.size() − startIndex) when startIndex is within the list.
    return imageCount;
  }  
    
  //---------------------------------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------
  
  /**
   * Fit the size of the page to a container.<br>
   * @param container
   */
  public void fitToContainer( Container container )
  {
    // compute page proportions
    double pageProperties   = pageWidth / pageHeight;    
    
    // compute container proportions
    Dimension containerSize = container.getSize();
    // The page is fitted to whichever container side limits it: a page relatively wider than the
    // container fits the width, otherwise the height.
    double containerProperties = containerSize.getWidth() / containerSize.getHeight();
    
    // These starting values are always replaced by one of the branches below.
    double printLayoutWidth = 100.0;
    double printLayoutHeight = 100.0;

    // compute page dimension ones the proportions have been computed 
    if ( pageProperties >= containerProperties ){
      // page will be adapted to the container width
      printLayoutWidth = containerSize.getWidth() - 20; // column width margin removed
      // Example: page 297 × 210 (ratio 1.414) in an 800 × 600 container (1.333) fits the width:
      // 780 px wide and 780 / 1.414 ≈ 551.6 px high.
      printLayoutHeight = printLayoutWidth * ( 1.0 / pageProperties );
    }
    else {
      // page will be adapted to the container height
      printLayoutHeight = containerSize.getHeight() - 20; // rows height margin
      // Example: page 210 × 297 (ratio 0.707) in 800 × 600 fits the height: 580 px high and 580 ×
      // 0.707 ≈ 410.1 px wide.
      printLayoutWidth = printLayoutHeight * pageProperties;
    }
    
    // Sizes are truncated to whole pixels, so 410.1 becomes 410.
    Dimension printPageLayoutSize = new Dimension((int)printLayoutWidth, (int)printLayoutHeight);
    // Both size and preferred size are set because the panel is placed by hand and must keep this
    // size in its container.
    this.setSize( printPageLayoutSize );
    this.setPreferredSize( printPageLayoutSize );
    // Centres the page; in the 800 × 600 example the page sits at about (194, 10).
    this.setLocation((int)((containerSize.getWidth() - printLayoutWidth) / 2.0),
        (int)((containerSize.getHeight() -printLayoutHeight) / 2.0));    
    
    // Cells are laid out after the panel has its new size, since layoutCells reads getSize.
    this.layoutCells();
  }  
  
  //---------------------------------------------------------------------------------------------------------------
  
  /**
   * Lays out the cells in the panel.
   *
   */
  public void layoutCells()
  {    
    // All cells are detached and re-added below so the component list always matches the current
    // grid order.
    removeAll();
    validate();
    
    // Pixel geometry depends on the current panel size, so this gives useful positions only after
    // fitToContainer has sized the panel.
    double panelWidth = this.getSize().getWidth(); // in pixel
    double panelHeight = this.getSize().getHeight(); // in pixel    
    // Millimetre margins are turned into pixels by the page-to-panel ratio; top and bottom use the
    // height, left and right the width.
    double topMargin = ( getMarginTop() / pageHeight ) * panelHeight;
    double bottomMargin = ( getMarginBottom() / pageHeight ) * panelHeight;
    double leftMargin = ( getMarginLeft() / pageWidth ) * panelWidth;
    double rightMargin = ( getMarginRight() / pageWidth ) * panelWidth;
    // The header and footer bands in pixels are subtracted from the cell area only vertically.
    double headerHeight = getHeaderHeight();  // pixels
    double footerHeight = getFooterHeight();  // pixels

    // Example: 410 px wide, 5 mm side margins (≈ 9.76 px each), 2 columns give cells ≈ 195.2 px
    // wide.
    final double cellWidth = ( panelWidth - leftMargin - rightMargin ) / columns;
    // Example: 580 px high, ≈ 9.76 px top and bottom, no header or footer, 3 rows give cells ≈
    // 186.8 px high.
    final double cellHeight = ( panelHeight - topMargin - bottomMargin - headerHeight - footerHeight ) / rows;
    
    // Cells are indexed row-major: index = r × columns + c, the order print and assignImages also
    // follow.
    int cellIndex = 0;
    for( int r=0; r < rows; r++){
      for( int c=0; c < columns; c++) {
        // Existing cells are reused in order, so images survive a relayout; new ones are created
        // only for indices past the end of the list.
        if( cellIndex >= cells.size() ) {
          // New cells receive this panel as parent and their index in the grid.
          ImageDisplayPanel cell = new ImagePanel( viewer, this, cellIndex );
          cell.initialize();
          cell.setBackground( backgroundColor );
          cell.setBackground( backgroundColor );
          cells.add( cell );
        }
        // Re-adding after removeAll restores each cell as a child component of this panel.
        this.add( cells.get( cellIndex ) );
        Dimension cellSize = new Dimension((int)cellWidth, (int)cellHeight);
        cells.get( cellIndex ).setSize( cellSize );
        cells.get( cellIndex ).setPreferredSize( cellSize );
        // Cells start after the left margin and below the top margin plus the header band;
        // positions are truncated to whole pixels.
        cells.get( cellIndex ).setLocation( (int)((double)c * cellWidth + leftMargin), 
                                            (int)((double)r * cellHeight + topMargin + headerHeight) );
        // Each cell lays out its own content at the new size straight away.
        cells.get( cellIndex ).doLayout();
        cellIndex++;
      }
    }

    // removes the cells in excess
    while ( cellIndex < cells.size() ) {
      // A surplus cell is released before it leaves the list; the index is not advanced because
      // remove shifts the next surplus cell into place.
      cells.get( cellIndex ).release();
      // The loop ends with cells.size() equal to rows × columns.
      cells.remove( cellIndex );
    }
    
    // Validates after the cells are added back and the surplus removed.
    this.validate();
    
  }
  
  //---------------------------------------------------------------------------------------------------------------
  
  private double getHeaderHeight(){
    // Returns 0 when neither header text nor header image is shown, so layoutCells then gives the
    // full height to the cells.
    double headerHeight = 0.0;
    
    // The same panel-to-page scale as layoutCells, taken from the current panel size.
    double panelWidth = this.getSize().getWidth(); // in pixel
    double panelHeight = this.getSize().getHeight(); // in pixel
    // panelWidth / pageWidth is pixels per millimetre; times 25.4 it is pixels per inch.
    final double mmOverWidth = ( panelWidth / pageWidth ) * 25.4;
    
    // Dividing pixels per inch by 72 gives pixels per point. Example: 410 / 210 × 25.4 / 72 ≈
    // 0.689 px per point.
    final double mmOverPt = mmOverWidth / 72.0;
    
    // The text height is estimated from the font's point size alone, not measured; a 12 pt font on
    // a 410 px page gives 12 × 0.689 × 1.25 ≈ 10.3 px.
    if( isHeaderVisible() ){
      // estimated with font size * 1.25
      headerHeight = getHeaderFont().getSize() * mmOverPt * 1.25;
    }
    
    // The image height is in millimetres and converted with the vertical page ratio: 10 mm on a
    // 297 mm page 580 px high is ≈ 19.5 px.
    if( isHeaderImageVisible() ){
      // The larger of the image and text heights wins, so in the example the header band is ≈ 19.5
      // px.
      final double headerImageHeightPixel = ( headerImageHeight / pageHeight ) * panelHeight;       
      
      // determines the max between image and text height
      if ( headerImageHeightPixel > headerHeight ) headerHeight = headerImageHeightPixel;
    }   
    
    // Pixels, to match the margin values in layoutCells.
    return headerHeight;    
  }
  
  /**
   * Same method as getHeaderHeight, applied to the footer font, visibility and image height.
   */
  private double getFooterHeight(){
    // Stays 0 when no footer text or image is shown.
    double footerHeight = 0.0;
    
    double panelWidth = this.getSize().getWidth(); // in pixel
    double panelHeight = this.getSize().getHeight(); // in pixel
    // Pixels per inch from the horizontal panel-to-page ratio; divided by 72 below for pixels per
    // point.
    final double mmOverWidth = ( panelWidth / pageWidth ) * 25.4;
    
    final double mmOverPt = mmOverWidth / 72.0;
        
    // Estimated as font size × 1.25 in pixels, as for the header.
    if( isFooterVisible() ){
      // estimated with font size * 1.25
      footerHeight = getFooterFont().getSize() * mmOverPt * 1.25;
    }
    
    // The footer image height in millimetres becomes pixels by the vertical ratio; the taller of
    // text and image is kept.
    if( isFooterImageVisible() ){
      final double footerImageHeightPixel = ( footerImageHeight / pageHeight ) * panelHeight; 
      
      // determines the max between image and text height
      if ( footerImageHeightPixel > footerHeight ) footerHeight = footerImageHeightPixel;
    }
    
    return footerHeight;
    
  }
  
  
  //---------------------------------------------------------------------------------------------------------------

  @Override
  public void paintComponent( Graphics g )
  {
    // The Swing background fill runs first; the page colour is then painted over the whole panel
    // below.
    super.paintComponent( g );


    // Dataset of the first non-empty cell; when there is none it stays null and the header and
    // footer tokens are replaced with empty text.
    DicomObject firstDo = null;
    // Header and footer values come only from this first non-empty cell, whatever the other cells
    // show.
    ImageDisplayPanel panelForOverlay = this.getFirstNonEmptyCell();
    if( panelForOverlay != null ) firstDo = panelForOverlay.getDisplayedImage().getDataset();
    
    // The colour and background are saved so they can be restored at the end; drawHeader and
    // drawFooter restore the font themselves.
    Graphics2D g2d = (Graphics2D)g;
    final Color mem = g2d.getColor(); 
    final Color bg = g2d.getBackground();
    // Fills the whole panel, margins included, with the page background colour.
    g2d.setColor( backgroundColor );
    g2d.fillRect(0, 0, this.getWidth(), this.getHeight() );
    
    // The margins are recomputed here the same way as in layoutCells so the header and footer line
    // up with the cells.
    double panelWidth = this.getSize().getWidth(); // in pixel
    double panelHeight = this.getSize().getHeight(); // in pixel
    double topMargin = ( getMarginTop() / pageHeight ) * panelHeight;
    double bottomMargin = ( getMarginBottom() / pageHeight ) * panelHeight;
    double leftMargin = ( getMarginLeft() / pageWidth ) * panelWidth;
    double rightMargin = ( getMarginRight() / pageWidth ) * panelWidth; 
    
    // Pixels per point on screen; it is passed to drawHeader and drawFooter as the factor that
    // shrinks point sizes to the preview scale.
    final double mmOverWidth = ( panelWidth / pageWidth ) * 25.4 / 72.0;

    // Drawing is clipped to the area inside the margins, so header or footer text longer than the
    // page is cut off at the right margin.
    g2d.setClip( new Rectangle2D.Double( leftMargin, topMargin, 
        panelWidth - leftMargin - rightMargin,  panelHeight - topMargin - bottomMargin ));
    
    
    
    // Scale 1 and width 0 apply when no header image is shown or none could be loaded, leaving the
    // text at the left margin.
    double headerImageScaleFactor  = 1.0;
    double headerImageWidthPixel = 0.0;
    if( isHeaderImageVisible() ){
      // Loads the file only when the cache is empty and the path is non-empty.
      loadHeaderImage();
      if( headerImage != null ){
        // The image's pixel height is read as if it were panel pixels and turned into millimetres.
        // Example: 100 px on a 580 px panel for a 297 mm page is ≈ 51.2 mm.
        final double headerImageHeightMm = headerImage.getHeight() / panelHeight * pageHeight;
          
        // Scale that makes the image headerImageHeight millimetres tall: 10 / 51.2 ≈ 0.195 in the
        // example.
        headerImageScaleFactor = headerImageHeight / headerImageHeightMm;
        // The scaled width shifts the header text right so it starts after the logo; 300 px ×
        // 0.195 ≈ 58.6 px.
        headerImageWidthPixel = headerImage.getWidth() * headerImageScaleFactor;
      }
    }
    
    // Tokens in the header text are replaced with values from the first dataset before drawing.
    if( isHeaderVisible() )
    {
      // draws the header text
      drawHeader( replaceTokens( headerText, firstDo ), g2d, leftMargin + headerImageWidthPixel, topMargin, mmOverWidth );
    }
    // The image is drawn after the text, at the top-left corner of the margin box.
    if( isHeaderImageVisible() && headerImage != null ){
      drawImage( g2d, headerImage, leftMargin, topMargin, headerImageScaleFactor );
    }

    
    // Footer values default to no scaling and zero size, so without an image the text starts at
    // the left margin and nothing is offset.
    double footerImageScaleFactor = 1.0;
    double footerImageWidthPixel = 0.0;
    double footerImageHeightPixel = 0.0;
    // The footer image is loaded and scaled the same way as the header image.
    if( isFooterImageVisible() ){
      loadFooterImage();
      if( footerImage != null ){
        // Pixel height read as panel pixels, then converted to millimetres through the
        // page-to-panel ratio.
        final double footerImageHeightMm = footerImage.getHeight() / panelHeight * pageHeight;
        
        // Scale that brings the image to footerImageHeight millimetres.
        footerImageScaleFactor = footerImageHeight / footerImageHeightMm;      
        footerImageWidthPixel = footerImage.getWidth() * footerImageScaleFactor;
        footerImageHeightPixel = footerImage.getHeight() * footerImageScaleFactor;
      }
    }
    
    // The footer baseline is measured upward from the bottom margin edge.
    if( isFooterVisible() )
    {
      // draws the footer text
      drawFooter( replaceTokens( footerText, firstDo ), g2d, leftMargin + footerImageWidthPixel, panelHeight - bottomMargin, mmOverWidth );
    }
    // The footer image is placed so its bottom edge rests on the bottom margin.
    if( isFooterImageVisible() && footerImage != null ){
      // The y position subtracts the scaled image height from the bottom margin line.
      drawImage( g2d, footerImage, leftMargin, panelHeight - bottomMargin - footerImageHeightPixel, footerImageScaleFactor );
    }
    

    // Restores colour and background; the clip set above remains on the Graphics.
    g2d.setColor( mem );
    g2d.setBackground( bg );
  }
  
  //---------------------------------------------------------------------------------------------------------------
  
  public void addListener( OverlayRenderer listener ) {    
    // Access to the list is synchronized because the removal and notify loops lock it while
    // scanning.
    synchronized ( listeners ) {
      // Only a weak reference is stored, so a listener that is otherwise unreachable can be
      // collected and is then purged by the next scan.
      listeners.add( new WeakReference<OverlayRenderer>( listener ) );  
    }
  }

  //---------------------------------------------------------------------------------------------------------------

  public void removeListener( OverlayRenderer listener) {    
    // Scans the list one index at a time under a short lock, purging cleared references as it
    // goes.
    boolean done = false;
    OverlayRenderer ot = null;
    int i = 0;
    // The loop ends at the first matching listener or at the end of the list.
    while( !done ){
      // The lock is taken per step rather than around the whole scan.
      synchronized (listeners) {
        if( i < listeners.size() ) {
          ot = listeners.get( i ).get();
          // A cleared reference is removed and the index is not advanced, because removal shifts
          // the next entry into position i.
          if( ot != null ){
            // Only the first equal entry is removed; a listener added twice keeps its second
            // registration.
            if( ot.equals( listener ) ){
              listeners.remove( i );
              done = true;
            }
            else{
              i++; 
            }
          }
          else{
            // Dead entries before the match are dropped, shrinking the list as a side effect.
            listeners.remove( i );
          }
        }
        else{
          // Reaching the end without a match leaves live listeners unchanged.
          done = true;
        }
      }
    }
  }
  
  //---------------------------------------------------------------------------------------------------------------
  
  protected void notifyPageSizeChanged( double w, double h ){
    // All notify methods share this loop: read one entry under the lock, purge it if cleared, and
    // call the listener after the lock is released.
    boolean done = false;
    OverlayRenderer d = null;
    int i=0;
    // One live listener is called per pass through the loop.
    while( !done ){
      // Holding the lock only while reading the list means a listener's callback does not run
      // while the lock is held.
      synchronized (listeners) {
        if( i < listeners.size() ) {
          d = listeners.get(i).get();
          if( d != null ){
            i++;
          }
          else{
            // Cleared entries are removed without calling anything, and i stays put for the entry
            // that slides into its place.
            listeners.remove(i);
          }
        }
        else{
          // d is reset to null so the last listener is not called a second time after the end is
          // reached.
          done = true; d=null;
        }
      }
      // Each live listener gets the page size in millimetres through moveTo.
      if( d != null )  d.moveTo( this, w, h );
    }
  }
  
  //---------------------------------------------------------------------------------------------------------------
 
  protected void notifyBackgroundChanged( Color c ){
    // Same loop as notifyPageSizeChanged; the background colour is delivered through
    // setStrokeColor.
    boolean done = false;
    OverlayRenderer d = null;
    int i=0;
    while( !done ){
      synchronized (listeners) {
        if( i < listeners.size() ) {
          d = listeners.get(i).get();
          if( d != null ){
            i++;
          }
          else{
            listeners.remove(i);
          }
        }
        else{
          done = true; d=null;
        }
      }
      // Called outside the lock for each listener still reachable.
      if( d != null )  d.setStrokeColor( this, c );
    }
  }
  
  //---------------------------------------------------------------------------------------------------------------

  protected void notifyFrameChanged( Color c ){
    // Same loop; the frame colour is delivered through setFillColor.
    boolean done = false;
    OverlayRenderer d = null;
    int i=0;
    while( !done ){
      synchronized (listeners) {
        if( i < listeners.size() ) {
          d = listeners.get(i).get();
          if( d != null ){
            i++;
          }
          else{
            listeners.remove(i);
          }
        }
        else{
          done = true; d=null;
        }
      }
      // Each live listener receives the new frame colour.
      if( d != null )  d.setFillColor( this, c );
    }
  }
  
  //---------------------------------------------------------------------------------------------------------------
  
  protected void notifyMarginsChanged( double left, double right, double top, double bottom ){
    // Same loop; the four margins in millimetres go to drawRectangle in left, right, top, bottom
    // order.
    boolean done = false;
    OverlayRenderer d = null;
    int i=0;
    while( !done ){
      synchronized (listeners) {
        if( i < listeners.size() ) {
          d = listeners.get(i).get();
          if( d != null ){
            i++;
          }
          else{
            listeners.remove(i);
          }
        }
        else{
          done = true; d=null;
        }
      }
      // Argument order matches setMargins.
      if( d != null )  d.drawRectangle( this, left, right, top, bottom );
    }
  }
    
  //---------------------------------------------------------------------------------------------------------------
  
  protected void notifyGridChanged( int rows, int cols ) {
    // Same loop; rows and columns are delivered through drawPoint.
    boolean done = false;
    OverlayRenderer d = null;
    int i=0;
    while( !done ){
      synchronized (listeners) {
        if( i < listeners.size() ) {
          d = listeners.get(i).get();
          if( d != null ){
            i++;
          }
          else{
            listeners.remove(i);
          }
        }
        else{
          done = true; d=null;
        }
      }
      // Rows come before columns, as in setGrid.
      if( d != null ) d.drawPoint( this, rows, cols );
    }
  }
    
  //---------------------------------------------------------------------------------------------------------------  
  
  @Override
  public int print( Graphics g, PageFormat pageFormat, int pageIndex ) throws PrinterException {

    

    // As in paintComponent, header and footer tokens are taken from the first non-empty cell's
    // dataset, or empty when there is none.
    DicomObject firstDo = null;
    ImageDisplayPanel panelForOverlay = this.getFirstNonEmptyCell();
    // getFirstNonEmptyCell only returns a cell whose displayed image is non-null, so getDataset is
    // called on an image.
    if( panelForOverlay != null ) firstDo = panelForOverlay.getDisplayedImage().getDataset();
    // A fresh settings object is filled through the viewer's cache and later used to paint each
    // cell's overlay.
    DisplaySettings dispSettings = new DisplaySettings(); 
    // Must run before the cell loop, since paintOverlay is called on dispSettings there.
    viewer.getCache().applySettings( dispSettings );

    // Print coordinates are in points, 72 per inch, with the origin at the paper corner.
    Graphics2D g2d = (Graphics2D) g;
    // high quality rendering
    g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
    // Antialiasing and quality hints improve text and image edges on the printed page.
    g2d.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
    g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
  
    // paints the background (the whole page: the PostScript graphics cannot draw images without a clip)
    g2d.setClip( 0, 0, (int)Math.ceil( pageFormat.getWidth() ), (int)Math.ceil( pageFormat.getHeight() ) );
    // Sets the background colour only; the page is assumed white and only a non-white colour is
    // painted below.
    g2d.setBackground( Color.WHITE );

    // paints the printable area background
    final Color memColor = g2d.getColor();
    // Skips filling when the page colour is white.
    if( !backgroundColor.equals( Color.WHITE )) {
      g2d.setColor( backgroundColor );
      g2d.fill( new Rectangle2D.Double( pageFormat.getImageableX(), 
                                        pageFormat.getImageableY(), 
                                        pageFormat.getImageableWidth(),
                                        pageFormat.getImageableHeight() ) );
      g2d.setColor( memColor );
    }
      
    
    // Header image scale and width stay 1 and 0 when no image is shown or loading failed, so the
    // text starts at the imageable origin.
    double headerImageScaleFactor  = 1.0;
    double headerImageWidthMm = 0.0;
    // The image is loaded from its path if not already cached.
    if( isHeaderImageVisible() ){
      loadHeaderImage();
      if( headerImage != null ){
        // The image's pixel count is read as points and converted to millimetres: 100 px gives 100
        // / 72 × 25.4 ≈ 35.3 mm.
        final double headerImageHeightMm = ( (double)headerImage.getHeight() / 72.0 ) * 25.4; 
          
        // Scale that brings the image to headerImageHeight millimetres: 10 / 35.3 ≈ 0.283.
        headerImageScaleFactor =  headerImageHeight / headerImageHeightMm; 
        // Width in the page's point space after scaling, since drawImage applies the same factor:
        // 300 px × 0.283 ≈ 85 pt, which offsets the header text.
        headerImageWidthMm = headerImage.getWidth() * headerImageScaleFactor;
      }
    }
    
    // The footer values default the same way and also track the scaled height, used to stand the
    // image on the bottom edge.
    double footerImageScaleFactor = 1.0;
    double footerImageWidthMm = 0.0;
    double footerImageHeightMm = 0.0;
    if( isFooterImageVisible() ){
      loadFooterImage();
      if( footerImage != null ){
        // Footer pixel height read as points and turned into millimetres, as for the header.
        final double footerImageHeightMm0 = ( (double)footerImage.getHeight() / 72.0 ) * 25.4;        
        
        // Scale for the requested footer image height in millimetres.
        footerImageScaleFactor = footerImageHeight / footerImageHeightMm0; 
           
        // Scaled width offsets the footer text to the right of the logo.
        footerImageWidthMm = footerImage.getWidth() * footerImageScaleFactor;
        // Scaled height sets how far above the bottom edge the image starts.
        footerImageHeightMm = footerImage.getHeight() * footerImageScaleFactor;
      }
    }
    
    // draws the header text
    if( isHeaderVisible() )
      drawHeader( replaceTokens( headerText, firstDo ), g2d, pageFormat.getImageableX()+headerImageWidthMm, pageFormat.getImageableY(),1.0 );
    
    // draws the footer text
    if( isFooterVisible() )
      drawFooter( replaceTokens( footerText, firstDo ), g2d, pageFormat.getImageableX()+footerImageWidthMm, pageFormat.getImageableY() + pageFormat.getImageableHeight(),1.0 );

    // drawImage returns without drawing when the image could not be loaded.
    if( isHeaderImageVisible() ){
      drawImage( g2d, headerImage, pageFormat.getImageableX(), pageFormat.getImageableY(), headerImageScaleFactor );
    }

    // Placed so its bottom rests on the imageable area's bottom edge.
    if( isFooterImageVisible() ){
      // y is the imageable bottom minus the scaled image height.
      drawImage( g2d, footerImage, pageFormat.getImageableX(), pageFormat.getImageableY()+pageFormat.getImageableHeight()-footerImageHeightMm, footerImageScaleFactor );
    }
    
   
    // determines header and footer height
    final double headerTextHeight = measureHeaderText(g2d); // text + logo, in points
    // Both bands are in points and are removed from the height available to the cells.
    final double footerTextHeight = measureFooterText(g2d); // text + logo, in points
    
    
    

    // The whole imageable width is split evenly between columns, so A4 with 5 mm margins and 2
    // columns gives ≈ 283.5 pt per cell.
    final double cellWidth = pageFormat.getImageableWidth() / this.getColumns();  // in points
    // Example with no header or footer and 3 rows: 813.5 / 3 ≈ 271.2 pt per cell.
    final double cellHeight = ( pageFormat.getImageableHeight() - headerTextHeight - footerTextHeight ) / this.getRows();   // in points
    // Kept as a gap on every side of each image within its cell, in the same units as the cell
    // size.
    final double MARKER_SIZE_MM = 1.4173228346456694;
  
    
    // prepares the rectangle to specify the size of the rendered image for this cell
    final Rectangle2D.Double printRect = new Rectangle2D.Double( 0, 0, cellWidth * 0.35277777777777775, cellHeight * 0.35277777777777775 );
    // Cells are read in the row-major order layoutCells built, so the grid must have been laid out
    // after the last setGrid; cells.get fails if fewer than rows × columns exist.
    int cellIndex = 0;

    // One image per cell, drawn at its own position on the same page.
    for( int r= 0; r < this.getRows(); r++){
      for( int c= 0; c < getColumns(); c++) {
    
        // The cell for this row and column, at index r × columns + c.
        final ImageDisplayPanel uni = cells.get( cellIndex );
        // Read so the overlay and the full-size image rectangle can be derived from the cell's
        // image.
        final DicomImage img = uni.getDisplayedImage();
                
        // gets the rendered image of this slot
        final BufferedImage rendImg = uni.renderForPrint( printRect, false, false );
        // A cell that renders nothing is left blank but still counted, keeping later cells in
        // their positions.
        if( rendImg != null ){  
          // The rendered image's size in pixels is the basis for fitting it into the cell.
          final double size0W = rendImg.getWidth();
          final double size0H = rendImg.getHeight();
          double xS = 1.0;
          double yS = 1.0;
          double scale = 1.0;
         
          // scales the image to fit the cell
          final double scaleW = ( cellWidth - 2*MARKER_SIZE_MM ) / size0W;
          // Each axis gets the ratio of space inside the gaps to image size; the smaller one wins
          // so the whole image fits.
          final double scaleH = ( cellHeight - 2*MARKER_SIZE_MM ) / size0H;
          
  
          // A tie picks scaleW, which is the same value. Example: a 1000 × 800 image in 283.5 ×
          // 271.2 pt gives scaleW ≈ 0.281 and scaleH ≈ 0.335, so 0.281 is used.
          if( scaleW <= scaleH ) scale = scaleW;
          if( scaleH < scaleW  ) scale = scaleH;
          
          // Drawn size in points: about 280.6 × 224.5 in the example.
          final double sizeW = size0W * scale;
          final double sizeH = size0H * scale;

          // Centres the image horizontally within the gaps and adds the column offset and the
          // imageable origin.
          final double xPos = c * cellWidth + MARKER_SIZE_MM + ( cellWidth - 2*MARKER_SIZE_MM  - sizeW ) / 2.0 + pageFormat.getImageableX();
          // Centres vertically and shifts down by the header band; in the example the image starts
          // ≈ 1.4 + 21.9 pt below the cell top.
          final double yPos = r * cellHeight + MARKER_SIZE_MM + ( cellHeight - 2*MARKER_SIZE_MM  - sizeH ) / 2.0 + ( pageFormat.getImageableY() + headerTextHeight );
          
          // zoom
          final AffineTransform afTr = AffineTransform.getTranslateInstance( xPos, yPos );    
                    
          // fits the zoom for spatial consistency and prepares the transform object
          afTr.scale( scale, scale );    
                    
          // The part of the image the on-screen cell shows; its origin shifts the overlay's image
          // rectangle so overlays match the printed crop.
          final Rectangle visibleRectOnPanel = uni.getVisibleImageRect();          

          //  zoomed
          final double w = img.getRenderedImage().getWidth() * scale;
          // Full image size scaled to print, used only to describe the image rectangle for the
          // overlay.
          final double h = img.getRenderedImage().getHeight() * scale;
          // Offsets move the full image left and up by the scaled origin of the visible part,
          // relative to the cell's top-left corner.
          final double xOffset = -1 * ( visibleRectOnPanel.x * scale ) + xPos;
          final double yOffset = -1 * ( visibleRectOnPanel.y * scale ) + yPos;
          // Passed with the cell rectangle so overlays can relate image and cell positions in
          // points.
          final Rectangle2D.Double imageRect = new Rectangle2D.Double( xOffset, yOffset, w, h ); // points
          // The printed cell rectangle is the fitted image area, not the full grid cell.
          final Rectangle2D.Double cell = new Rectangle2D.Double( xPos, yPos, sizeW, sizeH );    // points
          // The fitted size converted to millimetres by 0.35278 (25.4 / 72), matching the mm note
          // on this line.
          final Rectangle2D.Double cellCm = new Rectangle2D.Double( 0, 0, sizeW * 0.35277777777777775, sizeH * 0.35277777777777775 );    // mm
          
          // draws the image in this cell
          g2d.drawRenderedImage( rendImg, afTr );

          // draws the overlay of this cell
          dispSettings.paintOverlay( g2d, img, ViewerSettings.getInstance().getOverlayTexts().findByParams( img.getDataset() ),
                                    img, imageRect, cell, cellCm, scale, true );
        }
        // Advanced after every cell, drawn or not, so indices stay aligned with the grid.
        cellIndex++;
      }
    }    
    
    
    
      // pageIndex is not consulted; every call prints the same single layout and reports
      // PAGE_EXISTS.
      return Printable.PAGE_EXISTS;
  }
  
  //---------------------------------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------
  
  private Rectangle2D drawHeader( String text, Graphics2D g2d, double xPos, double yPos, double scaleFactor )
  {
    // The 2-point indent is scaled too, so on screen it shrinks with the preview.
    xPos += 2*scaleFactor;// 2pt margin    
    yPos += 0;

    // saves the previous font and color
    Font memFont = g2d.getFont(); 
    // Font and colour are saved so the caller's Graphics state is unchanged after drawing.
    final Color memColor = g2d.getColor();
    
    // creates a scaled print text (with pt size modified)
    Font headerPrintFont = null;
    // At a scale near 1, as in print, the header font is used as is; otherwise a font of size ×
    // scale is derived, for example 12 × 0.689 ≈ 8.3 on screen.
    if( FormatUtil.withinTolerance(scaleFactor, 1.0, 1/100.0) )
      headerPrintFont = getHeaderFont();
    else
      headerPrintFont = getHeaderFont().deriveFont( (float)( getHeaderFont().getSize() * scaleFactor ) );
    
  
    // The metrics below come from the same font used for drawing, so the baseline matches the
    // glyphs.
    g2d.setFont( headerPrintFont );    
    g2d.setColor( getHeaderColor() );
    
    // Ascent places the baseline so the tallest glyphs start at the top of the band.
    FontMetrics fontMetric = g2d.getFontMetrics( headerPrintFont );
    
    // Baseline sits one ascent plus a scaled 2-point gap below yPos.
    final double baseline = yPos + ( fontMetric.getAscent() + 2*scaleFactor );
       
    // draws the text 
    g2d.drawString( text, (float)xPos, (float)baseline );
        
    // Restored before measuring; the bounds below come from the saved metrics object.
    g2d.setFont( memFont );
    g2d.setColor( memColor );
    
    // getStringBounds gives the size of the text; its position is set on the next line.
    Rectangle2D textRect = fontMetric.getStringBounds( text, g2d );
    // The rectangle is moved to start at xPos and end at the baseline, so descenders fall outside
    // it.
    textRect.setRect(xPos, baseline - textRect.getHeight(), textRect.getWidth(), textRect.getHeight());
    
    return textRect;
    
  }

  /**
   * Mirror of drawHeader for the bottom band, with the baseline measured up from yPos.
   */
  private Rectangle2D drawFooter( String text, Graphics2D g2d, double xPos, double yPos, double scaleFactor )
  {
    // The same scaled 2-point indent from the left edge as the header.
    xPos += 2*scaleFactor;// 2pt margin    
    yPos += 0;

    // saves the previous font and color
    Font memFont = g2d.getFont(); 
    final Color memColor = g2d.getColor();
    
    // creates a scaled print text (with pt size modified)
    Font footerPrintFont = null;
    // Near scale 1 the footer font is used unchanged; otherwise its size is multiplied by the
    // scale.
    if( FormatUtil.withinTolerance(scaleFactor, 1.0, 1/100.0) )
      footerPrintFont = getFooterFont();
    else
      footerPrintFont = getFooterFont().deriveFont( (float)( getFooterFont().getSize() * scaleFactor ) );
    
  
    g2d.setFont( footerPrintFont );    
    g2d.setColor( getFooterColor() );
    
    FontMetrics fontMetric = g2d.getFontMetrics( footerPrintFont );
    
    // Moving up by the descent plus a 2-point gap keeps descenders above the bottom edge passed as
    // yPos.
    final double baseline = yPos - ( fontMetric.getDescent() + 2*scaleFactor );
    
    // draws the text 
    g2d.drawString( text, (float)xPos, (float)baseline );
        
    g2d.setFont( memFont );
    g2d.setColor( memColor );
    
    // Measured with the footer font's metrics, after the Graphics font is restored.
    Rectangle2D textRect = fontMetric.getStringBounds( text, g2d );
    // As for the header, the rectangle ends at the baseline.
    textRect.setRect( xPos, baseline - textRect.getHeight(), textRect.getWidth(), textRect.getHeight() );
    
    return textRect;
    
  }  
  
  //---------------------------------------------------------------------------------------------------------------
  
  private synchronized void loadHeaderImage(){
    // The cache makes repeated paints read the file only once per path.
    if( headerImage != null ) return;
    // An empty path means no image; the flag may still be on, in which case drawing skips the
    // image.
    if( headerImagePath.length() == 0 ) return;
    
    // Any failure, such as a missing file or an unsupported format for which ImageIO.read gives
    // null, ends in the catch and leaves the cache null, so the next paint tries again.
    try {
      // open image
      final BufferedImage b = ImageIO.read( new File( headerImagePath ) );

      // loads it in a new BufferedImage
      headerImage = new BufferedImage( b.getWidth(), b.getHeight(), BufferedImage.TYPE_3BYTE_BGR );
      // The copy is an opaque 3-byte BGR image, so any transparency in the file is flattened.
      final Graphics2D g = headerImage.createGraphics();
      // The white fill under the drawn image makes transparent parts of the logo print as white.
      g.setBackground( Color.WHITE );
      g.setColor( Color.WHITE );
      // The fill extends 5 px past every edge, covering the whole image area.
      g.fillRect( -5,-5, b.getWidth() + 10, b.getHeight() + 10 );
      // Drawn at the origin with no scaling, so the copy has the file's pixel size.
      g.drawRenderedImage( b, AffineTransform.getTranslateInstance( 0,0 ) );
      g.dispose();
    }
    catch( Exception e ) { headerImage = null; e.printStackTrace(); } 
  }
  
  //---------------------------------------------------------------------------------------------------------------
  
  private synchronized void loadFooterImage() {
    // Same caching as the header image: return if loaded or if the path is empty.
    if( footerImage != null ) return;
    // An empty path leaves footerImage null.
    if( footerImagePath.length() == 0 ) return;
    
    // Read failures leave the cache null and print a stack trace, so later paints retry.
    try {
      // open image
      final BufferedImage b = ImageIO.read( new File( footerImagePath ) );

      // loads it in a new BufferedImage
      footerImage = new BufferedImage( b.getWidth(), b.getHeight(), BufferedImage.TYPE_3BYTE_BGR );
      final Graphics2D g = footerImage.createGraphics();
      g.setBackground( Color.WHITE );
      g.setColor( Color.WHITE );
      g.fillRect( -5,-5, b.getWidth() + 10, b.getHeight() + 10 );
      g.drawRenderedImage( b, AffineTransform.getTranslateInstance( 0,0 ) );
      g.dispose();
    }
    catch( Exception e ) { footerImage = null; e.printStackTrace(); }     
    
  }  
  //---------------------------------------------------------------------------------------------------------------

  
  
  private Rectangle2D drawImage( Graphics2D g2d, BufferedImage img, double xPos, double yPos, double scaleFactor )
  {
    // Lets callers pass a cached image that failed to load without checking first.
    if( img == null ) return null;
    
    // Translation first, then scaling, so the image's top-left corner lands at (xPos, yPos) and
    // the pixels are scaled from there.
    final AffineTransform afTr = AffineTransform.getTranslateInstance( xPos, yPos );    
              
    // fits the zoom for spatial consistency and prepares the transform object
    afTr.scale( scaleFactor, scaleFactor );           
    
    // draws the image
    g2d.drawRenderedImage( img, afTr );
    
    // The returned bounds are the scaled size at the given position, in the caller's units.
    return new Rectangle2D.Double( xPos, yPos, img.getWidth() * scaleFactor, img.getHeight() * scaleFactor );
    
  }
  

  /**
   * Substitutes bracketed tokens in header or footer text with values from the dataset; with a
   * null dataset each token becomes an empty string.
   */
  private String replaceTokens( String content, DicomObject dicomObject )
  {
    String patientName = "";
    String pId = "";
    String birthDate = "";
    String studyDescription = "";
    String studyDate = "";
    String studyTime = "";
    String accNumber = "";
    String studyUid = "";
    String modality = "";
    String seriesDescription = "";

    // Values come from the dataset's cached getters; dates and time are formatted through
    // DateValue and TimeElement.
    if( dicomObject!=null ){
      patientName = dicomObject.getPatientNameCached();
      pId = dicomObject.getPatientIdCached();
      birthDate = DateValue.formatDefault( dicomObject.getPatientBirthCached() );
      studyDescription = dicomObject.getStudyDescriptionCached();
      studyDate = DateValue.formatDefault( dicomObject.getStudyDateCached() );
      studyTime = TimeElement.formatTime( dicomObject.getStudyTimeCached() );
      accNumber = dicomObject.getAccessionNumberCached();
      studyUid = dicomObject.getStudyUidCached();
      modality = dicomObject.getModalityCached();
      seriesDescription = dicomObject.getSeriesDescriptionCached();
    }

    // Each token is matched as a regular expression with escaped brackets. Example with no
    // dataset: "[PATIENTNAME] - [STUDYDATE]" becomes " - ". Tokens not listed stay as written.
    return content
       .replaceAll("\\[PATIENTNAME\\]", patientName )
       .replaceAll("\\[PATIENTID\\]", pId )
       .replaceAll("\\[PATIENTBIRTHDATE\\]", birthDate )
       .replaceAll("\\[STUDYDESCR\\]", studyDescription )
       .replaceAll("\\[STUDYDATE\\]", studyDate )
       .replaceAll("\\[STUDYTIME\\]", studyTime )
       .replaceAll("\\[ACCNUMBER\\]", accNumber )
       .replaceAll("\\[STUDYUID\\]", studyUid )
       .replaceAll("\\[MODALITY\\]", modality )
       .replaceAll("\\[SERIESDESCR\\]", seriesDescription);
  }
  
  //---------------------------------------------------------------------------------------------------------------
  
  /**
   * Returns the header height in points or 0 if no header is visible.
   */
  private double measureHeaderText( Graphics2D g )
  {
    // Unlike getHeaderHeight, which estimates from the font size, this measures the text with the
    // print Graphics' font metrics.
    double headerTextHeight = 0.0; // in points
    
    // determines height of the text
    if( isHeaderVisible() ){
      // Measured with the unscaled header font, the same font drawHeader uses in print at scale 1.
      headerTextHeight = g.getFontMetrics( getHeaderFont() ).getStringBounds( headerText, g ).getHeight(); 
    }
    
    // The image height in millimetres is turned into points; the larger of text and image is the
    // band height.
    if( isHeaderImageVisible() ){
      // 10 mm gives 10 / 25.4 × 72 ≈ 28.3 pt.
      final double imageHeightMm = ( headerImageHeight / 25.4 ) * 72.0;
      if( imageHeightMm > headerTextHeight ) headerTextHeight = imageHeightMm;
    }
    
    return headerTextHeight;
  }


  /**
   * Same as measureHeaderText for the footer text, font and image height.
   */
  private double measureFooterText( Graphics2D g )
  {
    // determines height of the text
    double footerTextHeight = 0.0;
    
    // String bounds height of the footer text in the footer font.
    if( isFooterVisible() ){
      footerTextHeight = g.getFontMetrics( getFooterFont() ).getStringBounds( footerText, g ).getHeight(); 
    }
    
    // An image taller than the text decides the footer band height.
    if( isFooterImageVisible() ){
      // Millimetres to points: divide by 25.4 and multiply by 72.
      final double imageHeightMm = ( footerImageHeight / 25.4 ) * 72.0;
      if( imageHeightMm > footerTextHeight ) footerTextHeight = imageHeightMm;
    }
    
    // Zero when neither footer text nor image is shown, leaving that height to the cells.
    return footerTextHeight;
  }
  
  //---------------------------------------------------------------------------------------------------------------
  

  
}
