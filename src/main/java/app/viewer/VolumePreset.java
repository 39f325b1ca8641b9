/*
 * Loads volume rendering transfer functions from bundled XML preset resources and applies them to
 * a VTK volume property. Parsing fills color, scalar opacity and gradient opacity point lists,
 * plus lighting settings, from the Component with Index 0. computeRange then derives an opacity
 * range from the points, and the window fields start equal to that range. applyTo rebuilds the
 * property's functions, remapping each color and opacity point from the range onto the current
 * window and then through the builder's intensity scale and offset, so changing the window shifts
 * and stretches the curves without touching the stored points.
 */
package app.viewer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import vtk.vtkColorTransferFunction;
import vtk.vtkPiecewiseFunction;
import vtk.vtkVolumeProperty;

public class VolumePreset
{
    private String fileName = "";
    private String description = "";
    private String modality = "";
    private int interpolationType = 1;
    private int shade = 1;

    private final ArrayList<ColorPoint> colorPoints = new ArrayList<ColorPoint>();
    private final ArrayList<SigmoidCurve> opacityPoints = new ArrayList<SigmoidCurve>();
    private final ArrayList<SigmoidCurve> gradientPoints = new ArrayList<SigmoidCurve>();
    /**
     * These integer flags are copied straight onto the VTK property; a disableGradientOpacity of 0
     * turns gradient opacity on, and any other value leaves it off.
     */
    private int disableGradientOpacity = 1;
    private double ambient = 0;
    private double diffuse = 0;
    private double specular = 0;
    private double specularPower = 1;
    private double scalarOpacityUnitDistance = 1;

    /**
     * This is the opacity range found by computeRange from the loaded points, and applyTo uses it
     * as the source interval of the window remapping.
     */
    private double rangeWidth = 0;
    private double rangeCenter = 0;
    /**
     * When both window fields are zero the window counts as unset, and computeRange replaces it
     * with the range.
     */
    private double windowWidth = 0;
    private double windowCenter = 0;

