/*
 * Shows one plane of a multi-planar reconstruction inside an MprPanel and keeps it in step with
 * the shared DisplayComponent that owns the volume and its plane widgets. On each DisplayComponent
 * notification the panel may rebuild its picture: it runs the plane widget's VTK reslice, wraps
 * the output in a new single-frame DicomImage whose patient and study attributes are copied from a
 * source image, and hands it to the inherited image display. Over that picture it draws two
 * ImageLineTool lines, each tied to one of the other planes, and re-snaps them after every change.
 * initPanel must run before any callback, because syncPlanes reads both lines without a null
 * check. adjustPlanes and applyRectangle go the other way, turning image geometry into three
 * corner points that reposition this panel's plane.
 */
package it.drarivo.imageviewer.display;

import app.viewer.ShortStringElement;
import app.viewer.TimeElement;
import app.viewer.UidElement;
import app.viewer.UnsignedShortElement;
import app.viewer.DicomObject;
import app.viewer.CodeStringValue;
import app.viewer.DateValue;
import app.viewer.DecimalStringValue;
import app.viewer.LongStringValue;
import app.viewer.PersonNameValue;
import app.viewer.Series;
import app.viewer.Study;
import app.viewer.RectangleMeasure;
import app.viewer.DicomImage;
import app.viewer.EditTool;
import app.viewer.OverlayTextElement;
import app.viewer.FormatUtil;
import app.viewer.Point3D;
import app.viewer.ActionRegistry;
import app.viewer.ImageLineTool;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.ComponentEvent;

import javax.swing.TransferHandler;

import vtk.vtkImageData;
import vtk.vtkImageReslice;
import vtk.vtkNeoImagePlaneWidget;

/**
 * Registers itself as a DisplayComponent listener in initPanel, so the on* callbacks below run
 * whenever any plane moves, is hovered, relaid out or selected.
 */
public class MprDisplayPanel extends ImageDisplayPanel implements DisplayComponentListener {
   /**
    * First cross-reference line, created in initPanel with id 0 and bound to the lower-numbered of
    * the other two panels; null until initPanel runs.
    */
   protected ImageLineTool firstPlane;
   /**
    * Second cross-reference line, created with id 1 and bound to the higher-numbered other panel;
    * getPlane(1) returns it.
    */
   protected ImageLineTool secondPlane;
   /**
    * Owning MprPanel, set once in the constructor. Only getImageRenderer and getStudy check it for
    * null; every other method dereferences getHost() directly.
    */
   private MprPanel host = null;
   private ActionRegistry paneHelper;
   /**
    * One handler for mouse, motion, wheel and drop events; it stays null until initPanel, which is
    * why disposePanel checks it before removing it.
    */
   protected ViewerMouseHandler interactionListener = null;

   /**
    * The index is passed on to the superclass; the rest of this class compares imageIndex against
    * 0, 1 and 2 to choose the plane this panel shows.
    */
   public MprDisplayPanel(ImageViewer imageViewer, MprPanel parent, int index) {
      super(imageViewer, index);
      host = parent;
      paneHelper = new ActionRegistry(this);
   }

   public MprPanel getHost() {
      return host;
   }

   public ActionRegistry getPaneHelper() {
      return paneHelper;
   }

   @Override
   public void initPanel() {
      super.initPanel();

      // The same handler object is registered for mouse, motion and wheel events and becomes the
      // DropTarget listener, so all pointer and drag-and-drop input reaches one place.
      interactionListener = new ViewerMouseHandler(viewer2, this);
      addMouseListener(interactionListener);
      addMouseMotionListener(interactionListener);
      addMouseWheelListener(interactionListener);
      new DropTarget(this, TransferHandler.COPY_OR_MOVE, interactionListener);

      // Each panel draws the lines of the two other panels: index 0 takes panels 1 and 2, index 1
      // takes 0 and 2, index 2 takes 0 and 1. Any other index leaves both values at -1.
      int axis1 = -1;
      int axis2 = -1;

      if (imageIndex == 0) {
         axis1 = 1;
         axis2 = 2;
      } else if (imageIndex == 1) {
         axis1 = 0;
         axis2 = 2;
      } else if (imageIndex == 2) {
         axis1 = 0;
         axis2 = 1;
      }
      // Line id 0 always goes to the lower-numbered partner and id 1 to the higher one, matching
      // the order getPlane uses.
      firstPlane = new ImageLineTool(viewer2, 0, this, getHost().getPanel(axis1));
      secondPlane = new ImageLineTool(viewer2, 1, this, getHost().getPanel(axis2));
      // Without this registration the on* callbacks never fire and the panel would not follow
      // plane moves; disposePanel removes the same registration.
      getHost().getImagePanel().getDisplayComponent().addListener(this);
   }

   @Override
   public void disposePanel() {
      // Reverses the listener registrations made in initPanel, after the superclass has torn down
      // its own state.
      super.disposePanel();
      if (interactionListener != null) {
         removeMouseListener(interactionListener);
         removeMouseMotionListener(interactionListener);
         removeMouseWheelListener(interactionListener);
      }
      getHost().getImagePanel().getDisplayComponent().removeListener(this);
   }

