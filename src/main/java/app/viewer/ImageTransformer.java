/*
 * Rotates and flips the images of DicomImage objects by editing their JAI operation chains in
 * place, and moves each image's contours, ROIs and overlay items to match. Each rotate or flip
 * first picks an insertion point: under the lowest of a run of convolve/unsharpmask nodes, else
 * under the node findOperation returns for "scale" tagged "Zoom", else over the lowest node of the
 * chain. It then either merges with a transpose already sitting directly under that point or
 * inserts a new transpose node there. Static helpers read the chain's transposes back as codes
 * such as "R_90" or "F_H", reduce such code lists, replay them and strip every transpose.
 * scaleImage retunes or rebuilds the zoom node, choosing between interpolated scaling and
 * SubsampleAverage by the shared static scaleLimit.
 */
package app.viewer;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

/**
 * Works on every DicomImage in its vector at once and relies on the inherited findOperation,
 * applyRenderingHints and bypassOperation helpers to find and edit chain nodes.
 */
public class ImageTransformer extends RenderedOpUtil {
    /**
     * One limit for all instances and threads, starting at 1.0: in scaleImage, zoom factors above
     * it always use interpolated scaling, and factors at or below it use SubsampleAverage unless
     * preventSubsample forces interpolation on a reduction.
     */
    private static float scaleLimit = 1.0f;
    /**
     * Raw vector whose elements are cast to DicomImage on every access; null elements are skipped
     * by the transform loops.
     */
    private Vector images = new Vector();

    /**
     * Wraps a single image so the instance methods act on it alone.
     */
    public ImageTransformer(DicomImage br) {
        this.images.addElement(br);
    }

    /**
     * Keeps the caller's vector itself, so later changes the caller makes to that vector change
     * which images each call acts on.
     */
    public ImageTransformer(Vector images) {
        this.images = images;
    }

    public static void setScaleLimit(float limit) {
        scaleLimit = limit;
    }

    public static float getScaleLimit() {
        return scaleLimit;
    }

    /**
     * Handles each image on its own, with a separate transformer per image, so the list may mix
     * images in different orientations.
     */
    public static void applyToList(List<DicomImage> list, String cord, String cord2, boolean fire) {
        for (DicomImage br : list) {
            applyByPrefix(br, cord, cord2, fire);
        }
    }

    /**
     * Turns and mirrors one image so that its edge labels start with the requested prefixes; cord
     * is matched against label 0 and cord2 against label 1, and when cord is empty cord2 alone is
     * matched against label 3.
     */
    public static void applyByPrefix(DicomImage br, String cord, String cord2, boolean fire) {
        // A null image or one whose state is below 1 is left untouched.
        if (br != null && br.getState() >= 1) {
            if (cord != null && !cord.isEmpty()) {
                // The labels are recomputed from the image's current orientation, so they hold
                // only until the chain is changed.
                String[] tp = DisplaySettings.buildEdgeLabels(br);
                ImageTransformer tf = new ImageTransformer(br);
                // If label 0 already matches, nothing rotates; otherwise the matching label picks
                // the turn: label 1 gives rotate270, label 2 two rotate90 calls, label 3 one
                // rotate90. If no label matches, the image is not rotated.
                if (!tp[0].startsWith(cord)) {
                    if (tp[1].startsWith(cord)) {
                        tf.rotate270(fire);
                    } else if (tp[2].startsWith(cord)) {
                        tf.rotate90(fire);
                        tf.rotate90(fire);
                    } else if (tp[3].startsWith(cord)) {
                        tf.rotate90(fire);
                    }
                }

                // Labels are built again here because the rotation above has changed them; the
                // flip is tested against the orientation after rotation.
                if (cord2 != null && !cord2.isEmpty() && DisplaySettings.buildEdgeLabels(br)[1].startsWith(cord2)) {
                    tf.flipHorizontal(fire);
                }
            } else if (cord2 != null && !cord2.isEmpty()) {
                // Only cord2 given: the same rotation table, shifted so the matching label ends up
                // at index 3 (label 0 gives rotate270, label 1 a half turn, label 2 rotate90). No
                // flip is done in this branch.
                String[] tp = DisplaySettings.buildEdgeLabels(br);
                ImageTransformer tf = new ImageTransformer(br);
                if (!tp[3].startsWith(cord2)) {
                    if (tp[0].startsWith(cord2)) {
                        tf.rotate270(fire);
                    } else if (tp[1].startsWith(cord2)) {
                        tf.rotate90(fire);
                        tf.rotate90(fire);
                    } else if (tp[2].startsWith(cord2)) {
                        tf.rotate90(fire);
                    }
                }
            }

        }
    }

