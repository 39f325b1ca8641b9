/*
 * Shows one reformatted slice plane of a three-plane multi-planar reconstruction as a 2D image
 * panel. It registers with the shared 3D display component and reacts to its events by reslicing
 * the volume through this panel's plane widget. The resliced pixels are wrapped in a newly built
 * DICOM image carrying patient and study fields copied from a reference image. Two line overlays
 * draw the other two planes' intersections and are re-solved on every update. Zooming, rectangle
 * selection and clipping reposition the plane through the display component's setPlanes, which in
 * turn fires the listener callbacks that refresh the image.
 */
package app.viewer;

import it.drarivo.imageviewer.display.MprPanel;
import it.drarivo.imageviewer.display.DisplayComponent;
import it.drarivo.imageviewer.display.DisplayComponentListener;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ComponentEvent;

import vtk.vtkImageData;
import vtk.vtkImageReslice;
import vtk.vtkNeoImagePlaneWidget;

/**
 * Each instance is bound to one plane by the inherited imageIndex, and the code treats 0, 1 and 2
 * as the only planes. initPanel must run before any listener callback or refreshOverlays call,
 * because those use the overlays it creates.
 */
public class MprDisplayPanel
  extends ImageDisplayPanel
  implements DisplayComponentListener
{
  /**
   * Owning MPR container that supplies the shared display component, the sibling panels, the
   * volume and the series bounds; most methods dereference it without a null check.
   */
  private MprPanel session = null;
  /**
   * Intersection line of the first other plane, given overlay id 0; stays null until initPanel
   * runs.
   */
  protected LineAnnotation firstOverlay;
  /**
   * Intersection line of the second other plane, given overlay id 1; stays null until initPanel
   * runs.
   */
  protected LineAnnotation secondOverlay;
  
  private MprActionRegistry2 renderState;
  /**
   * Single handler that receives mouse, motion, wheel and drag-and-drop events; stays null until
   * initPanel, which is why disposePanel checks it.
   */
  protected ViewerInputHandler mouseHandler = null;
    
  public MprDisplayPanel(final ImageViewer viewer, 
			 final MprPanel session, 
			 final int imageIndex) {
    super(viewer, imageIndex);
    this.session = session;
    
    // The registry is built with this panel as its argument, so it exists from construction
    // onward, even before initPanel.
    renderState = new MprActionRegistry2(this);
  }
  
  public MprPanel getSession() {
    return session;
  }
  
  public MprActionRegistry2 getRenderState() {
    return renderState;
  }
    
  @Override
  public void initPanel() {
    super.initPanel();
    
    // The same handler object is attached to all three mouse channels and to the drop target, so
    // every kind of pointer input and every drop reaches one place.
    mouseHandler = new ViewerInputHandler(viewer2, this);
    addMouseListener(mouseHandler);
    addMouseMotionListener(mouseHandler);
    addMouseWheelListener(mouseHandler);
    
    new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, mouseHandler);
    
    // Each panel draws the two planes that are not its own, e.g. panel 1 draws planes 0 and 2; for
    // any index outside 0..2 both stay -1 and are passed on as they are.
    int overlayIndex1 = -1;
    int overlayIndex2 = -1;
    
    if(imageIndex == 0) {
      overlayIndex1 = 1;
      overlayIndex2 = 2;
    }
    else if(imageIndex == 1) {
      overlayIndex1 = 0;
      overlayIndex2 = 2;
    }
    else if(imageIndex == 2) {
      overlayIndex1 = 0;
      overlayIndex2 = 1;
    }
    
    // Overlay ids 0 and 1 are the keys that getOverlay maps back to these two fields.
    firstOverlay = new LineAnnotation(viewer2, 0, this, 
                                          session.getPanel(overlayIndex1));
    secondOverlay = new LineAnnotation(viewer2, 1, this, 
                                          session.getPanel(overlayIndex2));
    
    // Registering here is what makes the frame, hover, layout and selection callbacks below reach
    // this panel; disposePanel undoes it.
    session.getImagePanel().getDisplayComponent().addListener(this);
  }
    
  @Override
  public void disposePanel() {
    super.disposePanel();
    
    // The null check covers a dispose that happens before initPanel ever created the handler.
    if(mouseHandler != null) {
      removeMouseListener(mouseHandler);
      removeMouseMotionListener(mouseHandler);
      removeMouseWheelListener(mouseHandler);
    }
    
    session.getImagePanel().getDisplayComponent().removeListener(this);
  }
  
  /**
   * Returns null when the panel has no session, so callers have to allow for a missing renderer.
   */
  @Override
  public ScreenDisplayPanel getImageRenderer() {
    if(session != null) {
      return session.getScreenPanel();
    }
    return null;
  }
  
  /**
   * The study is the session's volume, or null if no session is attached.
   */
  @Override
  public Study getStudy() {
    Study result = null;
    
    final MprPanel session2 = getSession();
    if(session2 != null) {
      result = session2.getVolume();
    }
    return result;
  }
  
  /**
   * Moves this panel's plane through the given world point, then places the 2D crosshair. Both
   * steps are done with dot products against the plane's normal and the image's row and column
   * axes.
   */
  public void setCrosshairAt(final Point3D point3D)
  {
    final DisplayComponent view = getSession().getImagePanel().getDisplayComponent();
    final vtkNeoImagePlaneWidget planeWidget = view.getPlaneWidget(imageIndex);
    double[] center = planeWidget.GetOrigin();
    double[] normal = planeWidget.GetNormal();

    // posit is the offset of the point from the widget origin along the normal. Example: origin
    // (0,0,0), normal (0,0,1) and point (10,20,30) give posit 30, which setLevel receives.
    double[] diff = new double[3];
    diff[0] = point3D.getX() - center[0];
    diff[1] = point3D.getY() - center[1];
    diff[2] = point3D.getZ() - center[2];

    double posit = diff[0]*normal[0] + diff[1]*normal[1] + diff[2]*normal[2];
    view.setLevel(imageIndex, posit);
    
    // The plane is moved even when no image is loaded; only the crosshair falls back to (-1,-1).
    if (image == null)  {
      setCrossPosition(-1, -1);
      return;
    }
    
    final DicomObject dataset = image.getDataset();
    if (dataset == null) {
      setCrossPosition(-1, -1);
      return;
    }
    
    // Row and column direction vectors are normalised, so the projections below come out in the
    // same units as the image position.
    double rowX = image.getRowX();
    double rowY = image.getRowY();
    double rowZ = image.getRowZ();
    double lengthX = Math.sqrt((rowX * rowX) + (rowY * rowY) + (rowZ * rowZ));
    double axisX = rowX /lengthX;
    double axisY = rowY /lengthX;
    double axisZ = rowZ /lengthX;
    
    double colX = image.getColX();
    double colY = image.getColY();
    double colZ = image.getColZ();
    double lengthY = Math.sqrt((colX * colX) + (colY * colY) + (colZ * colZ));
    double axisX2 = colX /lengthY;
    double axisY2 = colY /lengthY;
    double axisZ2 = colZ /lengthY;
    
    // The offset of the point from the image position is projected onto the row axis (proj) and
    // the column axis (proj2).
    double distX = point3D.getX() - image.getCenterX();
    double distY = point3D.getY() - image.getCenterY();
    double distZ = point3D.getZ() - image.getCenterZ();
    
    double proj = (distX * axisX) + (distY * axisY) +(distZ * axisZ);
    double proj2 = (distX * axisX2)+ (distY * axisY2) + (distZ * axisZ2);
    
    // Dividing by the pixel spacing turns millimetres into pixel offsets; e.g. proj 25 with
    // spacing 0.5 gives 50 pixels.
    double distPixX = proj /image.getPixelSpacingX(0,0);
    double distPixY = proj2 /image.getPixelSpacingY(0,0);
    
    // Points outside the pixel grid, including negative offsets, report (-1,-1) in place of a
    // screen position.
    if((distPixX >= 0 && distPixX < dataset.getRows()) && 
       (distPixY >= 0 && distPixY < dataset.getColumns())) {
      
      // Pixel offsets are scaled by the zoom and shifted by the pan offset, then truncated; 50
      // pixels at zoom 2 with offset 10 gives screen x 110.
      int posX = (int)((distPixX * getZoomFactor()) + getOffsetX());
      int posY = (int)((distPixY * getZoomFactor()) + getOffsetY());
      
      setCrossPosition(posX, posY);
    }
    else {
      setCrossPosition(-1, -1);
    }
  }
  
  
  @Override
  public void componentResized(final ComponentEvent e2) {
    // The panel's size is printed to standard output on every resize.
    System.out.println("ImageDisplayPanelMPR2D resized. Size: " + getSize() + 
                       ", Minimum size: " + getMinimumSize());
    super.componentResized(e2);
    // After the inherited resize handling runs, an uninitialised 3D display component has its view
    // reset, so the first layout pass sets its camera up.
    if(!session.getImagePanel().getDisplayComponent().isInitialized()) {
      session.getImagePanel().getDisplayComponent().resetView();
    }
  }
  
  /**
   * Only the plane that changed is resliced, but the overlays are re-solved on every event,
   * because moving any plane moves its intersection line here. paintImmediately paints
   * synchronously, so this panel updates within the same event.
   */
  @Override
  public void onFrameChanged(final DisplayComponent renderableView, final int index)  {
    if(index == imageIndex) {
      updateSlice();
    }
    
    refreshOverlays(true);
    getSession().getImagePanel().repaint();
    paintImmediately(0, 0, getWidth(), getHeight());
  }
  
  @Override
  public void onHoverChanged(final DisplayComponent renderableView, final int index)  {
    if(index == imageIndex) {
      updateSlice();
    }
    
    refreshOverlays(true);
    getSession().getImagePanel().repaint();
    paintImmediately(0, 0, getWidth(), getHeight());
  }
  
  @Override
  public void onLayoutChanged(final DisplayComponent renderableView, final int index)  {
    if(index == imageIndex) {
      updateSlice();
    }
    
    refreshOverlays(true);
    getSession().getImagePanel().repaint();
    paintImmediately(0, 0, getWidth(), getHeight());
  }
  
  @Override
  public void onFrameChangedAnimated(final DisplayComponent renderableView, 
			     final int index,
			     final boolean redraw)  {
    if(index == imageIndex) {
      updateSlice();
    }
    
    refreshOverlays(true);
    getSession().getImagePanel().repaint();    
    // The synchronous paint happens only when redraw is true; the 3D panel repaint is still queued
    // on every call.
    if(redraw) {
      paintImmediately(0, 0, getWidth(), getHeight());
    }
  }
  
  @Override
  public void onSelectionChanged(final DisplayComponent renderableView, final int index)  {
    if(index == imageIndex) {
      updateSlice();
    }
    
    refreshOverlays(true);
    getSession().getImagePanel().repaint();
    // Unlike the other callbacks, this one queues a normal repaint instead of painting
    // synchronously.
    repaint();
  }
  
  @Override
  public void selectedImageDisplayPanelChanged(final ImageDisplayPanel oldPanel, 
					       final ImageDisplayPanel newPanel) {
    super.selectedImageDisplayPanelChanged(oldPanel, newPanel);
    // When this panel becomes the selected one, the 3D component switches to this plane's mode and
    // renders again at once.
    if(newPanel != null && newPanel.equals(this)) {
      final MprPanel session2 = getSession();
      session2.getImagePanel().getDisplayComponent().setMode(imageIndex);
      session2.getImagePanel().getDisplayComponent().render();
    }
  }

  /************
   * Rendering
   ************/
  
  @Override
  public void windowChanged(final DicomImage image) {
    // Clearing the display component's image for this index follows the new window values set by
    // the superclass call.
    super.windowChanged(image);
    getSession().getImagePanel().getDisplayComponent().clearImage(imageIndex);
    
    // propagate the window to the other views
    for(int i = 0; i < 3; i++) {
      // The same width and level are copied to both sibling panels, so all three planes keep one
      // window; siblings with no displayed image are skipped.
      if(i == imageIndex) {
	continue;
      }
      
      final it.drarivo.imageviewer.display.MprDisplayPanel viewPanel = getSession().getPanel(i);
      if(viewPanel.getDisplayedImage() != null) {
	viewPanel.getDisplayedImage().setWindow(image.getWindowWidth(),
						image.getWindowLevel());
      }
    }
  }
  
  @Override
  public void onRefresh(final DicomImage image) {
  }
  
  @Override
  public void onZoom(final DicomImage image) {
  }
  
  /**
   * Index 0 and 1 match the overlay ids given in initPanel; any other index yields null.
   */
  public LineAnnotation getOverlay(final int index) {
    if(index == 0) {
      return firstOverlay;
    }
    else if(index == 1) {
      return secondOverlay;
    }
    else {
      return null;
    }
  }

  /**
   * Both lines always re-read their geometry from the reslice. When updatePositions is true and
   * both are active, snapping the first onto the second makes them share one midpoint; otherwise
   * each line computes its own midpoint.
   */
  public void refreshOverlays(final boolean updatePositions) {
    firstOverlay.updateFromReslice();
    secondOverlay.updateFromReslice();
    
    if(updatePositions) {
      if(firstOverlay.isActive() && secondOverlay.isActive()) {
        if(firstOverlay.snapToLine(secondOverlay)) {
          secondOverlay.setMidpoint(firstOverlay.getMidpoint());
          secondOverlay.setMidpointValid(true);
        }
	else {
          firstOverlay.updateMidpoint();
          secondOverlay.updateMidpoint();
        }
      }
      else {
        // With at most one active line there is nothing to snap to, so only active lines refresh
        // their midpoints.
        if(firstOverlay.isActive()) {
          firstOverlay.updateMidpoint();
        }
        if(secondOverlay.isActive()) {
          secondOverlay.updateMidpoint();
        }
      }
    }
  }
  
  /**
   * Each overlay is drawn with the same pan offset and zoom as the image, so the lines stay
   * aligned with the pixels.
   */
  private void paintOverlays(final Graphics2D g2) {
    if(firstOverlay != null) {
      firstOverlay.paint(g2, offsetX, offsetY, getZoomFactor());
    }
    if(secondOverlay != null) {
      secondOverlay.paint(g2, offsetX, offsetY, getZoomFactor());
    }
  }
  
  @Override
  public void paintComponent(final Graphics g) {
    super.paintComponent(g);
    
    // With no image lock nothing is drawn over the image painted by the superclass.
    if(imageLock == null) {
      return;
    }
    
    final Graphics2D g2 = (Graphics2D)g;
    
    // Any exception from the overlays is caught and dropped, so the image painted above still
    // shows.
    try {
      paintOverlays(g2);
    }
    catch(Exception e5) {
      // nop
    }
  }
  
  /**
   * Rebuilds the displayed image from the plane widget's current reslice. A missing widget leaves
   * the current image in place.
   */
  public void updateSlice() {
    final vtkNeoImagePlaneWidget planeWidget = 
      session.getImagePanel().getDisplayComponent().getPlaneWidget(imageIndex);
    
    if(planeWidget != null)  {
      getDisplayedImage();
      setImage(createSeriesFromWidget(planeWidget), 1.0f, true, false);
    }
  }
  
  /**
   * Builds a one-frame image from the widget's reslice output. Patient and study fields come from
   * a reference image in the loaded series, and the geometry comes from the reslice axes.
   */
  private DicomImage createSeriesFromWidget(vtkNeoImagePlaneWidget widget)
  {
    final DisplayComponent renderer = session.getImagePanel().getDisplayComponent();
    
    // execute the reslice operation
    vtkImageReslice reslice = widget.GetReslice();
    
    // Limit the output extent to x=0:1000 and y=0:1000
    int[] extent = reslice.GetOutputExtent();
    // If any extent bound exceeds 10000, the output is reset to a single 1001 by 1001 slice before
    // the reslice runs.
    if(extent[0] > 10000 
       || extent[1] > 10000
       || extent[2] > 10000
       || extent[3] > 10000
       || extent[4] > 10000
       || extent[5] > 10000) {
      reslice.SetOutputExtent(0, 1000, 0, 1000, 0, 0);
    }
    
    // Update runs the reslice, so the output read next matches the current plane.
    reslice.Update();
    
    vtkImageData reslicedData = widget.GetResliceOutput();
    int[] resliceExtent = reslicedData.GetExtent();
    
    // VTK extents are inclusive, hence the +1: extent 0..511 gives 512 pixels.
    int width = resliceExtent[1]-resliceExtent[0]+1;
    int height = resliceExtent[3]-resliceExtent[2]+1;
    
    double[] rowDir = new double[3];
    double[] columnDir = new double[3];
    double[] slcDir = new double[3];
    reslice.GetResliceAxesDirectionCosines(rowDir, columnDir, slcDir);
    
    double[] resliceOrigin = reslice.GetResliceAxesOrigin();
    
    double[] resliceSpacing = reslice.GetOutputSpacing();
    
    // The reference image is one near the middle of the series: 10 images give index 4, and a
    // single image gives max(0, -1), which is 0.
    int seriesNumber = Math.max(0, renderer.getController().getSeries().getImageCount()/2 - 1);
    DicomImage oldImage = renderer.getController().getSeries().getImage(seriesNumber);
    oldImage.loadImage();
    DicomObject oldDataset = oldImage.getDataset();

    // The new dataset copies the reference's patient, study, modality, SOP class, bit depth and
    // frame of reference. New series and instance UIDs are generated on each call, so every
    // reslice gets its own identity.
    DicomObject data = new DicomObject();
    data.setNumberOfFrames(1);

    PersonNameValue patientName = new PersonNameValue();
    patientName.setTag("0010,0010");
    patientName.setValueString(oldDataset.getPatientNameCached());
    data.addElement(patientName);

    LongStringValue patientId = new LongStringValue();
    patientId.setTag("0010,0020");
    patientId.setValueString(oldDataset.getPatientIdCached());
    data.addElement(patientId);

    DateValue birthDate = new DateValue();
    birthDate.setTag("0010,0030");
    birthDate.setValueString(oldDataset.getPatientBirthCached());
    data.addElement(birthDate);

    CodeStringValue sex = new CodeStringValue();
    sex.setTag("0010,0040");
    sex.setValueString(oldDataset.getPatientSexCached());
    data.addElement(sex);

    LongStringValue studyDescription = new LongStringValue();
    studyDescription.setTag("0008,1030");
    studyDescription.setValueString(oldDataset.getStudyDescriptionCached());
    data.addElement(studyDescription);

    DateValue studyDate = new DateValue();
    studyDate.setTag("0008,0020");
    studyDate.setValueString(oldDataset.getStudyDateCached());
    data.addElement(studyDate);

    TimeElement studyTime = new TimeElement();
    studyTime.setTag("0008,0030");
    studyTime.setValueString(oldDataset.getStudyTimeCached());
    data.addElement(studyTime);

    UidElement studyUid = new UidElement();
    studyUid.setTag("0020,000D");
    studyUid.setValueString(oldDataset.getStudyUidCached());
    data.addElement(studyUid);

    CodeStringValue modality = new CodeStringValue();
    modality.setTag("0008,0060");
    modality.setValueString(oldDataset.getModalityCached());
    data.addElement(modality);
    
    // Title / Description
    LongStringValue seriesDescription = new LongStringValue();
    seriesDescription.setTag("0008,103E");
    seriesDescription.setValueString("Multi-Planar Reconstruction");
    data.addElement(seriesDescription);

    UidElement seriesUid = new UidElement();
    seriesUid.setTag("0020,000E");
    seriesUid.setValueString(UidElement.generateUid());
    data.addElement(seriesUid);

    UidElement instanceUid = new UidElement();
    instanceUid.setTag("0008,0018");
    instanceUid.setValueString(UidElement.generateUid());
    data.addElement(instanceUid);

    UidElement sopClassUid = new UidElement();
    sopClassUid.setTag("0008,0016");
    sopClassUid.setValueString(oldDataset.getSopClassUidCached());
    data.addElement(sopClassUid);

    CodeStringValue photometric = new CodeStringValue();
    photometric.setTag("0028,0004");
    photometric.setValueString("MONOCHROME2");
    data.addElement(photometric);
    
    // Rows are the reslice height and columns its width, matching the extent arithmetic above.
    UnsignedShortElement rows = new UnsignedShortElement();
    rows.setTag("0028,0010");
    rows.setValues(new int[] { height });
    data.addElement(rows);

    UnsignedShortElement columns = new UnsignedShortElement();
    columns.setTag("0028,0011");
    columns.setValues(new int[] { width });
    data.addElement(columns);

    UnsignedShortElement bitsAllocated = new UnsignedShortElement();
    bitsAllocated.setTag("0028,0100");
    bitsAllocated.setValues(new int[] { oldDataset.getBitsAllocated() });
    data.addElement(bitsAllocated);

    UnsignedShortElement bitsStored = new UnsignedShortElement();
    bitsStored.setTag("0028,0101");
    bitsStored.setValues(new int[] { oldDataset.getBitsStored() });
    data.addElement(bitsStored);

    UnsignedShortElement highBit = new UnsignedShortElement();
    highBit.setTag("0028,0102");
    highBit.setValues(new int[] { oldDataset.getHighBit() });
    data.addElement(highBit);

    DecimalStringValue position = new DecimalStringValue();
    position.setTag("0020,0032");
    // Multi-valued DICOM decimal strings are separated by backslashes; the position is the reslice
    // axes origin.
    position.setValueString(resliceOrigin[0]+"\\"+resliceOrigin[1]+"\\"+resliceOrigin[2]);
    data.addElement(position);

    DecimalStringValue orientation = new DecimalStringValue();
    orientation.setTag("0020,0037");
    // The orientation holds the row direction cosines followed by the column direction cosines
    // from the reslice axes.
    orientation.setValueString(rowDir[0]+"\\"+rowDir[1]+"\\"+rowDir[2]+"\\"+columnDir[0]+"\\"+columnDir[1]+"\\"+columnDir[2]);
    data.addElement(orientation);

    UidElement frameOfReference = new UidElement();
    frameOfReference.setTag("0020,0052");
    frameOfReference.setValueString(oldDataset.getFrameOfReferenceUidRaw());
    data.addElement(frameOfReference);

    DecimalStringValue pixelSpacing = new DecimalStringValue();
    pixelSpacing.setTag("0028,0030");
    // Only the first two output spacings are kept, because the result is one 2D slice.
    pixelSpacing.setValueString(resliceSpacing[0]+"\\"+resliceSpacing[1]);
    data.addElement(pixelSpacing);
    
    DecimalStringValue windowCenter = new DecimalStringValue(); //centre
    windowCenter.setTag("0028,1050");
    windowCenter.setValueString(""+oldDataset.getRescaleIntercept(oldImage.getIndex()));
    data.addElement(windowCenter);

    DecimalStringValue windowWidth = new DecimalStringValue(); //width
    windowWidth.setTag("0028,1051");
    windowWidth.setValueString(""+oldDataset.getRescaleSlope(oldImage.getIndex()));
    data.addElement(windowWidth);
    
    DicomImage newImage = new DicomImage(data);
    newImage.setCurrentFrame(oldImage.getCurrentFrame());
    newImage.setRawOverlayOp(oldImage.getRawOverlayOp());
    
    newImage.setStudyName(session.getVolume().getStudyDescription());
    newImage.setDescription(session.getSeries2().getSeries().getDescription());
        
    // The pixels come from converting the reslice output through the controller. The dataset is
    // attached in both directions, to the image and back to the data object.
    newImage.setImage(renderer.getController().toBufferedImage(reslicedData));
    newImage.setDataset(data);
    data.addFileItem(newImage);
    newImage.setFrameIndex(1);
    newImage.setPixelSize(oldImage.getWidthPixels(), oldImage.getHeightPixels());
    // Window and level come from the plane widget and are truncated to int, e.g. 399.7 becomes
    // 399.
    newImage.setWindow((int)widget.GetWindow(), (int)widget.GetLevel());
    
    // add series to study
    Series series = new Series(getStudy(), "MPR Series");
    // The image is placed in a new "MPR Series" attached to this panel's study before it is
    // returned.
    series.addImage(newImage, false);
    return newImage;
  }
  
  /**
   * Zooming scales this plane in the 3D component instead of the 2D zoom: zoom in passes about
   * 0.909 and zoom out passes 1.1.
   */
  @Override
  public void zoomByStep(final boolean isZoomIn) {
    if(isZoomIn) {
      // 10% zoom
      session.getImagePanel().getDisplayComponent().setImageLevel(imageIndex,  
							     1.0/1.1);
    }
    else {
      // 10% zoom
      session.getImagePanel().getDisplayComponent().setImageLevel(imageIndex,  1.1);
    }    
  }
  
  @Override
  public void resetView() {
  }
  
  @Override
  public void applyRectangle(final RectangleMeasure measure, 
			   final Rectangle selectedArea) {
    // The active edit tool is cleared first, then the selected rectangle is turned into a new
    // plane. The plane is centred on the selection and widened to the panel's aspect ratio.
    setEditTool((EditTool)null);
    
    double[] p0 = new double[3];
    double[] p1 = new double[3];
    double[] p2 = new double[3];

    // display region selection
     p0[0] = image.getCenterX();
     p0[1] = image.getCenterY();
     p0[2] = image.getCenterZ();
    
      // Find the direction of the u axis and scale it to unit length
     p1[0] = image.getRowX();
     p1[1] = image.getRowY();
     p1[2] = image.getRowZ();
    
     double normalizeFactor = Math.sqrt(p1[0] * p1[0] +
                                        p1[1] * p1[1] +
                                        p1[2] * p1[2]);
     p1[0] = p1[0] /normalizeFactor;
     p1[1] = p1[1] /normalizeFactor;
     p1[2] = p1[2] /normalizeFactor;
    
     // Find the direction of the v axis and scale it to unit length
     p2[0] = image.getColX();
     p2[1] = image.getColY();
     p2[2] = image.getColZ();
    
     normalizeFactor = Math.sqrt(p2[0] * p2[0] +
                                 p2[1] * p2[1] +
                                 p2[2] * p2[2]);
      p2[0] = p2[0] /normalizeFactor;
      p2[1] = p2[1] /normalizeFactor;
      p2[2] = p2[2] /normalizeFactor;
      
      // Pixel coordinates become millimetres through the pixel spacing at frame index (0,0).
      double selDx = selectedArea.getX() * image.getPixelSpacingX(0,0);
      double selDy = selectedArea.getY() * image.getPixelSpacingY(0,0);
      double selW = selectedArea.getWidth() * image.getPixelSpacingX(0,0);
      double selH = selectedArea.getHeight() * image.getPixelSpacingY(0,0);
      // fitRatio is computed but not read anywhere below.
      double fitRatio = selW / selH;
      
      // Calculate the coordinates of the top left corner of the selected region
      double[] topLeftCorner = new double[3];
      // The selection's corner is the image position moved selDx along the unit row axis and selDy
      // along the unit column axis.
      topLeftCorner[0] = p0[0] + selDx * p1[0] + selDy * p2[0];
      topLeftCorner[1] = p0[1] + selDx * p1[1] + selDy * p2[1];
      topLeftCorner[2] = p0[2] + selDx * p1[2] + selDy * p2[2];
      
      double ratioX = getPanelWidth() / selW;
      double ratioY = getPanelHeight() / selH;
      double panelRatio = getPanelWidth() / getPanelHeight();
      
      double fitWidth = selW;
      double fitHeight = selH;
      // The smaller of the two panel-to-selection ratios decides which side gets padding. Example:
      // a 400x200 panel and a 100x100 mm selection give ratioX 4 and ratioY 2, so fitWidth becomes
      // 200 mm.
      if(ratioX < ratioY) {
        // fits vertically
        fitHeight = selW / panelRatio;
      }
      else {
        // fits horizontally
        fitWidth = selH * panelRatio;
      }
    
      // virtual coordinates of corner of selected area
      topLeftCorner[0] = topLeftCorner[0] - (fitWidth - selW) /2 * p1[0];
      // Half of the added padding is taken off each side, which keeps the selection centred; in
      // the example the corner moves 50 mm back along the row axis.
      topLeftCorner[1] = topLeftCorner[1] - (fitWidth - selW) /2 * p1[1];
      topLeftCorner[2] = topLeftCorner[2] - (fitWidth - selW) /2 * p1[2];
      
      topLeftCorner[0] = topLeftCorner[0] - (fitHeight - selH) /2 * p2[0];
      topLeftCorner[1] = topLeftCorner[1] - (fitHeight - selH) /2 * p2[1];
      topLeftCorner[2] = topLeftCorner[2] - (fitHeight - selH) /2 * p2[2];
      
      double[] u = new double[3];
      u[0] = topLeftCorner[0] + fitWidth * p1[0];
      u[1] = topLeftCorner[1] + fitWidth * p1[1];
      u[2] = topLeftCorner[2] + fitWidth * p1[2];
      
      double[] v = new double[3];
      v[0] = topLeftCorner[0] + fitHeight * p2[0];
      v[1] = topLeftCorner[1] + fitHeight * p2[1];
      v[2] = topLeftCorner[2] + fitHeight * p2[2];
      
      // The plane is passed to setPlanes as three points: the corner, the corner plus the width
      // along the row axis, and the corner plus the height along the column axis.
      session.getImagePanel().getDisplayComponent().setPlanes(imageIndex, 
							      topLeftCorner, 
							      u, v);
    }
  
  /**
   * Resizes this plane to the part of the volume's bounding box it crosses, padded to the panel's
   * aspect ratio. bounds holds min and max per axis as x0, x1, y0, y1, z0, z1.
   */
  public void clipPlaneToBounds() {
   final double[] bounds = session.getSeries2().getBounds();
   
   // The bounds are read before this check, but nothing else happens when there is no image.
   if(image == null) {
     return;
   }
   
   double p0x = image.getCenterX();
   double p0y = image.getCenterY();
   double p0z = image.getCenterZ();
   
   // find the direction of the u axis and scale it to unit length
   double p1x = image.getRowX();
   double p1y = image.getRowY();
   double p1z = image.getRowZ();
   
   double normalizeFactor = Math.sqrt(p1x*p1x + p1y*p1y + p1z*p1z);
   p1x = p1x /normalizeFactor;
   p1y = p1y /normalizeFactor;
   p1z = p1z /normalizeFactor;
   
   // find the direction of the v axis and scale it to unit length
   double p2x = image.getColX();
   double p2y = image.getColY();
   double p2z = image.getColZ();
   
   normalizeFactor = Math.sqrt(p2x*p2x + p2y*p2y + p2z*p2z);
   p2x /= normalizeFactor;
   p2y /= normalizeFactor;
   p2z /= normalizeFactor;
   
   // The plane's size in millimetres is rows times the x spacing and columns times the y spacing.
   double distX = image.getDataset().getRows()*image.getPixelSpacingX(0,0);
   double distY = image.getDataset().getColumns()*image.getPixelSpacingY(0,0);
   
   // coordinate of center
   double a0x = p0x + distX/2 * p1x + distY/2 * p2x;
   // a0 is the middle of the current plane, half the size along each unit axis from the image
   // position.
   double a0y = p0y + distX/2 * p1y + distY/2 * p2y;
   double a0z = p0z + distX/2 * p1z + distY/2 * p2z;
   
   // check if point is inside the bounding box
   if(a0x < bounds[0] || a0x > bounds[1] ||
      a0y < bounds[2] || a0y > bounds[3] ||
      a0z < bounds[4] || a0z > bounds[5]) {
     // A plane whose middle lies outside the box is left unchanged.
     return;
   }
   
   // Distance from the center along +u to the nearest bounding box face
   double plusUT = Double.MAX_VALUE;
   // For each world axis, the ray from a0 along +u hits the box face it is heading toward; a zero
   // component leaves MAX_VALUE, so that axis never limits. Example: u (1,0,0), a0x 50 and bounds
   // x 0..200 give 150.
   if(p1x > 0) {
     plusUT = (bounds[1] - a0x) /p1x;
   }
   else if(p1x < 0) {
     plusUT = (a0x - bounds[0]) /-p1x;
   }
   
   double plusVT = Double.MAX_VALUE;
   if(p1y > 0) {
     plusVT = (bounds[3] - a0y) /p1y;
   }
   else if(p1y < 0) {
     plusVT = (a0y - bounds[2]) /-p1y;
   }
   
   double plusWT = Double.MAX_VALUE;
   if(p1z > 0) {
     plusWT = (bounds[5] - a0z) /p1z;
   }
   else if(p1z < 0) {
     plusWT = (a0z - bounds[4]) /-p1z;
   }
   
   // The nearest face along the ray wins, so plusT is how far the plane can extend along +u and
   // stay inside the box.
   double plusT = Math.min(Math.min(plusUT, plusVT), plusWT);
   
   // Distance from the center along -u to the nearest bounding box face
   double minusUT = Double.MAX_VALUE;
   if(p1x > 0) {
     minusUT = (a0x - bounds[0]) /p1x;
   }
   else if(p1x < 0) {
     minusUT = (bounds[1] - a0x) /-p1x;
   }
   
   double minusVT = Double.MAX_VALUE;
   if(p1y > 0) {
     minusVT = (a0y - bounds[2]) /p1y;
   }
   else if(p1y < 0) {
     minusVT = (bounds[3] - a0y) /-p1y;
   }
   
   double minusWT = Double.MAX_VALUE;
   if(p1z > 0) {
     minusWT = (a0z - bounds[4]) /p1z;
   }
   else if(p1z < 0) {
     minusWT = (bounds[5] - a0z) /-p1z;
   }
   
   double minusT = Math.min(Math.min(minusUT, minusVT), minusWT);
   
   // minUT is the plane's clipped length along u; in the x example 150 + 50 gives 200. uMinusT
   // keeps the -u distance, because minusT is reused for v below.
   double minUT = plusT + minusT;
   final double uMinusT = minusT;
   
   // Distance from the center along +v to the nearest bounding box face
   plusUT = Double.MAX_VALUE;
   if(p2x > 0) {
     plusUT = (bounds[1] - a0x) /p2x;
   }
   else if(p2x < 0) {
     plusUT = (a0x - bounds[0]) /-p2x;
   }
   
   plusVT = Double.MAX_VALUE;
   if(p2y > 0) {
     plusVT = (bounds[3] - a0y) /p2y;
   }
   else if(p2y < 0) {
     plusVT = (a0y - bounds[2]) /-p2y;
   }
   
   plusWT = Double.MAX_VALUE;
   if(p2z > 0) {
     plusWT = (bounds[5] - a0z) /p2z;
   }
   else if(p2z < 0) {
     plusWT = (a0z - bounds[4]) /-p2z;
   }
   
   // The same face search is repeated along the column axis v.
   plusT = Math.min(Math.min(plusUT, plusVT), plusWT);
   
   // Distance from the center along -v to the nearest bounding box face
   minusUT = Double.MAX_VALUE;
   if(p2x > 0) {
     minusUT = (a0x - bounds[0]) /p2x;
   }
   else if(p2x < 0) {
     minusUT = (bounds[1] - a0x) /-p2x;
   }
   
   minusVT = Double.MAX_VALUE;
   if(p2y > 0) {
     minusVT = (a0y - bounds[2]) /p2y;
   }
   else if(p2y < 0) {
     minusVT = (bounds[3] - a0y) /-p2y;
   }
   
   minusWT = Double.MAX_VALUE;
   if(p2z > 0) {
     minusWT = (a0z - bounds[4]) /p2z;
   }
   else if(p2z < 0) {
     minusWT = (bounds[5] - a0z) /-p2z;
   }
   
   minusT = Math.min(Math.min(minusUT, minusVT), minusWT);
   
   // minVT is the clipped length along v, and minusT now holds the distance along -v.
   double minVT = plusT + minusT;
   
   // Calculate the coordinates of the top left corner of the clipped plane
   double[] topLeftCorner = new double[3];
   // Stepping back from a0 by the -u and -v distances gives the clipped plane's corner on the box
   // boundary.
   topLeftCorner[0] = a0x - uMinusT*p1x - minusT*p2x;
   topLeftCorner[1] = a0y - uMinusT*p1y - minusT*p2y;
   topLeftCorner[2] = a0z - uMinusT*p1z - minusT*p2z;
   
   // The same aspect fit as in applyRectangle pads the clipped plane to the panel's shape.
   double ratioX = getPanelWidth() / minUT;
   double ratioY = getPanelHeight() / minVT;
   double panelRatio = getPanelWidth() / getPanelHeight();
   
   double fitWidth = minUT;
   double fitHeight = minVT;
   if(ratioX < ratioY) {
     // fits vertically
     fitHeight = minUT / panelRatio;
   }
   else {
     // fits horizontally
     fitWidth = minVT * panelRatio;
   }
   
   // The padding is split evenly between both sides, so the clipped region stays centred in the
   // panel.
   topLeftCorner[0] = topLeftCorner[0] - (fitWidth - minUT) /2 * p1x;
   topLeftCorner[1] = topLeftCorner[1] - (fitWidth - minUT) /2 * p1y;
   topLeftCorner[2] = topLeftCorner[2] - (fitWidth - minUT) /2 * p1z;
   
   topLeftCorner[0] = topLeftCorner[0] - (fitHeight - minVT) /2 * p2x;
   topLeftCorner[1] = topLeftCorner[1] - (fitHeight - minVT) /2 * p2y;
   topLeftCorner[2] = topLeftCorner[2] - (fitHeight - minVT) /2 * p2z;
   
   double[] u = new double[3];
   u[0] = topLeftCorner[0] + fitWidth * p1x;
   u[1] = topLeftCorner[1] + fitWidth * p1y;
   u[2] = topLeftCorner[2] + fitWidth * p1z;
   
   double[] v = new double[3];
   v[0] = topLeftCorner[0] + fitHeight * p2x;
   v[1] = topLeftCorner[1] + fitHeight * p2y;
   v[2] = topLeftCorner[2] + fitHeight * p2z;
   
   // Handing the plane to the display component leads to callbacks that reslice and redraw this
   // panel.
   session.getImagePanel().getDisplayComponent().setPlanes(imageIndex, 
                                                           topLeftCorner, 
				                                           u, 
				                                           v);
  }
  
  /********************************************************
   * Metodi sovrascritti usati per formattare i testi 
   * negli angoli
   ********************************************************/

  @Override
  public String formatOverlayText(final OverlayTextElement overlayElement) {
    final DisplayComponent renderableView = 
      session.getImagePanel().getDisplayComponent();
    
    // Ids 1305 and 4000 get slab text when the display component holds more than one image. The
    // thickness is (image count - 1) times getZoom, so 5 images at 1.5 give "6.0 mm @ 1.5 mm
    // [SLAB]".
    switch(overlayElement.getId()) {
    case 1305:
      if(renderableView.getImageCount() > 1) {
        final double thickness =
          (renderableView.getImageCount() -1) * renderableView.getZoom();
        final double slicePos = renderableView.getZoom();
        return (FormatUtil.formatDouble(thickness, 1) + " mm @ " + 
                FormatUtil.formatDouble(slicePos, 1)+ " mm [SLAB]");
      }
      // With one image or fewer, id 1305 breaks out of the switch to the superclass text.
      break;
      
    case 4000:
      if(renderableView.getImageCount() > 1) {
        final double thickness = 
          (renderableView.getImageCount() -1) * renderableView.getZoom();
        final double slicePos = renderableView.getZoom();

        return "Thick slab [" 
          + FormatUtil.formatDouble(thickness, 1) + " mm / " 
          + FormatUtil.formatDouble(slicePos, 1) + " mm]";
      }
      else {
	// With one image or fewer, id 4000 shows an empty string instead of the superclass text.
	return "";
      }
    }
    
    // Every other id, and id 1305 without a slab, uses the inherited formatting.
    return super.formatOverlayText(overlayElement);
  }
   
}