   @Override
   public ScreenDisplayPanel getImageRenderer() {
      // Rendering is delegated to the host's screen panel; with no host there is no renderer and
      // null is returned.
      if (host != null) {
         return host.getScreenPanel();
      }
      return null;
   }

   @Override
   public Study getStudy() {
      // Follows host, then its series wrapper, then the series, then its study; returns null when
      // there is no host. The local variable shadows the field of the same name.
      Study st = null;
      MprPanel host = getHost();
      if (host != null) {
         st = host.getSeries2().getSeries().getStudy();
      }
      return st;
   }


   /**
    * Does two things: it moves this panel's plane so it passes through the point, then maps the
    * point into this panel's pixel space to place the cross marker.
    */
   public void moveCursorTo(Point3D pointIn3D) {
      DisplayComponent viewer = getHost().getImagePanel().getDisplayComponent();
      vtkNeoImagePlaneWidget widget = viewer.getPlaneWidget(imageIndex);
      double[] origin = widget.GetOrigin();
      double[] normal = widget.GetNormal();
      double originDelta[] = new double[3];
      originDelta[0] = pointIn3D.getX() - origin[0];
      originDelta[1] = pointIn3D.getY() - origin[1];
      originDelta[2] = pointIn3D.getZ() - origin[2];
      // Level is the dot product of the origin-to-point offset with the plane normal. Example:
      // origin (0,0,0), normal (0,0,1), point (5,3,12) gives level 12.
      double level = originDelta[0] * normal[0] + originDelta[1] * normal[1]
              + originDelta[2] * normal[2];

      viewer.setLevel(imageIndex, level);

      // With no image or no dataset the cross is hidden with (-1,-1), but the plane has already
      // been moved above.
      if (image == null) {
         setCrossPosition(-1, -1);
         return;
      }
      DicomObject localDicomObject = image.getDataset();
      if (localDicomObject == null) {
         setCrossPosition(-1, -1);
         return;
      }
      double x1_mm = image.getRowX();
      double y1_mm = image.getRowY();
      double z1_mm = image.getRowZ();

      // The row direction cosines are normalised so that the dot products below give millimetres;
      // a zero-length vector would make every component NaN.
      double magnitude = Math.sqrt(x1_mm * x1_mm + y1_mm * y1_mm + z1_mm * z1_mm);
      x1_mm /= magnitude;
      y1_mm /= magnitude;
      z1_mm /= magnitude;

      double x2_mm = image.getColX();
      double y2_mm = image.getColY();
      double z2_mm = image.getColZ();

      magnitude = Math.sqrt(x2_mm * x2_mm + y2_mm * y2_mm + z2_mm * z2_mm);
      x2_mm /= magnitude;
      y2_mm /= magnitude;
      z2_mm /= magnitude;


      // Offset of the point from the image position returned by getCenterX/Y/Z. Its projections
      // onto the row and column directions give in-plane millimetres, and dividing by pixel
      // spacing gives pixels. Example: coord1 10 mm with spacing 0.5 mm gives x_pixels 20.
      double xCross_mm = pointIn3D.getX() - image.getCenterX();
      double yCross_mm = pointIn3D.getY() - image.getCenterY();
      double zCross_mm = pointIn3D.getZ() - image.getCenterZ();
      double coord1_mm = xCross_mm * x1_mm + yCross_mm * y1_mm +
              zCross_mm * z1_mm;
      double coord2_mm = xCross_mm * x2_mm + yCross_mm * y2_mm +
              zCross_mm * z2_mm;
      double x_pixels = coord1_mm / image.getPixelSpacingX(0, 0);
      double y_pixels = coord2_mm / image.getPixelSpacingY(0, 0);


      // The cross is drawn only when the pixel lies inside the image, with x checked against
      // getRows and y against getColumns. Screen position is pixel times zoom plus offset.
      // Example: x_pixels 20, zoom 2, offsetX 15 gives 55.
      if ((x_pixels >= 0.0) && (x_pixels < localDicomObject.getRows()) &&
              (y_pixels >= 0.0) &&
              (y_pixels < localDicomObject.getColumns())) {
         setCrossPosition((int) (x_pixels * getZoomFactor() + getOffsetX()),
                 (int) (y_pixels * getZoomFactor() + getOffsetY()));
      } else {
         setCrossPosition(-1, -1);
      }
   }

   @Override
   public void componentResized(ComponentEvent e) {
      super.componentResized(e);
      if (!getHost().getImagePanel().getDisplayComponent().isInitialized()) {
         getHost().getImagePanel().getDisplayComponent().resetView();
      } else
         refresh();
   }


   @Override
   public void onFrameChanged(DisplayComponent source, int idx) {
      if (idx == imageIndex)
         refresh();
      syncPlanes(true);
      paintImmediately(0, 0, getWidth(), getHeight());
   }

   @Override
   public void onHoverChanged(DisplayComponent source, int idx) {
      if (idx == imageIndex)
         refresh();
      syncPlanes(true);
      paintImmediately(0, 0, getWidth(), getHeight());
   }

   @Override
   public void onLayoutChanged(DisplayComponent source, int idx) {
      if (idx == imageIndex)
         refresh();
      syncPlanes(true);
      paintImmediately(0, 0, getWidth(), getHeight());
   }