    // Lists the transpose operations of the image chain in the order they are applied.
    public ArrayList<String> getTransformNames(int imgIndex) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside the vector;
        // an image that is not a RenderedOp yields an empty list.
        RenderedImage img = ((DicomImage) this.images.elementAt(imgIndex)).getRenderedImage();
        ArrayList<String> transforms = new ArrayList<>();
        RenderedOp op;
        if (img instanceof RenderedOp) {
            op = (RenderedOp) img;
        } else {
            return transforms;
        }

        // Walks from the top node down through source 0 and prepends each code, so the lowest
        // transpose ends up first; a chain R_90 on top of F_H gives ["F_H", "R_90"].
        while (op != null) {
            if (op.getOperationName().equalsIgnoreCase("transpose")) {
                // Parameter 0 of a transpose node is its TransposeType; types other than the five
                // below are skipped.
                TransposeType type = (TransposeType) op.getObjectParameter(0);
                if (type.equals(TransposeDescriptor.ROTATE_90)) {
                    transforms.add(0, "R_90");
                } else if (type.equals(TransposeDescriptor.ROTATE_180)) {
                    transforms.add(0, "R_180");
                } else if (type.equals(TransposeDescriptor.ROTATE_270)) {
                    transforms.add(0, "R_270");
                } else if (type.equals(TransposeDescriptor.FLIP_VERTICAL)) {
                    transforms.add(0, "F_V");
                } else if (type.equals(TransposeDescriptor.FLIP_HORIZONTAL)) {
                    transforms.add(0, "F_H");
                }
            }

            // The walk stops at a node with no sources or whose first source is not a RenderedOp,
            // such as the decoded image itself.
            if (op.getNumSources() <= 0) {
                op = null;
            } else {
                Object src = op.getSourceObject(0);
                if (src instanceof RenderedOp) {
                    op = (RenderedOp) src;
                } else {
                    op = null;
                }
            }
        }