    public VolumePreset()
    {
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof VolumePreset))
            return false;

        VolumePreset vp = (VolumePreset) other;
        // Presets compare equal when their descriptions match, whatever their points or window.
        return ObjectUtil.equalsNullSafe(description, vp.description);
    }

    public static ArrayList<VolumePreset> loadDefaults() throws SAXException, IOException
    {
        // Loads the 21 bundled presets in a fixed order; the first file that fails to read or
        // parse aborts the whole call with its exception.
        ArrayList<VolumePreset> list = new ArrayList<VolumePreset>();
        list.add( load("CT-Airways.vvt") );
        list.add( load("CT-Airways2.vvt") );
        list.add( load("CT-Airways3.vvt") );
        list.add( load("CT-Bone.vvt") );
        list.add( load("CT-Bone-Skin.vvt") );
        list.add( load("CT-Bone-Skin2.vvt") );
        list.add( load("CT-Cardiac.vvt") );
        list.add( load("CT-Cardiac2.vvt") );
        list.add( load("CT-Cardiac3.vvt") );
        list.add( load("CT-Chest-Contrast-Enhanced.vvt") );
        list.add( load("CT-Coronary-Arteries.vvt") );
        list.add( load("CT-Coronary-Arteries-2.vvt") );
        list.add( load("CT-Coronary-Arteries-3.vvt") );
        list.add( load("CT-MIP.vvt") );
        list.add( load("CT-Muscle.vvt") );
        list.add( load("CT-Soft-Skin.vvt") );
        list.add( load("CT-Soft-Skin2.vvt") );
        list.add( load("CT-Soft-Skin3.vvt") );
        list.add( load("MR-Angio.vvt") );
        list.add( load("MR-Default.vvt") );
        list.add( load("MR-MIP.vvt") );

        return list;
    }

    public static VolumePreset load(String fileName) throws IOException, SAXException
    {
        VolumePreset preset = new VolumePreset();
        InputStream in = VolumePreset.class.getResourceAsStream("/it/drarivo/imageviewer/data/objects/volrendpresets/" + fileName);
        preset.readFrom(in);
        in.close();
        // The file name is stored so that reload can read the same resource again later.
        preset.setFileName(fileName);

        // computeRange must run after parsing because it needs the opacity points; on a new preset
        // both window fields are zero, so the window becomes the full range.
        preset.computeRange();
        return preset;
    }

    public void reload() throws IOException, SAXException
    {
        // A preset with no file name, such as one filled only through readFrom or parseNode, has
        // nothing to reload and is left unchanged.
        if (this.fileName == null || this.fileName.isEmpty())
            return;
        InputStream in = VolumePreset.class.getResourceAsStream("/it/drarivo/imageviewer/data/objects/volrendpresets/" + this.fileName);
        readFrom(in);
        in.close();
        // resetWindow copies the rangeWidth and rangeCenter already stored, which computeRange set
        // at load time; reload itself does not call computeRange.
        resetWindow();
    }

    private void computeRange()
    {
        // Requires at least one opacity point, because the last one is read unconditionally.
        // rangeMin keeps this starting value when the first point is already above the threshold.
        double rangeMin = Double.MIN_VALUE;
        double rangeMax = Double.MAX_VALUE;

        SigmoidCurve pt;
        SigmoidCurve lastPt = null;

        // Find the first non-zero point
        for (int i = 0; i < opacityPoints.size(); ++i) {
            pt = opacityPoints.get(i);

            // rangeMin ends at the x of the last point in the leading run of near-zero opacity,
            // which is the edge just before opacity rises.
            if (pt.getValue() < 0.001) {
                rangeMin = pt.getX();
            } else
                break;
        }

        // Find the last non-zero point
        lastPt = opacityPoints.get(opacityPoints.size() - 1);
        rangeMax = lastPt.getX();
        // Walks back through the trailing run of points whose opacity equals the last point's, so
        // rangeMax becomes the x where that final plateau starts. For example, the points
        // (-1000,0), (100,0), (300,0.5), (800,1) and (3000,1) give rangeMin 100 and rangeMax 800,
        // so rangeWidth is 700 and rangeCenter is 450.
        for (int i = opacityPoints.size() - 2; i >= 0; --i) {
            pt = opacityPoints.get(i);
            if (pt.getValue() != lastPt.getValue())
                break;
            rangeMax = pt.getX();
        }

        rangeWidth = Math.abs((rangeMax - rangeMin));
        rangeCenter = ((rangeMax + rangeMin) / 2);

        // A window already set by the caller is kept; only an untouched zero window is initialised
        // from the range.
        if (windowCenter == 0 && windowWidth == 0) {
            windowCenter = rangeCenter;
            windowWidth = rangeWidth;
        }
    }

    public void applyTo(vtkVolumeProperty property, VolumeBuilder builder)
    {
        // Each remapped x is multiplied by the builder's intensity scale and then shifted by its
        // offset before it is added as a point.
        double intensityScale = builder.getIntensityScale();
        double intensityOffset = builder.getIntensityOffset();
        ColorPoint cp;
        SigmoidCurve oc;
        SigmoidCurve gc;
        vtkColorTransferFunction colorFun = null;
        vtkPiecewiseFunction opacityFun = null;
        vtkPiecewiseFunction gradientFun = null;

        // When the property already has functions, they are cleared and refilled in place, so any
        // other holder of those objects sees the new points; a new function is created only when
        // the property has none.
        colorFun = property.GetRGBTransferFunction();
        if (colorFun == null)
            colorFun = new vtkColorTransferFunction();
        else
            colorFun.RemoveAllPoints();

        for (int i = 0; i < colorPoints.size(); ++i) {
            cp = (colorPoints.get(i));

            double rMin = rangeCenter - rangeWidth / 2;
            double wMin = windowCenter - windowWidth / 2;

            // Linear map from the range onto the window, wMin + (x - rMin) / rangeWidth *
            // windowWidth, which needs a non-zero rangeWidth. For example, range center 500 and
            // width 1000 give rMin 0, and window center 300 and width 200 give wMin 200, so x 500
            // maps to 200 + 0.5 * 200 = 300.
            double newX = wMin + ((cp.getX() - rMin) / rangeWidth) * windowWidth;

            colorFun.AddRGBPoint(newX * intensityScale + intensityOffset, cp.getRed(), cp.getGreen(), cp.getBlue(), cp.getMidPoint(), cp.getSharpness());
        }

        opacityFun = property.GetScalarOpacity();
        if (opacityFun == null)
            opacityFun = new vtkPiecewiseFunction();
        else
            opacityFun.RemoveAllPoints();

        for (int i = 0; i < opacityPoints.size(); ++i) {
            oc = (opacityPoints.get(i));

            double rMin = rangeCenter - rangeWidth / 2;
            double wMin = windowCenter - windowWidth / 2;
            // Opacity points use the same range-to-window mapping as the colors, so the two curves
            // move together.
            double newX = wMin + ((oc.getX() - rMin) / rangeWidth) * windowWidth;

            opacityFun.AddPoint(newX * intensityScale + intensityOffset, oc.getValue(), oc.getMidPoint(), oc.getSharpness());
        }

        // Gradient points are used as read, with no window or intensity remapping, and they are
        // rebuilt only when gradient opacity is enabled.
        if (disableGradientOpacity == 0) {

            gradientFun = property.GetGradientOpacity();
            if (gradientFun == null)
                gradientFun = new vtkPiecewiseFunction();
            else
                gradientFun.RemoveAllPoints();

            for (int i = 0; i < gradientPoints.size(); ++i) {
                gc = (gradientPoints.get(i));
                gradientFun.AddPoint(gc.getX(), gc.getValue(), gc.getMidPoint(), gc.getSharpness());
            }
        }

        property.SetShade(shade);
        property.SetInterpolationType(interpolationType);
        property.SetScalarOpacity(opacityFun);
        // With gradient opacity enabled the rebuilt gradient function is attached; otherwise the
        // property's existing gradient function is left as it was and only switched off.
        if (disableGradientOpacity == 0) {
            property.DisableGradientOpacityOff();
            property.SetGradientOpacity(gradientFun);
        } else
            property.DisableGradientOpacityOn();
        property.SetColor(colorFun);
        property.SetAmbient(ambient);
        property.SetDiffuse(diffuse);
        property.SetSpecular(specular);
        property.SetSpecularPower(specularPower);
        property.SetScalarOpacityUnitDistance(scalarOpacityUnitDistance);
        // Only component 0 is weighted, matching parseNode, which reads settings from the
        // Component with Index 0 alone.
        property.SetComponentWeight(0, 1d);
    }

    @Override
    public String toString()
    {
        return getDescription();
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getDescription()
    {
        return this.description;
    }

    public int getShade()
    {
        return this.shade;
    }

    public void setShade(int shade)
    {
        this.shade = shade;
    }

    public double getRangeWidth()
    {
        return this.rangeWidth;
    }

    public double getWindowWidth()
    {
        return this.windowWidth;
    }

    public void setWindowWidth(double windowWidth)
    {
        this.windowWidth = windowWidth;
    }

    public double getWindowCenter()
    {
        return this.windowCenter;
    }

    public void setWindowCenter(double windowCenter)
    {
        this.windowCenter = windowCenter;
    }

    public void resetWindow()
    {
        // Drops any window change and goes back to the range from the last computeRange call.
        this.windowWidth = this.rangeWidth;
        this.windowCenter = this.rangeCenter;
    }

    public void readFrom(InputStream stream) throws SAXException, IOException
    {
        DocumentBuilder builder = XmlUtils.createDocumentBuilder();
        Document document = builder.parse(stream);
        parseDocument(document);
    }

    private void parseDocument(Document document) throws SAXException
    {
        // Exactly one TransferFunctions element must exist anywhere in the document; none or
        // several raise SAXException.
        NodeList list = document.getElementsByTagName("TransferFunctions");
        if (list.getLength() != 1)
            throw new SAXException("Unable to find TransferFunctions root node");

        Node root = list.item(0);
        parseNode(root);
    }

    public void parseNode(Node root)
    {
        // The point lists are cleared so a new parse replaces them, while the scalar settings use
        // their current values as fallbacks and so keep earlier values when an attribute is
        // missing.
        colorPoints.clear();
        opacityPoints.clear();
        gradientPoints.clear();

        description = XmlUtils.getAttributeText(root, "Comment", description);
        modality = XmlUtils.getAttributeText(root, "Modality", modality);

        Node volProp = XmlUtils.findChild(root, "VolumeProperty");
        if (volProp != null) {
            interpolationType = XmlUtils.getAttributeInt(volProp, "InterpolationType", interpolationType);

            NodeList props = volProp.getChildNodes();
            for (int i = 0; i < props.getLength(); ++i) {
                Node prop = props.item(i);
                if (!prop.getNodeName().equals("Component"))
                    continue;

                // A Component without an Index attribute gets -1 and is skipped, along with every
                // index other than 0. If several Index 0 components appear, their points are
                // appended to the same lists and the last one's lighting values win.
                int index = XmlUtils.getAttributeInt(prop, "Index", -1);
                if (index != 0)
                    continue;

                shade = XmlUtils.getAttributeInt(prop, "Shade", shade);
                ambient = XmlUtils.getAttributeDouble(prop, "Ambient", ambient);
                diffuse = XmlUtils.getAttributeDouble(prop, "Diffuse", diffuse);
                specular = XmlUtils.getAttributeDouble(prop, "Specular", specular);
                specularPower = XmlUtils.getAttributeDouble(prop, "SpecularPower", specularPower);
                scalarOpacityUnitDistance = XmlUtils.getAttributeDouble(prop, "ScalarOpacityUnitDistance", scalarOpacityUnitDistance);
                disableGradientOpacity = XmlUtils.getAttributeInt(prop, "DisableGradientOpacity", disableGradientOpacity);

                Node nodeRgb = XmlUtils.findChild(prop, "RGBTransferFunction");
                if (nodeRgb != null) {
                    Node nodeColor = XmlUtils.findChild(nodeRgb, "ColorTransferFunction");
                    if (nodeColor != null) {
                        NodeList points = nodeColor.getChildNodes();
                        for (int k = 0; k < points.getLength(); ++k) {
                            Node point = points.item(k);
                            if (!point.getNodeName().equals("Point"))
                                continue;

                            ColorPoint cp = new ColorPoint();
                            cp.readXml(point);
                            colorPoints.add(cp);
                        }
                    }
                }

                Node nodeOpacity = XmlUtils.findChild(prop, "ScalarOpacity");
                if (nodeOpacity != null) {
                    Node nodePiecewise = XmlUtils.findChild(nodeOpacity, "PiecewiseFunction");
                    if (nodePiecewise != null) {
                        NodeList points = nodePiecewise.getChildNodes();
                        for (int k = 0; k < points.getLength(); ++k) {
                            Node point = points.item(k);
                            if (!point.getNodeName().equals("Point"))
                                continue;

                            SigmoidCurve sc = new SigmoidCurve();
                            sc.readXml(point);
                            opacityPoints.add(sc);
                        }
                    }
                }

                Node nodeGradient = XmlUtils.findChild(prop, "GradientOpacity");
                if (nodeGradient != null) {
                    Node nodePiecewise = XmlUtils.findChild(nodeGradient, "PiecewiseFunction");
                    if (nodePiecewise != null) {
                        NodeList points = nodePiecewise.getChildNodes();
                        for (int k = 0; k < points.getLength(); ++k) {
                            Node point = points.item(k);
                            if (!point.getNodeName().equals("Point"))
                                continue;

                            SigmoidCurve sc = new SigmoidCurve();
                            sc.readXml(point);
                            gradientPoints.add(sc);
                        }
                    }
                }
            }
        }
    }
}