   @Override
   public void onFrameChangedAnimated(DisplayComponent source, int idx, boolean animated) {
      if (idx == imageIndex)
         refresh();
      syncPlanes(true);
      if (animated)
         paintImmediately(0, 0, getWidth(), getHeight());
   }

   @Override
   public void onSelectionChanged(DisplayComponent source, int idx) {
      if (idx == imageIndex)
         refresh();
      syncPlanes(true);
      repaint();
   }

   @Override
   public void selectedImageDisplayPanelChanged(ImageDisplayPanel oldFrame,
                                                ImageDisplayPanel newFrame) {
      // When this panel becomes the selected frame, it switches the shared DisplayComponent to
      // this panel's plane index and renders it. A null or different new frame only runs the
      // inherited behaviour.
      super.selectedImageDisplayPanelChanged(oldFrame, newFrame);
      if (newFrame != null)
         if (newFrame.equals(this)) {
            MprPanel host = getHost();
            host.getImagePanel().getDisplayComponent().setMode(imageIndex);
            host.getImagePanel().getDisplayComponent().render();
         }
   }

   @Override
   public void onClose(DicomImage closedImage) {
      super.onClose(closedImage);
      // Clears this plane in the shared DisplayComponent, then copies the closed image's window
      // width and level onto the images shown in the other two panels. Panels with no displayed
      // image are skipped.
      getHost().getImagePanel().getDisplayComponent().clearImage(imageIndex);

      //update window/level for the other panels
      for (int i = 0; i < 3; i++)
         if (i != imageIndex) {
            MprDisplayPanel mprDisplayPanel2 = getHost().getPanel(i);
            if (mprDisplayPanel2.getDisplayedImage() != null)
               mprDisplayPanel2.getDisplayedImage().setWindow(closedImage.getWindowWidth(), closedImage.getWindowLevel());
         }
   }

   /**
    * DicomImage refresh notifications are ignored; this panel rebuilds its picture from
    * DisplayComponent events instead.
    */
   @Override
   public void onRefresh(DicomImage imageThatChanged) {

   }

   /**
    * Zoom notifications from a DicomImage are ignored here; zooming goes through zoomByStep to the
    * DisplayComponent.
    */
   @Override
   public void onZoom(DicomImage imageThatZoomChanged) {

   }

   /**
    * Axis 0 returns the first line and axis 1 the second; any other value returns null.
    */
   public ImageLineTool getPlane(int axis) {
      if (axis == 0)
         return firstPlane;
      if (axis == 1)
         return secondPlane;
      return null;
   }

   /**
    * Both lines always recompute their geometry. With syncing on and both lines visible, the first
    * tries to snap onto the second; on success the second takes the first's centre and is marked
    * snapped, and otherwise only the second recomputes its centre. With one line visible, only
    * that line updates its centre. Must not run before initPanel.
    */
   public void syncPlanes(boolean syncing) {
      firstPlane.recomputeLines();
      secondPlane.recomputeLines();

      if (syncing) {
         if ((firstPlane.isVisible()) && (secondPlane.isVisible())) {
            if (firstPlane.snapToLine(secondPlane)) {
               secondPlane.setCenter(firstPlane.getCenter());
               secondPlane.setSnapped(true);
            } else
               secondPlane.updateCenter();
         } else {
            if (firstPlane.isVisible())
               firstPlane.updateCenter();
            if (secondPlane.isVisible())
               secondPlane.updateCenter();
         }
      }
   }

   private void paintPlanes(Graphics2D g2) {
      // Lines are drawn with the same offset and zoom as the image so they stay aligned with it;
      // the null checks allow painting before initPanel.
      if (firstPlane != null)
         firstPlane.draw(g2, offsetX, offsetY, this.getZoomFactor());

      if (secondPlane != null)
         secondPlane.draw(g2, offsetX, offsetY, this.getZoomFactor());
   }

   @Override
   public void paintComponent(Graphics g) {
      super.paintComponent(g);
      // Lines are skipped while imageLock is null. Any exception from drawing them is caught and
      // discarded, so the image painted by the superclass still shows.
      if (imageLock == null)
         return;
      Graphics2D g2 = (Graphics2D) g;
      try {
         paintPlanes(g2);
      } catch (Exception ex) {
      }
   }

   /**
    * Asks the DisplayComponent for this panel's plane widget, builds a fresh image from its
    * reslice output and shows it. When there is no widget, the current image stays unchanged.
    */
   public void refresh() {

      //replace the reference image
      DisplayComponent viewer = getHost().getImagePanel().getDisplayComponent();
      vtkNeoImagePlaneWidget plane1 = viewer.getPlaneWidget(imageIndex);
      if (plane1 != null) {
         getDisplayedImage();

         DicomImage thickSlabImage = buildMprSeries(plane1);

         setImage(thickSlabImage, 1, true, false);
      }
   }