        return transforms;
    }

    /**
     * Only "R_" codes carry an angle: "R_270" gives 270, "F_H" gives 0, and a non-numeric suffix
     * such as "R_x" throws NumberFormatException.
     */
    public static int parseRotation(String tr) {
        if (!tr.startsWith("R_")) {
            return 0;
        } else {
            int rot = Integer.parseInt(tr.substring(2));
            return rot;
        }
    }

    // Merges neighbouring rotations and flips until no rule applies any more;
    // a vertical flip is rewritten as R_180 followed by F_H.
    public static ArrayList<String> simplifyTransforms(ArrayList<String> transform) {
        ArrayList<String> simplified = new ArrayList<>();
        // Works on a shallow copy so the caller's list is never modified.
        ArrayList<String> workList = (ArrayList<String>) transform.clone();

        boolean iterate;
        // The update step copies the pass result back into workList before iterate is tested, and
        // simplified is cleared at the start of each pass, so the list returned is from the last
        // pass, the one where no rule fired.
        for (iterate = true; iterate; workList = (ArrayList<String>) simplified.clone()) {
            iterate = false;

            int i = 0;
            simplified.clear();
            // Scans overlapping pairs; a rule that consumes two codes jumps by two, so each code
            // is looked at once per pass.
            while (i < workList.size() - 1) {
                String curr = (String) workList.get(i);
                String next = (String) workList.get(i + 1);
                if (curr.startsWith("R_") && next.startsWith("R_")) {
                    // Angles add modulo 360: R_90 and R_180 give R_270, while R_90 and R_270 give
                    // 360 % 360 = 0 and both codes vanish.
                    int sum = (parseRotation(curr) + parseRotation(next)) % 360;
                    if (sum != 0) {
                        simplified.add("R_" + sum);
                    }

                    iterate = true;
                    ++i;
                    ++i;
                } else if (curr.equalsIgnoreCase("F_H") && next.equalsIgnoreCase("F_H")) {
                    iterate = true;
                    ++i;
                    ++i;
                } else if (curr.equalsIgnoreCase("F_V") && next.equalsIgnoreCase("F_V")) {
                    iterate = true;
                    ++i;
                    ++i;
                } else if (curr.equalsIgnoreCase("F_H") && next.startsWith("R_")) {
                    if (next.equalsIgnoreCase("R_90")) {
                        simplified.add("R_270");
                        simplified.add("F_H");
                    } else if (next.equalsIgnoreCase("R_180")) {
                        simplified.add("R_180");
                        simplified.add("F_H");
                    } else if (next.equalsIgnoreCase("R_270")) {
                        simplified.add("R_90");
                        simplified.add("F_H");
                    }

                    iterate = true;
                    ++i;
                    ++i;
                } else if (curr.equalsIgnoreCase("F_V")) {
                    simplified.add("R_180");
                    simplified.add("F_H");
                    iterate = true;
                    ++i;
                } else {
                    simplified.add(curr);
                    ++i;
                }
            }

            // When the scan stopped on the final index, that code had no partner and is copied, or
            // expanded if it is F_V; if the last pair was consumed, i equals the size and nothing
            // is added. A single-element list is handled only here, and an empty list skips both
            // steps and returns empty.
            if (i == workList.size() - 1) {
                String last = (String) workList.get(i);
                if (last.equalsIgnoreCase("F_V")) {
                    simplified.add("R_180");
                    simplified.add("F_H");
                    iterate = true;
                    ++i;
                } else {
                    simplified.add(last);
                    ++i;
                }
            }
        }

        return simplified;
    }

    /**
     * Replays codes in list order on every image of this instance, firing change events after each
     * step; a null list does nothing and unknown codes are ignored.
     */
    public void applyTransforms(ArrayList<String> transform) {
        if (transform != null) {
            for (int i = 0; i < transform.size(); ++i) {
                String str = (String) transform.get(i);
                if (str.equalsIgnoreCase("F_H")) {
                    this.flipHorizontal();
                } else if (str.equalsIgnoreCase("F_V")) {
                    this.flipVertical();
                } else if (str.equalsIgnoreCase("R_90")) {
                    this.rotate90();
                } else if (str.equalsIgnoreCase("R_180")) {
                    // A half turn is done as two quarter turns, so the merge logic in rotate90
                    // only has to handle quarter steps.
                    this.rotate90();
                    this.rotate90();
                } else if (str.equalsIgnoreCase("R_270")) {
                    this.rotate270();
                }
            }

        }
    }

    /**
     * Same as rotate90(true), so listeners are notified.
     */
    public void rotate90() {
        this.rotate90(true);
    }

    /**
     * Adds a clockwise-or-counter quarter turn of type ROTATE_90 to each image's chain, merging
     * with a rotation transpose directly under the insertion point when there is one.
     */
    public void rotate90(boolean fire) {
        for (int i = 0; i < this.images.size(); ++i) {
            DicomImage br = (DicomImage) this.images.elementAt(i);
            if (br != null) {
                RenderedImage img = br.getRenderedImage();
                Object srcOp = null;
                RenderedOp op = null;
                Object returnType = null;
                // Sharpening filters are looked up first so that the transpose goes under them;
                // convolve is tried before unsharpmask.
                op = findOperation(img, "convolve", null);
                if (op == null) {
                    op = findOperation(img, "unsharpmask", null);
                }

                if (op != null) {
                    // Steps down while the source is another convolve or unsharpmask node, so op
                    // ends as the lowest filter of the run and srcOp is whatever feeds it.
                    for (srcOp = op.getSourceObject(0); srcOp != null && srcOp instanceof RenderedOp && (((RenderedOp) srcOp).getOperationName().equalsIgnoreCase("convolve") || ((RenderedOp) srcOp).getOperationName().equalsIgnoreCase("unsharpmask")); srcOp = op.getSourceObject(0)) {
                        op = (RenderedOp) srcOp;
                    }
                } else if (findOperation(img, "scale", "Zoom") != null) {
                    op = findOperation(img, "scale", "Zoom");
                    srcOp = op.getSourceObject(0);
                } else {
                    // With neither filters nor zoom, op is the lowest node of the chain and the
                    // transpose goes between it and its source.
                    op = findSourceOp(img);
                    srcOp = op.getSourceObject(0);
                }

                int j;
                // Edit tools are moved using op's width and height read before the chain is
                // altered, so they see the size the image had before this turn.
                if (br.getContourList() != null) {
                    for (j = 0; j < br.getContourList().size(); ++j) {
                        ((EditTool) br.getContourList().elementAt(j)).rotateLeft(op.getWidth(), op.getHeight());
                    }
                }

                if (br.getRois() != null) {
                    for (j = 0; j < br.getRois().size(); ++j) {
                        ((EditTool) br.getRois().get(j)).rotateLeft(op.getWidth(), op.getHeight());
                    }
                }

                if (br.getOverlayItems() != null) {
                    for (j = 0; j < br.getOverlayItems().size(); ++j) {
                        ((EditTool) br.getOverlayItems().elementAt(j)).rotateLeft(op.getWidth(), op.getHeight());
                    }
                }

                int h;
                // A rotation transpose already under op is changed rather than stacked: 270 plus
                // 90 removes it, 180 becomes 270, 90 becomes 180. Transposes of flip types get a
                // new node on top.
                if (srcOp instanceof RenderedOp) {
                    RenderedOp ptf = (RenderedOp) srcOp;
                    if (ptf.getOperationName().equalsIgnoreCase("transpose") && (((TransposeType) ptf.getObjectParameter(0)).equals(TransposeDescriptor.ROTATE_270) || ((TransposeType) ptf.getObjectParameter(0)).equals(TransposeDescriptor.ROTATE_180) || ((TransposeType) ptf.getObjectParameter(0)).equals(TransposeDescriptor.ROTATE_90))) {
                        TransposeType type = (TransposeType) ptf.getObjectParameter(0);
                        if (type.equals(TransposeDescriptor.ROTATE_270)) {
                            h = ptf.getHeight();
                            int w = ptf.getWidth();
                            // Height is passed before width; for a quarter turn these are the
                            // output width and height, the same order the flips and scaleImage
                            // use.
                            RenderingHints rh = Messages.getTransferHandler().createRenderingHints(h, w);
                            applyRenderingHints(op, rh);
                            // op is wired straight to the removed node's source, and that source
                            // forgets the node as a sink before the node is disposed, so nothing
                            // keeps pointing at it.
                            op.setSource(ptf.getSourceObject(0), 0);
                            if (ptf.getSourceObject(0) instanceof RenderedOp) {
                                ((RenderedOp) ptf.getSourceObject(0)).removeSink(ptf);
                            }

                            ptf.dispose();
                            ptf = null;
                        } else if (type.equals(TransposeDescriptor.ROTATE_180)) {
                            h = ptf.getHeight();
                            int w = ptf.getWidth();
                            RenderingHints rh = Messages.getTransferHandler().createRenderingHints(h, w);
                            ptf.setRenderingHints(rh);
                            ptf.setParameter(TransposeDescriptor.ROTATE_270, 0);
                            applyRenderingHints(op, rh);
                        } else if (type.equals(TransposeDescriptor.ROTATE_90)) {
                            h = ptf.getHeight();
                            int w = ptf.getWidth();
                            RenderingHints rh = Messages.getTransferHandler().createRenderingHints(h, w);
                            ptf.setRenderingHints(rh);
                            ptf.setParameter(TransposeDescriptor.ROTATE_180, 0);
                            applyRenderingHints(op, rh);
                        }
                    } else {
                        // Builds a new ROTATE_90 transpose over srcOp and makes it op's source, so
                        // op now reads rotated data.
                        ParameterBlock params = new ParameterBlock();
                        params.addSource(srcOp);
                        params.add(TransposeDescriptor.ROTATE_90);
                        h = ((RenderedImage) params.getSource(0)).getHeight();
                        int w = ((RenderedImage) params.getSource(0)).getWidth();
                        RenderingHints rh = Messages.getTransferHandler().createRenderingHints(h, w);
                        RenderedOp rop = JAI.create("transpose", params, rh);
                        applyRenderingHints(op, rh);
                        op.setSource(rop, 0);
                    }
                } else {
                    // Source that is not a RenderedOp, such as a plain image: a new transpose is
                    // inserted the same way.
                    ParameterBlock params = new ParameterBlock();
                    params.addSource(srcOp);
                    params.add(TransposeDescriptor.ROTATE_90);
                    h = ((RenderedImage) params.getSource(0)).getHeight();
                    int w = ((RenderedImage) params.getSource(0)).getWidth();
                    RenderingHints rh = Messages.getTransferHandler().createRenderingHints(h, w);
                    RenderedOp rop = JAI.create("transpose", params, rh);
                    applyRenderingHints(op, rh);
                    op.setSource(rop, 0);
                }

                // Rotations notify through fireDisplayChanged; the flips use fireLutChanged
                // instead.
                if (fire) {
                    br.fireDisplayChanged();
                }
            }
        }

    }

    /**
     * Same as rotate270(true), so listeners are notified.
     */
    public void rotate270() {
        this.rotate270(true);
    }

    /**
     * Mirror of rotate90 with ROTATE_270: same insertion point, rotateRight on the edit tools, and
     * the merge table runs the other way (90 is removed, 180 becomes 90, 270 becomes 180).
     */
    public void rotate270(boolean fire) {
        for (int i = 0; i < this.images.size(); ++i) {
            DicomImage br = (DicomImage) this.images.elementAt(i);
            if (br != null) {
                RenderedImage img = br.getRenderedImage();
                Object srcOp = null;
                RenderedOp op = null;
                Object returnType = null;
                op = findOperation(img, "convolve", null);
                if (op == null) {
                    op = findOperation(img, "unsharpmask", null);
                }

                if (op != null) {
                    for (srcOp = op.getSourceObject(0); srcOp != null && srcOp instanceof RenderedOp && (((RenderedOp) srcOp).getOperationName().equalsIgnoreCase("convolve") || ((RenderedOp) srcOp).getOperationName().equalsIgnoreCase("unsharpmask")); srcOp = op.getSourceObject(0)) {
                        op = (RenderedOp) srcOp;
                    }
                } else if (findOperation(img, "scale", "Zoom") != null) {
                    op = findOperation(img, "scale", "Zoom");
                    srcOp = op.getSourceObject(0);
                } else {
                    op = findSourceOp(img);
                    srcOp = op.getSourceObject(0);
                }

                int h;
                if (br.getContourList() != null) {
                    for (h = 0; h < br.getContourList().size(); ++h) {
                        ((EditTool) br.getContourList().elementAt(h)).rotateRight(op.getWidth(), op.getHeight());
                    }
                }

                if (br.getRois() != null) {
                    for (h = 0; h < br.getRois().size(); ++h) {
                        ((EditTool) br.getRois().get(h)).rotateRight(op.getWidth(), op.getHeight());
                    }
                }

                if (br.getOverlayItems() != null) {
                    for (h = 0; h < br.getOverlayItems().size(); ++h) {
                        ((EditTool) br.getOverlayItems().elementAt(h)).rotateRight(op.getWidth(), op.getHeight());
                    }
                }

                if (srcOp instanceof RenderedOp) {
                    RenderedOp ptf = (RenderedOp) srcOp;
                    if (ptf.getOperationName().equalsIgnoreCase("transpose") && (((TransposeType) ptf.getObjectParameter(0)).equals(TransposeDescriptor.ROTATE_270) || ((TransposeType) ptf.getObjectParameter(0)).equals(TransposeDescriptor.ROTATE_180) || ((TransposeType) ptf.getObjectParameter(0)).equals(TransposeDescriptor.ROTATE_90))) {
                        TransposeType type = (TransposeType) ptf.getObjectParameter(0);
                        int w;
                        RenderingHints rh;
                        // 90 plus 270 is a full turn, so the existing node is spliced out exactly
                        // as in rotate90.
                        if (type.equals(TransposeDescriptor.ROTATE_90)) {
                            h = ptf.getHeight();
                            w = ptf.getWidth();
                            rh = Messages.getTransferHandler().createRenderingHints(h, w);
                            applyRenderingHints(op, rh);
                            op.setSource(ptf.getSourceObject(0), 0);
                            if (ptf.getSourceObject(0) instanceof RenderedOp) {
                                ((RenderedOp) ptf.getSourceObject(0)).removeSink(ptf);
                            }

                            ptf.dispose();
                            ptf = null;
                        } else if (type.equals(TransposeDescriptor.ROTATE_180)) {
                            // Half turn plus 270 gives a quarter turn, so the node is retyped to
                            // ROTATE_90.
                            h = ptf.getHeight();
                            w = ptf.getWidth();
                            rh = Messages.getTransferHandler().createRenderingHints(h, w);
                            ptf.setRenderingHints(rh);
                            ptf.setParameter(TransposeDescriptor.ROTATE_90, 0);
                            applyRenderingHints(op, rh);
                        } else if (type.equals(TransposeDescriptor.ROTATE_270)) {
                            h = ptf.getHeight();
                            w = ptf.getWidth();
                            rh = Messages.getTransferHandler().createRenderingHints(h, w);
                            ptf.setRenderingHints(rh);
                            ptf.setParameter(TransposeDescriptor.ROTATE_180, 0);
                            applyRenderingHints(op, rh);
                        }
                    } else {
                        ParameterBlock params = new ParameterBlock();
                        params.addSource(srcOp);
                        params.add(TransposeDescriptor.ROTATE_270);
                        h = ((RenderedImage) params.getSource(0)).getHeight();
                        int w = ((RenderedImage) params.getSource(0)).getWidth();
                        RenderingHints rh = Messages.getTransferHandler().createRenderingHints(h, w);
                        RenderedOp rop = JAI.create("transpose", params, rh);
                        applyRenderingHints(op, rh);
                        op.setSource(rop, 0);
                    }
                } else {
                    ParameterBlock params = new ParameterBlock();
                    params.addSource(srcOp);
                    params.add(TransposeDescriptor.ROTATE_270);
                    h = ((RenderedImage) params.getSource(0)).getHeight();
                    int w = ((RenderedImage) params.getSource(0)).getWidth();
                    RenderingHints rh = Messages.getTransferHandler().createRenderingHints(h, w);
                    RenderedOp rop = JAI.create("transpose", params, rh);
                    applyRenderingHints(op, rh);
                    op.setSource(rop, 0);
                }

                if (fire) {
                    br.fireDisplayChanged();
                }
            }
        }

    }

    public void flipVertical() {
        this.flipVertical(true);
    }

    /**
     * Adds a vertical flip at the same insertion point as the rotations, or removes one already
     * directly under it, since two vertical flips cancel.
     */
    public void flipVertical(boolean fire) {
        for (int i = 0; i < this.images.size(); ++i) {
            DicomImage br = (DicomImage) this.images.elementAt(i);
            if (br != null) {
                RenderedImage img = br.getRenderedImage();
                Object srcOp = null;
                RenderedOp op = null;
                Object returnType = null;
                op = findOperation(img, "convolve", null);
                if (op == null) {
                    op = findOperation(img, "unsharpmask", null);
                }

                if (op != null) {
                    for (srcOp = op.getSourceObject(0); srcOp != null && srcOp instanceof RenderedOp && (((RenderedOp) srcOp).getOperationName().equalsIgnoreCase("convolve") || ((RenderedOp) srcOp).getOperationName().equalsIgnoreCase("unsharpmask")); srcOp = op.getSourceObject(0)) {
                        op = (RenderedOp) srcOp;
                    }
                } else if (findOperation(img, "scale", "Zoom") != null) {
                    op = findOperation(img, "scale", "Zoom");
                    srcOp = op.getSourceObject(0);
                } else {
                    op = findSourceOp(img);
                    srcOp = op.getSourceObject(0);
                }

                int h;
                if (br.getContourList() != null) {
                    // Edit tools are flipped against op's size before the chain changes, as in the
                    // rotations.
                    for (h = 0; h < br.getContourList().size(); ++h) {
                        ((EditTool) br.getContourList().elementAt(h)).flipVertical(op.getWidth(), op.getHeight());
                    }
                }

                if (br.getRois() != null) {
                    for (h = 0; h < br.getRois().size(); ++h) {
                        ((EditTool) br.getRois().get(h)).flipVertical(op.getWidth(), op.getHeight());
                    }
                }

                if (br.getOverlayItems() != null) {
                    for (h = 0; h < br.getOverlayItems().size(); ++h) {
                        ((EditTool) br.getOverlayItems().elementAt(h)).flipVertical(op.getWidth(), op.getHeight());
                    }
                }

                if (srcOp instanceof RenderedOp) {
                    RenderedOp ptf = (RenderedOp) srcOp;
                    // Only an existing FLIP_VERTICAL is merged; rotations and horizontal flips get
                    // a new node stacked above them.
                    if (ptf.getOperationName().equalsIgnoreCase("transpose") && ((TransposeType) ptf.getObjectParameter(0)).equals(TransposeDescriptor.FLIP_VERTICAL)) {
                        op.setSource(ptf.getSourceObject(0), 0);
                        if (ptf.getSourceObject(0) instanceof RenderedOp) {
                            ((RenderedOp) ptf.getSourceObject(0)).removeSink(ptf);
                        }

                        ptf.dispose();
                        ptf = null;
                    } else {
                        ParameterBlock params = new ParameterBlock();
                        params.addSource(srcOp);
                        params.add(TransposeDescriptor.FLIP_VERTICAL);
                        // A flip keeps the size, so hints get the source width then height
                        // unchanged.
                        RenderedOp rop = JAI.create("transpose", params, Messages.getTransferHandler().createRenderingHints(((RenderedImage) params.getSource(0)).getWidth(), ((RenderedImage) params.getSource(0)).getHeight()));
                        op.setSource(rop, 0);
                    }
                } else {
                    ParameterBlock params = new ParameterBlock();
                    params.addSource(srcOp);
                    params.add(TransposeDescriptor.FLIP_VERTICAL);
                    RenderedOp rop = JAI.create("transpose", params, Messages.getTransferHandler().createRenderingHints(((RenderedImage) params.getSource(0)).getWidth(), ((RenderedImage) params.getSource(0)).getHeight()));
                    op.setSource(rop, 0);
                }

                // Flips notify through fireLutChanged rather than fireDisplayChanged.
                if (fire) {
                    br.fireLutChanged();
                }
            }
        }

    }

    public void flipHorizontal() {
        this.flipHorizontal(true);
    }

    /**
     * Horizontal counterpart of flipVertical: an existing FLIP_HORIZONTAL directly under the
     * insertion point is removed, otherwise a new one is inserted.
     */
    public void flipHorizontal(boolean fire) {
        for (int i = 0; i < this.images.size(); ++i) {
            DicomImage br = (DicomImage) this.images.elementAt(i);
            if (br != null) {
                RenderedImage img = br.getRenderedImage();
                Object srcOp = null;
                RenderedOp op = null;
                Object returnType = null;
                op = findOperation(img, "convolve", null);
                if (op == null) {
                    op = findOperation(img, "unsharpmask", null);
                }

                if (op != null) {
                    for (srcOp = op.getSourceObject(0); srcOp != null && srcOp instanceof RenderedOp && (((RenderedOp) srcOp).getOperationName().equalsIgnoreCase("convolve") || ((RenderedOp) srcOp).getOperationName().equalsIgnoreCase("unsharpmask")); srcOp = op.getSourceObject(0)) {
                        op = (RenderedOp) srcOp;
                    }
                } else if (findOperation(img, "scale", "Zoom") != null) {
                    op = findOperation(img, "scale", "Zoom");
                    srcOp = op.getSourceObject(0);
                } else {
                    op = findSourceOp(img);
                    srcOp = op.getSourceObject(0);
                }

                int h;
                if (br.getContourList() != null) {
                    for (h = 0; h < br.getContourList().size(); ++h) {
                        ((EditTool) br.getContourList().elementAt(h)).flipHorizontal(op.getWidth(), op.getHeight());
                    }
                }

                if (br.getRois() != null) {
                    for (h = 0; h < br.getRois().size(); ++h) {
                        ((EditTool) br.getRois().get(h)).flipHorizontal(op.getWidth(), op.getHeight());
                    }
                }

                if (br.getOverlayItems() != null) {
                    for (h = 0; h < br.getOverlayItems().size(); ++h) {
                        ((EditTool) br.getOverlayItems().elementAt(h)).flipHorizontal(op.getWidth(), op.getHeight());
                    }
                }

                if (srcOp instanceof RenderedOp) {
                    RenderedOp ptf = (RenderedOp) srcOp;
                    // Two horizontal flips cancel, so the node is spliced out and disposed like a
                    // cancelled rotation.
                    if (ptf.getOperationName().equalsIgnoreCase("transpose") && ((TransposeType) ptf.getObjectParameter(0)).equals(TransposeDescriptor.FLIP_HORIZONTAL)) {
                        op.setSource(ptf.getSourceObject(0), 0);
                        if (ptf.getSourceObject(0) instanceof RenderedOp) {
                            ((RenderedOp) ptf.getSourceObject(0)).removeSink(ptf);
                        }

                        ptf.dispose();
                        ptf = null;
                    } else {
                        ParameterBlock params = new ParameterBlock();
                        params.addSource(srcOp);
                        params.add(TransposeDescriptor.FLIP_HORIZONTAL);
                        RenderedOp rop = JAI.create("transpose", params, Messages.getTransferHandler().createRenderingHints(((RenderedImage) params.getSource(0)).getWidth(), ((RenderedImage) params.getSource(0)).getHeight()));
                        op.setSource(rop, 0);
                    }
                } else {
                    ParameterBlock params = new ParameterBlock();
                    params.addSource(srcOp);
                    params.add(TransposeDescriptor.FLIP_HORIZONTAL);
                    RenderedOp rop = JAI.create("transpose", params, Messages.getTransferHandler().createRenderingHints(((RenderedImage) params.getSource(0)).getWidth(), ((RenderedImage) params.getSource(0)).getHeight()));
                    op.setSource(rop, 0);
                }

                if (fire) {
                    br.fireLutChanged();
                }
            }
        }

    }

    /**
     * Undoes every rotation and flip on each image: edit tools are reverted first, then all
     * transpose nodes are taken out of the chain.
     */
    public void removeTransposes() {
        for (int i = 0; i < this.images.size(); ++i) {
            DicomImage br = (DicomImage) this.images.elementAt(i);
            if (br != null) {
                Vector v = br.getContourList();
                EditTool ca;
                int j;
                if (v != null) {
                    for (j = 0; j < v.size(); ++j) {
                        ca = (EditTool) v.elementAt(j);
                        // Each tool reverts its recorded transforms, and its list is then set to
                        // null so they are not reverted a second time.
                        ca.applyInverseTransforms();
                        ca.setTransforms((ArrayList) null);
                    }
                }

                if (br.getRois() != null) {
                    for (j = 0; j < br.getRois().size(); ++j) {
                        ca = (EditTool) br.getRois().get(j);
                        ca.applyInverseTransforms();
                        ca.setTransforms((ArrayList) null);
                    }
                }

                v = br.getOverlayItems();
                if (v != null) {
                    for (j = 0; j < v.size(); ++j) {
                        ca = (EditTool) v.elementAt(j);
                        ca.applyInverseTransforms();
                        ca.setTransforms((ArrayList) null);
                    }
                }

                RenderedImage img = br.getRenderedImage();

                RenderedOp op1;
                boolean bypassed = false;
                // Repeats until findOperation finds no transpose; each bypassOperation call must
                // take a transpose out of the chain, or this loop never ends.
                for (op1 = findOperation(img, "transpose", null); op1 != null; op1 = findOperation(img, "transpose", null)) {
                    bypassed = true;
                    bypassOperation(img, "transpose", null);
                }

                // Events fire only when at least one transpose was bypassed; an image without
                // transposes stays quiet.
                if (bypassed) {
                    br.fireDisplayChanged();
                    br.fireLutChanged();
                }
            }
        }

    }

    /** The lowest operation of the chain, the one reading the decoded pixel data. */
    private static RenderedOp findSourceOp(RenderedImage img) {
        // Returns null when img itself is not a RenderedOp; otherwise the walk stops at the first
        // node whose source 0 is absent or not a RenderedOp.
        RenderedOp op = (img instanceof RenderedOp) ? (RenderedOp) img : null;
        while (op != null && op.getNumSources() > 0 && op.getSourceObject(0) instanceof RenderedOp) {
            op = (RenderedOp) op.getSourceObject(0);
        }
        return op;
    }

    /**
     * Calls the full version with preventSubsample false.
     */
    public static RenderedOp scaleImage(RenderedImage img, double factor, int interpolation, boolean secHints) {
        return scaleImage(img, factor, interpolation, secHints, false);
    }

    /**
     * Returns the zoom node for factor, either the existing one retuned in place or a new one; a
     * null image gives null.
     */
    public static RenderedOp scaleImage(RenderedImage img, double factor, int interpolation, boolean secHints, boolean preventSubsample) {
        if (img == null) {
            return null;
        } else {
            boolean scaleop = false;
            boolean subsampleop = false;
            RenderedOp track = null;
            // An existing interpolated scale node is preferred; a SubsampleAverage node with the
            // same "Zoom" tag is the fallback.
            RenderedOp op = findOperation(img, "scale", "Zoom");
            if (op != null) {
                scaleop = true;
            } else {
                op = findOperation(img, "SubsampleAverage", "Zoom");
                if (op != null) {
                    subsampleop = true;
                }
            }

            if (op != null) {
                float oldsx = 1.0F;
                int h;
                int w;
                RenderingHints rh;
                if (op.getObjectParameter(0) instanceof Float) {
                    oldsx = (Float) op.getObjectParameter(0);
                } else {
                    oldsx = (float) (double) (Double) op.getObjectParameter(0);
                }

                // Sizes are taken from the zoom node's source, so the factor applies to the
                // unzoomed image and not on top of the old zoom.
                RenderedImage res = (RenderedImage) op.getSourceObject(0);
                h = res.getWidth();
                w = res.getHeight();
                // Target size rounds half up: a 512 wide source at 0.75 gives 384.5, cut to 384;
                // note h holds the width and w the height here.
                h = (int) ((double) h * factor + 0.5D);
                w = (int) ((double) w * factor + 0.5D);
                track = null;
                // With secHints the hints get a size of 0 by 0 instead of the target size.
                if (secHints) {
                    rh = Messages.getTransferHandler().createRenderingHints(0, 0);
                } else {
                    rh = Messages.getTransferHandler().createRenderingHints(h, w);
                }

                // Interpolated scaling above the limit or when subsampling is prevented on a
                // reduction, area averaging otherwise
                if (!(factor <= (double) scaleLimit) || (factor < 1.0D && preventSubsample)) {
                    // The existing scale node is retuned in place: parameters 0 and 1 are the x
                    // and y factors as floats and 4 is the interpolation; the translations at 2
                    // and 3 are kept.
                    if (scaleop) {
                        op.setParameter((float) factor, 0);
                        op.setParameter((float) factor, 1);
                        op.setParameter(Interpolation.getInstance(interpolation), 4);
                        op.setRenderingHints(rh);
                    } else {
                        // The existing node is a SubsampleAverage, so a new scale node with zero
                        // translation is built over its source and tagged "Zoom"; this method does
                        // not attach it to the image chain.
                        ParameterBlock pb = new ParameterBlock();
                        pb.addSource(res);
                        pb.add((float) factor);
                        pb.add((float) factor);
                        pb.add(0.0F);
                        pb.add(0.0F);
                        pb.add(Interpolation.getInstance(interpolation));
                        op = JAI.create("scale", pb, rh);
                        op.setProperty("nodeOperation", "Zoom");
                    }
                } else if (scaleop) {
                    // Switching from scale to area averaging also needs a new node over the same
                    // source; its factors are doubles, as SubsampleAverage takes, while scale
                    // takes floats.
                    ParameterBlock params = new ParameterBlock();
                    params.addSource(res);
                    params.add(factor);
                    params.add(factor);
                    op = JAI.create("SubsampleAverage", params, rh);
                    op.setProperty("nodeOperation", "Zoom");
                } else {
                    // The existing SubsampleAverage node is kept and retuned with double factors.
                    op.setParameter(factor, 0);
                    op.setParameter(factor, 1);
                    op.setRenderingHints(rh);
                }
            } else {
                // No zoom node yet: a new one is built directly over img with the same rounding,
                // hints and choice of method.
                int h = img.getWidth();
                int w = img.getHeight();
                h = (int) ((double) h * factor + 0.5D);
                w = (int) ((double) w * factor + 0.5D);
                track = null;
                RenderingHints rh;
                if (secHints) {
                    rh = Messages.getTransferHandler().createRenderingHints(0, 0);
                } else {
                    rh = Messages.getTransferHandler().createRenderingHints(h, w);
                }

                if (!(factor <= (double) scaleLimit) || (factor < 1.0D && preventSubsample)) {
                    ParameterBlock pb = new ParameterBlock();
                    pb.addSource(img);
                    pb.add((float) factor);
                    pb.add((float) factor);
                    pb.add(0.0F);
                    pb.add(0.0F);
                    pb.add(Interpolation.getInstance(interpolation));
                    op = JAI.create("scale", pb, rh);
                    op.setProperty("nodeOperation", "Zoom");
                } else {
                    ParameterBlock params = new ParameterBlock();
                    params.addSource(img);
                    params.add(factor);
                    params.add(factor);
                    op = JAI.create("SubsampleAverage", params, rh);
                    op.setProperty("nodeOperation", "Zoom");
                }
            }

            // The returned node carries the "nodeOperation" property "Zoom" whenever it was
            // created here, so findOperation can find it on the next call.
            return op;
        }
    }
}