   /**
    * Builds a one-frame DicomImage from the current reslice of the given plane. Geometry comes
    * from VTK and patient, study and pixel-format attributes come from a source image of the
    * series.
    */
   private DicomImage buildMprSeries(vtkNeoImagePlaneWidget plane1) {

      DisplayComponent imageViewer = getHost().getImagePanel().getDisplayComponent();
      vtkImageReslice reslice1 = plane1.GetReslice();
      // Update runs the reslice first, so the extent, axes and spacing read next describe the
      // current plane. Extents are inclusive: extent [0,255,0,127] gives w1 256 and h1 128.
      reslice1.Update();
      vtkImageData resliceOutput1 = plane1.GetResliceOutput();
      int bounds[] = resliceOutput1.GetExtent();
      int w1 = bounds[1] - bounds[0] + 1;
      int h1 = bounds[3] - bounds[2] + 1;

      double[] rowDirection1 = new double[3];
      double[] colDirection1 = new double[3];
      // Only the row and column cosines are kept; the third array, the plane normal, is discarded.
      // The axes origin and output spacing become the image position and pixel spacing below.
      reslice1.GetResliceAxesDirectionCosines(rowDirection1, colDirection1, new double[3]);
      double[] center1 = reslice1.GetResliceAxesOrigin();
      double[] pixelSpacing1 = reslice1.GetOutputSpacing();
      //the middle image of the series supplies the patient and study data
      int frameIndex = Math.max(0, imageViewer.getController().getSeries().getImageCount() / 2 - 1);
      DicomImage synthImage = imageViewer.getController().getSeries().getImage(frameIndex);
      // The image is loaded before its dataset is read, so the cached getters below have values to
      // copy.
      synthImage.loadImage();
      DicomObject mprDicomObject = synthImage.getDataset();
      // A new dataset with one frame; each element below is built with its tag, given a string
      // value and inserted with insertElementSorted. Patient and study attributes are copied from
      // the source dataset's cached getters.
      DicomObject dicomObject = new DicomObject();
      dicomObject.setNumberOfFrames(1);
      PersonNameValue patientName = new PersonNameValue();
      patientName.setTag("0010,0010");
      patientName.setValueString(mprDicomObject.getPatientNameCached());
      dicomObject.insertElementSorted(patientName);
      LongStringValue patientId = new LongStringValue();
      patientId.setTag("0010,0020");
      patientId.setValueString(mprDicomObject.getPatientIdCached());
      dicomObject.insertElementSorted(patientId);
      DateValue patientBirthDate = new DateValue();
      patientBirthDate.setTag("0010,0030");
      patientBirthDate.setValueString(mprDicomObject.getPatientBirthCached());
      dicomObject.insertElementSorted(patientBirthDate);
      CodeStringValue patientSex = new CodeStringValue();
      patientSex.setTag("0010,0040");
      patientSex.setValueString(mprDicomObject.getPatientSexCached());
      dicomObject.insertElementSorted(patientSex);

      LongStringValue studyDescriptionElement = new LongStringValue();
      studyDescriptionElement.setTag("0008,1030");
      studyDescriptionElement.setValueString(mprDicomObject.getStudyDescriptionCached());
      dicomObject.insertElementSorted(studyDescriptionElement);

      DateValue studyDateElement = new DateValue();
      studyDateElement.setTag("0008,0020");
      studyDateElement.setValueString(mprDicomObject.getStudyDateCached());
      dicomObject.insertElementSorted(studyDateElement);

      TimeElement studyTimeElement = new TimeElement();
      studyTimeElement.setTag("0008,0030");
      studyTimeElement.setValueString(mprDicomObject.getStudyTimeCached());
      dicomObject.insertElementSorted(studyTimeElement);
      ShortStringElement accessionNumberElement = new ShortStringElement();
      accessionNumberElement.setTag("0008,0050");
      accessionNumberElement.setValueString(mprDicomObject.getAccessionNumberCached());
      dicomObject.insertElementSorted(accessionNumberElement);
      PersonNameValue referringPhysicianNameElement = new PersonNameValue();
      referringPhysicianNameElement.setTag("0008,0090");
      referringPhysicianNameElement.setValueString(mprDicomObject.getReferringPhysicianCached());
      dicomObject.insertElementSorted(referringPhysicianNameElement);
      UidElement studyInstanceUidElement = new UidElement();
      studyInstanceUidElement.setTag("0020,000D");
      studyInstanceUidElement.setValueString(mprDicomObject.getStudyUidCached());
      dicomObject.insertElementSorted(studyInstanceUidElement);
      ShortStringElement studyIdElement = new ShortStringElement();
      studyIdElement.setTag("0020,0010");
      studyIdElement.setValueString(mprDicomObject.getStudyIdCached());
      dicomObject.insertElementSorted(studyIdElement);
      CodeStringValue modalityElement = new CodeStringValue();
      modalityElement.setTag("0008,0060");
      modalityElement.setValueString(mprDicomObject.getModalityCached());
      dicomObject.insertElementSorted(modalityElement);
      LongStringValue seriesDescriptionElement = new LongStringValue();
      seriesDescriptionElement.setTag("0008,103E");
      // The series description is a fixed text. generateUid gives a new series UID and a new SOP
      // instance UID on every call, so each refresh yields a distinct instance, while the SOP
      // class UID is copied from the source.
      seriesDescriptionElement.setValueString("Multi-Planar Reconstruction");
      dicomObject.insertElementSorted(seriesDescriptionElement);
      UidElement seriesInstanceUid = new UidElement();
      seriesInstanceUid.setTag("0020,000E");
      seriesInstanceUid.setValueString(UidElement.generateUid());
      dicomObject.insertElementSorted(seriesInstanceUid);
      UidElement mediaStorageSOPInstanceUidElement = new UidElement();
      mediaStorageSOPInstanceUidElement.setTag("0008,0018");
      mediaStorageSOPInstanceUidElement.setValueString(UidElement.generateUid());
      dicomObject.insertElementSorted(mediaStorageSOPInstanceUidElement);
      UidElement mediaStorageSOPClassUidElement = new UidElement();
      mediaStorageSOPClassUidElement.setTag("0008,0016");
      mediaStorageSOPClassUidElement.setValueString(mprDicomObject.getSopClassUidCached());
      dicomObject.insertElementSorted(mediaStorageSOPClassUidElement);

      CodeStringValue photometricInterpretationElement = new CodeStringValue();
      photometricInterpretationElement.setTag("0028,0004");
      // Photometric interpretation is fixed to MONOCHROME2. Rows and columns come from the reslice
      // extent (h1 and w1), and the three bit-depth values are copied from the source dataset.
      photometricInterpretationElement.setValueString("MONOCHROME2");
      dicomObject.insertElementSorted(photometricInterpretationElement);

      UnsignedShortElement rowsElement = new UnsignedShortElement();
      rowsElement.setTag("0028,0010");
      rowsElement.setValues(new int[]{h1});
      dicomObject.insertElementSorted(rowsElement);

      UnsignedShortElement colsElement = new UnsignedShortElement();
      colsElement.setTag("0028,0011");
      colsElement.setValues(new int[]{w1});
      dicomObject.insertElementSorted(colsElement);

      UnsignedShortElement bitsAllocatedElement = new UnsignedShortElement();
      bitsAllocatedElement.setTag("0028,0100");
      bitsAllocatedElement.setValues(new int[]{mprDicomObject.getBitsAllocated()});
      dicomObject.insertElementSorted(bitsAllocatedElement);
      UnsignedShortElement bitsStoredElement = new UnsignedShortElement();
      bitsStoredElement.setTag("0028,0101");
      bitsStoredElement.setValues(new int[]{mprDicomObject.getBitsStored()});
      dicomObject.insertElementSorted(bitsStoredElement);
      UnsignedShortElement highBitElement = new UnsignedShortElement();
      highBitElement.setTag("0028,0102");
      highBitElement.setValues(new int[]{mprDicomObject.getHighBit()});
      dicomObject.insertElementSorted(highBitElement);

      DecimalStringValue imagePositionPatient = new DecimalStringValue();
      imagePositionPatient.setTag("0020,0032");
      // Multi-valued decimal strings use the DICOM backslash separator; doubles print in Java
      // form, so an origin (0,0,12.5) becomes 0.0\0.0\12.5.
      imagePositionPatient.setValueString(center1[0] + "\\" + center1[1] + "\\" + center1[2]);
      dicomObject.insertElementSorted(imagePositionPatient);

      DecimalStringValue imageOrientationPatient = new DecimalStringValue();
      imageOrientationPatient.setTag("0020,0037");
      // Orientation holds six values, the three row cosines followed by the three column cosines,
      // both taken from the reslice axes.
      imageOrientationPatient.setValueString(rowDirection1[0] + "\\" + rowDirection1[1] + "\\" + rowDirection1[2] +
              "\\" + colDirection1[0] + "\\" + colDirection1[1] + "\\" + colDirection1[2]);
      dicomObject.insertElementSorted(imageOrientationPatient);

      UidElement frameOfReferenceUid = new UidElement();
      frameOfReferenceUid.setTag("0020,0052");
      // The source frame of reference UID is copied, so the plane is placed in the same patient
      // coordinate frame as the volume.
      frameOfReferenceUid.setValueString(mprDicomObject.getFrameOfReferenceUidRaw());
      dicomObject.insertElementSorted(frameOfReferenceUid);


      DecimalStringValue pixelSpacing = new DecimalStringValue();
      pixelSpacing.setTag("0028,0030");
      // Written as spacing[0] then spacing[1] of the reslice output; the third spacing value is
      // not used.
      pixelSpacing.setValueString(pixelSpacing1[0] + "\\" + pixelSpacing1[1]);
      dicomObject.insertElementSorted(pixelSpacing);

      DecimalStringValue windowCenter = new DecimalStringValue();
      windowCenter.setTag("0028,1050");
      windowCenter.setValueString("" + mprDicomObject.getRescaleIntercept(synthImage.getIndex()));
      dicomObject.insertElementSorted(windowCenter);

      DecimalStringValue windowWidth = new DecimalStringValue();
      windowWidth.setTag("0028,1051");
      windowWidth.setValueString("" + mprDicomObject.getRescaleSlope(synthImage.getIndex()));
      dicomObject.insertElementSorted(windowWidth);

      // Wraps the dataset in a DicomImage. Its pixel data comes from the reslice output through
      // the controller's toBufferedImage, and frame, overlay op, interpolation bits and pixel size
      // are copied from the source image. The image and the dataset are linked both ways through
      // setDataset and addFileItem.
      DicomImage newImage = new DicomImage(dicomObject);
      newImage.setCurrentFrame(synthImage.getCurrentFrame());
      newImage.setRawOverlayOp(synthImage.getRawOverlayOp());
      newImage.setStudyName(getHost().getSeries2().getSeries().getStudy().getStudyDescription());
      newImage.setDescription(getHost().getSeries2().getSeries().getDescription());
      newImage.setImage(imageViewer.getController().toBufferedImage(resliceOutput1));
      newImage.setMode(1);
      newImage.setInterpolationBits(synthImage.getInterpolationBits());
      newImage.setDataset(dicomObject);
      dicomObject.addFileItem(newImage);
      newImage.setFrameIndex(1);
      newImage.setPixelSize(synthImage.getWidthPixels(), synthImage.getHeightPixels());
      // Window and level come from the plane widget and are truncated to int, so a width of 399.7
      // becomes 399.
      newImage.setWindow((int) plane1.GetWindow(), (int) plane1.GetLevel());
      // Each call creates a new "MPR Series" under the current study and adds the rebuilt image to
      // it.
      Series mprSeries = new Series(getStudy(), "MPR Series");
      mprSeries.addImage(newImage, false);

      return newImage;

   }

   @Override
   public void zoomByStep(boolean in) {
      if (in) {
         getHost().getImagePanel().getDisplayComponent().setImageLevel(imageIndex, 10d / 11d);
      } else {
         getHost().getImagePanel().getDisplayComponent().setImageLevel(imageIndex, 11d / 10d);
      }
   }

   @Override
   public void applyRectangle(RectangleMeasure rectangle, Rectangle selectionRect) {
      setActiveTool((EditTool) null);

      double originX = image.getCenterX();
      double originY = image.getCenterY();
      double originZ = image.getCenterZ();


      //row direction
      double x1 = image.getRowX();
      double y1 = image.getRowY();
      double z1 = image.getRowZ();
      double magnitude = Math.sqrt(x1 * x1 + y1 * y1 + z1 * z1);
      x1 = x1 / magnitude;
      y1 = y1 / magnitude;
      z1 = z1 / magnitude;
      double rowDir[] = new double[]{x1, y1, z1};

      //column direction
      double x2 = image.getColX();
      double y2 = image.getColY();
      double z2 = image.getColZ();
      magnitude = Math.sqrt(x2 * x2 + y2 * y2 + z2 * z2);
      x2 = x2 / magnitude;
      y2 = y2 / magnitude;
      z2 = z2 / magnitude;
      double colDir[] = new double[]{x2, y2, z2};


      //selection rect
      double selX = selectionRect.getX() * image.getPixelSpacingX(0, 0);
      double selY = selectionRect.getY() * image.getPixelSpacingY(0, 0);
      double w = selectionRect.getWidth() * image.getPixelSpacingX(0, 0);
      double h = selectionRect.getHeight() * image.getPixelSpacingY(0, 0);
      double imageRatio = w / h;
      //build the surface
      double p1[] = new double[3];//top left corner
      p1[0] = originX + selX * rowDir[0] + selY * colDir[0];
      p1[1] = originY + selX * rowDir[1] + selY * colDir[1];
      p1[2] = originZ + selX * rowDir[2] + selY * colDir[2];

      //preserve aspect ratio
      double horzScale = getPanelWidth() / w;
      double vertScale = getPanelHeight() / h;
      double ratio = (double) getPanelWidth() / (double) getPanelHeight();
      if (horzScale < vertScale) {
         h = w / ratio;
      } else {
         w = h * ratio;
      }

      //center the image to the panel
      p1[0] -= (w - selectionRect.getWidth() * image.getPixelSpacingX(0, 0)) / 2 * rowDir[0];
      p1[1] -= (w - selectionRect.getWidth() * image.getPixelSpacingX(0, 0)) / 2 * rowDir[1];
      p1[2] -= (w - selectionRect.getWidth() * image.getPixelSpacingX(0, 0)) / 2 * rowDir[2];
      p1[0] -= (h - selectionRect.getHeight() * image.getPixelSpacingY(0, 0)) / 2 * colDir[0];
      p1[1] -= (h - selectionRect.getHeight() * image.getPixelSpacingY(0, 0)) / 2 * colDir[1];
      p1[2] -= (h - selectionRect.getHeight() * image.getPixelSpacingY(0, 0)) / 2 * colDir[2];

      // p2 and p3 lie w and h millimetres from the corner along the unit row and column
      // directions; the three points define the plane passed to setPlanes.
      double p2[] = new double[3];//end of the row edge
      p2[0] = p1[0] + w * rowDir[0];
      p2[1] = p1[1] + w * rowDir[1];
      p2[2] = p1[2] + w * rowDir[2];

      double p3[] = new double[3];//end of the column edge
      p3[0] = p1[0] + h * colDir[0];
      p3[1] = p1[1] + h * colDir[1];
      p3[2] = p1[2] + h * colDir[2];

      MprPanel mprViewPort = getHost();
      mprViewPort.getImagePanel().getDisplayComponent().setPlanes(imageIndex, p1, p2, p3);
   }

   /**
    * Fits this plane to the volume along its own row and column directions and widens it to the
    * panel's aspect. It does nothing when there is no image, when the image centre lies outside
    * the volume, or when the panel has zero size.
    */
   public void adjustPlanes() {
      if (image == null)
         return;

      double bounds[] = getHost().getSeries2().getBounds();

      double originX = image.getCenterX();
      double originY = image.getCenterY();
      double originZ = image.getCenterZ();

      //row direction
      double x1 = image.getRowX();
      double y1 = image.getRowY();
      double z1 = image.getRowZ();
      double magnitude = Math.sqrt(x1 * x1 + y1 * y1 + z1 * z1);
      x1 /= magnitude;
      y1 /= magnitude;
      z1 /= magnitude;
      double rowDir[] = new double[]{x1, y1, z1};

      //column direction
      double x2 = image.getColX();
      double y2 = image.getColY();
      double z2 = image.getColZ();
      magnitude = Math.sqrt(x2 * x2 + y2 * y2 + z2 * z2);
      x2 /= magnitude;
      y2 /= magnitude;
      z2 /= magnitude;
      double colDir[] = new double[]{x2, y2, z2};


      //image dimensions in mm
      double pixelW = image.getDataset().getRows() * image.getPixelSpacingX(0, 0);
      double pixelH = image.getDataset().getColumns() * image.getPixelSpacingY(0, 0);

      //center of the image
      double center[] = new double[]{
              originX + pixelW / 2 * rowDir[0] + pixelH / 2 * colDir[0],
              originY + pixelW / 2 * rowDir[1] + pixelH / 2 * colDir[1],
              originZ + pixelW / 2 * rowDir[2] + pixelH / 2 * colDir[2]
      };


      //the plane is only adjusted when the image center lies inside the volume
      boolean insideBounds = true;
      // Bounds are read as [xmin, xmax, ymin, ymax, zmin, zmax].
      if ((center[0] < bounds[0]) || (center[0] > bounds[1]) ||
              (center[1] < bounds[2]) || (center[1] > bounds[3]) ||
              (center[2] < bounds[4]) || (center[2] > bounds[5]))
         insideBounds = false;


      if (insideBounds) {
         //distances from the center to the volume bounds along the row direction

         //row, forward
         double rowDimension = Double.MAX_VALUE;
         if (rowDir[0] > 0d) {
            double k = (bounds[1] - center[0]) / rowDir[0];
            rowDimension = k;
         } else if (rowDir[0] < 0d) {
            double k = (center[0] - bounds[0]) / -rowDir[0];
            rowDimension = k;
         }
         double rowDimension2 = Double.MAX_VALUE;
         if (rowDir[1] > 0d) {
            double k = (bounds[3] - center[1]) / rowDir[1];
            rowDimension2 = k;
         } else if (rowDir[1] < 0d) {
            double k = (center[1] - bounds[2]) / -rowDir[1];
            rowDimension2 = k;
         }
         double rowDimension3 = Double.MAX_VALUE;
         if (rowDir[2] > 0d) {
            double k = (bounds[5] - center[2]) / rowDir[2];
            rowDimension3 = k;
         } else if (rowDir[2] < 0d) {
            double k = (center[2] - bounds[4]) / -rowDir[2];
            rowDimension3 = k;
         }
         rowDimension = Math.min(rowDimension, rowDimension2);
         rowDimension = Math.min(rowDimension, rowDimension3);

         //row, backward
         rowDimension2 = Double.MAX_VALUE;
         if (rowDir[0] > 0d) {
            double k = (center[0] - bounds[0]) / rowDir[0];
            rowDimension2 = k;
         } else if (rowDir[0] < 0d) {
            double k = (bounds[1] - center[0]) / -rowDir[0];
            rowDimension2 = k;
         }
         rowDimension3 = Double.MAX_VALUE;
         if (rowDir[1] > 0d) {
            double k = (center[1] - bounds[2]) / rowDir[1];
            rowDimension3 = k;
         } else if (rowDir[1] < 0d) {
            double k = (bounds[3] - center[1]) / -rowDir[1];
            rowDimension3 = k;
         }
         double rowDimension4 = Double.MAX_VALUE;
         if (rowDir[2] > 0d) {
            double k = (center[2] - bounds[4]) / rowDir[2];
            rowDimension4 = k;
         } else if (rowDir[2] < 0d) {
            double k = (bounds[5] - center[2]) / -rowDir[2];
            rowDimension4 = k;
         }
         rowDimension2 = Math.min(rowDimension2, rowDimension3);
         rowDimension2 = Math.min(rowDimension2, rowDimension4);
         rowDimension += rowDimension2;

         //col, forward
         double colDimension = Double.MAX_VALUE;
         if (colDir[0] > 0d) {
            double k = (bounds[1] - center[0]) / colDir[0];
            colDimension = k;
         } else if (colDir[0] < 0d) {
            double k = (center[0] - bounds[0]) / -colDir[0];
            colDimension = k;
         }
         double colDimension2 = Double.MAX_VALUE;
         if (colDir[1] > 0d) {
            double k = (bounds[3] - center[1]) / colDir[1];
            colDimension2 = k;
         } else if (colDir[1] < 0d) {
            double k = (center[1] - bounds[2]) / -colDir[1];
            colDimension2 = k;
         }
         double colDimension3 = Double.MAX_VALUE;
         if (colDir[2] > 0d) {
            double k = (bounds[5] - center[2]) / colDir[2];
            colDimension3 = k;
         } else if (colDir[2] < 0d) {
            double k = (center[2] - bounds[4]) / -colDir[2];
            colDimension3 = k;
         }
         colDimension = Math.min(colDimension, colDimension2);
         colDimension = Math.min(colDimension, colDimension3);

         //col, backward
         colDimension2 = Double.MAX_VALUE;
         if (colDir[0] > 0d) {
            double k = (center[0] - bounds[0]) / colDir[0];
            colDimension2 = k;
         } else if (colDir[0] < 0d) {
            double k = (bounds[1] - center[0]) / -colDir[0];
            colDimension2 = k;
         }
         colDimension3 = Double.MAX_VALUE;
         if (colDir[1] > 0d) {
            double k = (center[1] - bounds[2]) / colDir[1];
            colDimension3 = k;
         } else if (colDir[1] < 0d) {
            double k = (bounds[3] - center[1]) / -colDir[1];
            colDimension3 = k;
         }
         double colDimension4 = Double.MAX_VALUE;
         if (colDir[2] > 0d) {
            double k = (center[2] - bounds[4]) / colDir[2];
            colDimension4 = k;
         } else if (colDir[2] < 0d) {
            double k = (bounds[5] - center[2]) / -colDir[2];
            colDimension4 = k;
         }
         colDimension2 = Math.min(colDimension2, colDimension3);
         colDimension2 = Math.min(colDimension2, colDimension4);
         colDimension += colDimension2;


         double pp1[] = new double[3];//top left corner
         // The corner lies at the start of both chords, stepped back from the centre by the
         // backward reaches.
         pp1[0] = center[0] - rowDimension2 * rowDir[0] - colDimension2 * colDir[0];
         pp1[1] = center[1] - rowDimension2 * rowDir[1] - colDimension2 * colDir[1];
         pp1[2] = center[2] - rowDimension2 * rowDir[2] - colDimension2 * colDir[2];


         int w = getPanelWidth();
         int h = getPanelHeight();


         // A panel with zero size returns before the scale division and leaves the plane
         // unchanged.
         if ((w == 0) || (h == 0))
            return;
         //keep the view aspect ratio: enlarge the plane so it fills the view
         double horzScale = w / rowDimension;
         double vertScale = h / colDimension;
         double viewRatio = (double) w / (double) h;
         double planeWidth = rowDimension;
         double planeHeight = colDimension;
         if (horzScale < vertScale) {
            planeHeight = rowDimension / viewRatio;
         } else {
            planeWidth = colDimension * viewRatio;
         }


         // Shifts the corner back by half the added extent so the volume stays centred. In the
         // example planeHeight grew by 50, so pp1 moves 25 mm against colDir.
         pp1[0] -= (planeWidth - rowDimension) / 2 * rowDir[0];
         pp1[1] -= (planeWidth - rowDimension) / 2 * rowDir[1];
         pp1[2] -= (planeWidth - rowDimension) / 2 * rowDir[2];
         pp1[0] -= (planeHeight - colDimension) / 2 * colDir[0];
         pp1[1] -= (planeHeight - colDimension) / 2 * colDir[1];
         pp1[2] -= (planeHeight - colDimension) / 2 * colDir[2];

         double pp2[] = new double[3];//end of the row edge
         pp2[0] = pp1[0] + planeWidth * rowDir[0];
         pp2[1] = pp1[1] + planeWidth * rowDir[1];
         pp2[2] = pp1[2] + planeWidth * rowDir[2];

         double pp3[] = new double[3];//end of the column edge
         pp3[0] = pp1[0] + planeHeight * colDir[0];
         pp3[1] = pp1[1] + planeHeight * colDir[1];
         pp3[2] = pp1[2] + planeHeight * colDir[2];

         // pp2 and pp3 lie planeWidth and planeHeight from pp1 along the row and column
         // directions; the three points set this panel's plane in the DisplayComponent.
         getHost().getImagePanel().getDisplayComponent().setPlanes(imageIndex, pp1, pp2, pp3);
      }
   }

   @Override
   public void onDisplayReset() {
   }

   @Override
   public String resolve(OverlayTextElement t) {

      DisplayComponent viewer = getHost().getImagePanel().getDisplayComponent();

      switch (t.getId()) {
         //SEGMENT ----------------------------------------------------------------------------------------------------
         case 1305:
            if (viewer.getImageCount() > 1) {
               double imageThickness = ((double) (viewer.getImageCount() - 1)) * viewer.getZoom();
               double tickness = (double) viewer.getZoom();
               String value = FormatUtil.formatDouble(imageThickness, 1) + " mm @ " + FormatUtil.formatDouble(tickness, 1) + " mm" + " [SLAB]";
               return value;
            }
            // With one image or none, id 1305 falls through to the superclass text.
            break;
         //THICK SLAB -------------------------------------------------------------------------------------------------
         case 4000:
            if (viewer.getImageCount() > 1) {
               double imageThickness = ((double) (viewer.getImageCount() - 1)) * viewer.getZoom();
               double tickness = (double) viewer.getZoom();
               String value = "Thick slab [" + FormatUtil.formatDouble(imageThickness, 1) + " mm / " + FormatUtil.formatDouble(tickness, 1) + " mm" + "]";
               return value;
            } else
               return "";
         default:
            break;
      }

      // Every other id, and id 1305 when there is at most one image, gets the inherited overlay
      // text.
      return super.resolve(t);
   }

}
