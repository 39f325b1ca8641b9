/*
 * Lets a user draw, resize and move an axis-aligned rectangle on a DICOM image, and reports its
 * size and the pixel statistics inside it. The mouse callbacks startDrag, drag, press and release
 * turn screen points into image pixels. Every change of shape goes through setBoundsFromCorners or
 * moveBy, which clamp the rectangle to the image and, while the tool is not finished, recompute
 * geometry and histogram statistics. draw renders the rectangle, a label built from those results
 * and the resize handles, and caches the label box in screen pixels for later hit tests. The
 * rectangle and label can be exported to a presentation state and restored from one, and they are
 * remapped when the image is rotated or flipped.
 */
package app.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.Histogram;
import javax.media.jai.JAI;
import javax.media.jai.ROIShape;
import javax.media.jai.RenderedOp;
import javax.swing.JPanel;

/**
 * 直角矩形エリア計測ツール。
 * 2点で範囲を指定し、矩形選択の統計（平均・最小・最大・
 * 標準偏差・面積・周囲長）を表示する {@link EditTool} 実装。PT画像ではSUV値も表示する。
 * DICOM GSPSへのエクスポートおよびGSPSからの読み込みにも対応する。
 */
public class RectangleMeasure extends EditTool {

    // ── 座標・状態 ────────────────────────────────────────────────────
    protected double anchorX = -1;                        // ドラッグ中の固定点X（画像ピクセル座標）
    /**
     * Fixed corner, in image pixels, that stays put while the opposite corner follows the pointer.
     * Both values start at -1; startDrag sets them for a new rectangle, and release sets them to
     * the corner opposite the handle it picks.
     */
    protected double anchorY = -1;                        // ドラッグ中の固定点Y（画像ピクセル座標）
    /**
     * Null until the first setBoundsFromCorners call, which keeps x, y, width and height
     * non-negative. draw and hover dereference it without a null check, so they must not run
     * before it is set.
     */
    protected Rectangle2D.Double bounds = null;           // 矩形範囲 (画像ピクセル座標)
    /**
     * While false, every change of shape recomputes geometry and statistics. Once true, the stored
     * values stay frozen, draw uses a dotted outline and the label text is no longer rebuilt.
     */
    protected boolean finished = false;                   // 計測完了フラグ

    // ── 計測値 ────────────────────────────────────────────────────────
    /** ボクセルだけを数えた面積 [ピクセル] */
    protected double pixelArea = 0;
    /** 一定の画素サイズがある場合の面積 [mm2] */
    protected double area = 0;

    /** 一定の画素サイズがある場合の周囲長 [mm] */
    protected double perimeter = 0;

    // ── 濃度値統計 ────────────────────────────────────────────────────
    /** 平均濃度値 */
    protected double meanValue = -Double.MAX_VALUE;

    /** 最小濃度値 */
    protected double minValue = -Double.MAX_VALUE;

    /** 最大濃度値 */
    protected double maxValue = -Double.MAX_VALUE;

    /** 濃度値標準偏差 */
    protected double stdDev = -Double.MAX_VALUE;

    // ── SUV 値統計（PT 表示のみ）────────────────────────────────────
    /** 平均 SUV 値 */
    protected double meanSuv = -Double.MAX_VALUE;

    /** 最小 SUV 値 */
    protected double minSuv = -Double.MAX_VALUE;

    /** 最大 SUV 値 */
    protected double maxSuv = -Double.MAX_VALUE;

    /** SUV 標準偏差 */
    protected double stdDevSuv = -Double.MAX_VALUE;

    // ── ラベル描画・位置 ─────────────────────────────────────────────
    /** ラベルボックス左上座標（画像座標） */
    protected Point2D.Float labelTopLeft = null;

    /** ラベルボックス右下座標（画像座標） */
    protected Point2D.Float labelBottomRight = null;

    /** ラベルボックス中心座標（画像座標） */
    protected Point2D.Float labelCenter = null;

    /** ラベルを移動したかどうかのフラグ */
    protected boolean labelPositioned = false;

    /**
     * Label box in screen pixels, rebuilt by each draw that builds the label. hitTest and release
     * compare the raw pointer with it, so it reflects the zoom and offset of the last paint.
     */
    protected RoundRectangle2D.Float labelBox = null;

    /** 引き出し線の矩形側起点座標 */
    protected Point2D.Float cornerPoint = null;

    /** 表示するラベル文字列 */
    protected String labelText = "";

    // ── ドラッグ制御 ──────────────────────────────────────────────────
    protected boolean dragTopLeft = false;
    /**
     * At most one of the ten drag flags is true at a time: release clears all of them and sets
     * only the one for the handle, label or body under the pointer, and drag and press then act on
     * that target.
     */
    protected boolean dragTop = false;
    protected boolean dragTopRight = false;
    protected boolean dragLeft = false;
    protected boolean dragRight = false;
    protected boolean dragBottomLeft = false;
    protected boolean dragBottom = false;
    protected boolean dragBottomRight = false;
    protected boolean dragLabel = false;
    protected boolean dragBody = false;

    /**
     * Notified from press with an integer rectangle once the measurement is finished and large
     * enough on screen; it may stay null.
     */
    protected RepaintListener listener;

    // ── コンストラクタ ────────────────────────────────────────────────

    /**
     * 指定した画像に対して直角矩形計測ツールを生成する。
     *
     * @param m 操作対象の画像モデル
     */
    public RectangleMeasure(DicomImage m) {
        super(m);
        this.name = "MEAS_RECTANGLE";
    }

    // ── クローン ─────────────────────────────────────────────────────

    /**
     * このツールの完全なコピーを返す。矩形範囲は独立したインスタンスにコピーされる。
     *
     * @return 複製されたインスタンス
     * @throws CloneNotSupportedException クローンが不可能な場合
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The rectangle gets its own copy, so resizing the clone leaves this tool's rectangle
        // unchanged; a null rectangle stays null.
        RectangleMeasure newTool = (RectangleMeasure) super.clone();
        if (bounds != null) {
            newTool.bounds = (Rectangle2D.Double) bounds.clone();
        } else {
            newTool.bounds = null;
        }
        return newTool;
    }

    /**
     * 矩形サイズの外部変更を通知するリスナーを設定する。
     *
     * @param listener 設定するリスナー
     */
    public void setListener(RepaintListener listener) {
        this.listener = listener;
    }

    // ── 状態クエリ ──────────────────────────────────────────────────

    /**
     * 計測が完了しているかを返す。
     *
     * @return 完了していれば true
     */
    public boolean isFinished() {
        return finished;
    }

    // ── 矩形範囲（画像ピクセル座標）の取得 ───────────────────────────

    /**
     * 矩形範囲の左上X座標(ピクセル)を返す。
     *
     * @return 左上X座標 (ピクセル)
     */
    public double getBoundsX() {
        // Before any rectangle exists the four bounds getters report 0, so the size check in press
        // fails instead of throwing.
        if (bounds == null) {
            return 0;
        }
        return bounds.x;
    }

    /**
     * 矩形範囲の左上Y座標(ピクセル)を返す。
     *
     * @return 左上Y座標 (ピクセル)
     */
    public double getBoundsY() {
        if (bounds == null) {
            return 0;
        }
        return bounds.y;
    }

    /**
     * 矩形範囲の幅(ピクセル)を返す。
     *
     * @return 幅 (ピクセル)
     */
    public double getBoundsWidth() {
        if (bounds == null) {
            return 0;
        }
        return bounds.width;
    }

    /**
     * 矩形範囲の高さ(ピクセル)を返す。
     *
     * @return 高さ (ピクセル)
     */
    public double getBoundsHeight() {
        if (bounds == null) {
            return 0;
        }
        return bounds.height;
    }

    // ── 計測値の取得 ─────────────────────────────────────────────────

    /**
     * 矩形内のピクセル面積(ピクセル単位)を返す。
     *
     * @return ピクセル面積
     */
    public double getPixelArea() {
        return pixelArea;
    }

    /**
     * 矩形領域内の実画素面積 (mm2) を返す。
     *
     * @return 領域面積 (mm2)
     */
    public double getArea() {
        return area;
    }

    /**
     * 矩形の周囲長 (mm) を返す。
     *
     * @return 周囲長 (mm)
     */
    public double getPerimeter() {
        return perimeter;
    }

    /**
     * 矩形領域内の平均濃度値を返す（画像未計測時は -Double.MAX_VALUE）。
     *
     * @return 平均濃度値
     */
    public double getMeanValue() {
        return meanValue;
    }

    /**
     * 矩形領域内の最小濃度値を返す（画像未計測時は -Double.MAX_VALUE）。
     *
     * @return 最小濃度値
     */
    public double getMinValue() {
        return minValue;
    }

    /**
     * 矩形領域内の最大濃度値を返す（画像未計測時は -Double.MAX_VALUE）。
     *
     * @return 最大濃度値
     */
    public double getMaxValue() {
        return maxValue;
    }

    /**
     * 矩形領域内の濃度値標準偏差を返す（画像未計測時は -Double.MAX_VALUE）。
     *
     * @return 標準偏差
     */
    public double getStdDev() {
        return stdDev;
    }

    /**
     * 矩形領域内の平均 SUV 値を返す（PT 表示のみ）。
     *
     * @return 平均 SUV 値
     */
    public double getMeanSuv() {
        return meanSuv;
    }

    /**
     * 矩形領域内の最小 SUV 値を返す（PT 表示のみ）。
     *
     * @return 最小 SUV 値
     */
    public double getMinSuv() {
        return minSuv;
    }

    /**
     * 矩形領域内の最大 SUV 値を返す（PT 表示のみ）。
     *
     * @return 最大 SUV 値
     */
    public double getMaxSuv() {
        return maxSuv;
    }

    /**
     * 矩形領域内のSUV標準偏差を返す（PT表示のみ）。
     *
     * @return SUV標準偏差
     */
    public double getStdDevSuv() {
        return stdDevSuv;
    }

    // ── 状態変更 ──────────────────────────────────────────────────────

    /**
     * 計測完了フラグを設定する。
     *
     * @param flag true なら計測完了状態にする
     */
    public void setFinished(boolean flag) {
        this.finished = flag;
    }

    // ── 矩形座標管理 ─────────────────────────────────────────────────

    /**
     * 指定2点のコーナー座標 (画像ピクセル座標) から矩形範囲を設定する。
     * <p>
     * 画像モデルが存在する場合、境界内にクリップし、正方形制約を適用後、
     * 未完了時は幾何・統計を再計算する。終了時に {@link #refresh()} を呼ぶ。
     * </p>
     *
     * @param x0     1点目のX座標
     * @param y0     1点目のY座標
     * @param x1     2点目のX座標
     * @param y1     2点目のY座標
     * @param square true なら正方形制約を適用
     */
    public void setBoundsFromCorners(double x0, double y0, double x1, double y1, boolean square) {
        double x, y, width, height;

        // 負座標を 0 に丸める
        double s0 = x0;
        double s1 = x1;
        double s2 = y0;
        double s3 = y1;
        // Negative inputs are pinned to 0 before ordering, e.g. corners (-3, 5) and (7, 2) give x
        // from 0 to 7 and y from 2 to 5.
        if (x0 < 0) {
            s0 = 0;
        }
        if (x1 < 0) {
            s1 = 0;
        }
        if (y0 < 0) {
            s2 = 0;
        }
        if (y1 < 0) {
            s3 = 0;
        }

        // 座標の大小交換を補正
        if (s0 <= s1) {
            x = s0;
            width = s1 - s0;
        } else {
            x = s1;
            width = s0 - s1;
        }
        if (s2 <= s3) {
            y = s2;
            height = s3 - s2;
        } else {
            y = s3;
            height = s2 - s3;
        }

        // 画像境界内にクリップ
        if (model != null && model.getRenderedImage() != null) {
            RenderedImage ri = model.getRenderedImage();
            if (x > ri.getWidth()) {
                x = ri.getWidth();
            }
            if (x < 0) {
                x = 0;
            }
            if (x + width > ri.getWidth()) {
                width = ri.getWidth() - x;
            }
            if (y > ri.getHeight()) {
                y = ri.getHeight();
            }
            if (y < 0) {
                y = 0;
            }
            if (y + height > ri.getHeight()) {
                height = ri.getHeight() - y;
            }
        }

        // 正方形制約の適用（固定点がコーナーに近い場合のみ短辺に合わせる）
        if (square) {
            if (height < width) {
                // Example: width 10, height 6, with the anchor at the bottom-right corner. x moves
                // right by 4 and width becomes 6, so the right edge stays in place.
                if (isNear(anchorX, anchorY, x, y, 0.5)) {
                    // 左上隅
                    width = height;
                } else if (isNear(anchorX, anchorY, x + width, y, 0.5)) {
                    // 右上隅
                    x = x + width - height;
                    width = height;
                } else if (isNear(anchorX, anchorY, x + width, y + height, 0.5)) {
                    // 右下隅
                    x = x + width - height;
                    width = height;
                } else if (isNear(anchorX, anchorY, x, y + height, 0.5)) {
                    // 左下隅
                    width = height;
                }
            } else {
                if (isNear(anchorX, anchorY, x, y, 0.5)) {
                    // 左上隅
                    height = width;
                } else if (isNear(anchorX, anchorY, x + width, y, 0.5)) {
                    // 右上隅
                    height = width;
                } else if (isNear(anchorX, anchorY, x + width, y + height, 0.5)) {
                    // 右下隅
                    y = y + height - width;
                    height = width;
                } else if (isNear(anchorX, anchorY, x, y + height, 0.5)) {
                    // 左下隅
                    y = y + height - width;
                    height = width;
                }
            }
        }

        // 矩形範囲の設定
        if (bounds == null) {
            bounds = new Rectangle2D.Double(x, y, width, height);
        } else {
            bounds.x = x;
            bounds.y = y;
            bounds.width = width;
            bounds.height = height;
        }

        // 未完了時のみ計測値を再計算
        if (!this.finished) {
            computeGeometry();
            computeIntensityStats();
        }
        refresh();
    }

    // ── ヒットテスト・描画 ─────────────────────────────────────────────

    /**
     * 指定スクリーン座標が矩形本体・ドラッグハンドル・ラベルボックスに当たるか判定する。
     * ドラッグハンドル8点はアクティブかつ有効状態のときのみ検査する。
     *
     * @param xPos   スクリーンX座標
     * @param yPos   スクリーンY座標
     * @param x0     コンポーネントオフセットX座標 (ピクセル)
     * @param y0     コンポーネントオフセットY座標 (ピクセル)
     * @param zoom 現在のズーム倍率
     * @return ヒットした場合は true
     */
    @Override
    public boolean hitTest(int xPos, int yPos, int x0, int y0, double zoom) {
        // Without a rectangle nothing is hit.
        if (bounds == null) {
            return false;
        }

        // 矩形内部の当たり判定
        double tx = (int) (bounds.x * zoom + x0);
        double ty = (int) (bounds.y * zoom + y0);
        double tw = (int) (bounds.width * zoom);
        double th = (int) (bounds.height * zoom);
        Rectangle2D.Double tr = new Rectangle2D.Double(tx, ty, tw, th);
        if (tr.contains(xPos, yPos)) {
            return true;
        }

        // The eight handles are squares of side handleSize centred on the corners and edge
        // midpoints. They count only while the tool is active and enabled; otherwise only the body
        // or the label can be hit.
        if (active && enabled) {
            // ドラッグハンドル8点の当たり判定
            double tl = bounds.x;
            double tr_x = bounds.x + bounds.width;
            double tc = (bounds.x + (bounds.x + bounds.width)) / 2;
            double tt = bounds.y;
            double tb = bounds.y + bounds.height;
            double tm = (bounds.y + (bounds.y + bounds.height)) / 2;

            Rectangle2D.Double tlPoint = new Rectangle2D.Double(tl * zoom + x0 - handleSize / 2, tt * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double tcPoint = new Rectangle2D.Double(tc * zoom + x0 - handleSize / 2, tt * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double trPoint = new Rectangle2D.Double(tr_x * zoom + x0 - handleSize / 2, tt * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double tmlPoint = new Rectangle2D.Double(tl * zoom + x0 - handleSize / 2, tm * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double tmrPoint = new Rectangle2D.Double(tr_x * zoom + x0 - handleSize / 2, tm * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double blPoint = new Rectangle2D.Double(tl * zoom + x0 - handleSize / 2, tb * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double bcPoint = new Rectangle2D.Double(tc * zoom + x0 - handleSize / 2, tb * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double brPoint = new Rectangle2D.Double(tr_x * zoom + x0 - handleSize / 2, tb * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);

            if (tlPoint.contains(xPos, yPos)) {
                return true;
            }
            if (tcPoint.contains(xPos, yPos)) {
                return true;
            }
            if (trPoint.contains(xPos, yPos)) {
                return true;
            }
            if (tmlPoint.contains(xPos, yPos)) {
                return true;
            }
            if (tmrPoint.contains(xPos, yPos)) {
                return true;
            }
            if (blPoint.contains(xPos, yPos)) {
                return true;
            }
            if (bcPoint.contains(xPos, yPos)) {
                return true;
            }
            if (brPoint.contains(xPos, yPos)) {
                return true;
            }
        }

        // The label box comes from the last draw and is already in screen pixels, so no conversion
        // is needed.
        if (labelBox != null && labelBox.contains(xPos, yPos)) {
            return true;
        }

        return false;
    }

    /**
     * 計測結果を描画する。
     * 二重の矩形、リーダーライン、統計ラベル、ドラッグハンドルを描画する。
     *
     * @param g2d            Graphics2D コンテキスト
     * @param v              描画コンテキストのビューポート
     * @param offsetInsets   描画オフセット
     * @param pageBounds     印刷ページの範囲
     * @param paperSizeMm    紙サイズ (mm)。null なら印刷用のフォント拡大をしない
     * @param zoom           ズーム倍率
     * @param isPrintJob     印刷ジョブの場合は true
     * @param dispConfig     表示設定
     */
    @Override
    public void draw(Graphics2D g2d, Viewport v,
                     Rectangle2D.Double offsetInsets,
                     Rectangle2D.Double pageBounds,
                     Rectangle2D.Double paperSizeMm,
                     double zoom, boolean isPrintJob, DisplaySettings dispConfig) {
        // Colour and font are saved here and restored at the end. The stroke is restored
        // separately after each dashed section.
        Color orig = g2d.getColor();
        Font origFont = g2d.getFont();
        FontMetrics fm;
        Font font;

        int oy = (int) offsetInsets.y;
        int ox = (int) offsetInsets.x;

        Stroke tempStroke = null;

        // 印刷/表示ごとのフォント取得
        if (isPrintJob) {
            // Printing uses a fixed 11-point bold Dialog font; the screen uses the display
            // settings font, made bold.
            font = new Font("Dialog", Font.BOLD, 11);
        } else {
            font = dispConfig.getFont().deriveFont(Font.BOLD);
        }
        if (paperSizeMm != null) {
            // pageBounds.height over paperSizeMm.height gives page units per mm, and times 25.4
            // gives units per inch; dividing by 72 then scales the point size to page units.
            // Example: 842 units for 297 mm is about 72 per inch, so an 11-point font stays 11.
            double dotsPerMm = pageBounds.height / paperSizeMm.height * 25.4;
            font = font.deriveFont(
                    (float) (int) ((double) font.getSize() * dotsPerMm / 72.0));
        }

        fm = g2d.getFontMetrics(font);
        g2d.setFont(font);

        tempStroke = g2d.getStroke();
        float[] dotDash = {1.0f, 1.0f};
        // A finished measurement is outlined with a 1-on, 1-off dotted stroke; an unfinished one
        // uses the current stroke.
        if (finished) {
            BasicStroke dashStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER, 10.0f, dotDash, 0.0f);
            g2d.setStroke(dashStroke);
        }

        // 二重の矩形を描画（外側黄・内側赤）
        g2d.setColor(Color.YELLOW);
        g2d.drawRect((int) (bounds.getX() * zoom + 0.5 + ox),
                (int) (bounds.getY() * zoom + 0.5 + oy),
                (int) (bounds.getWidth() * zoom + 0.5),
                (int) (bounds.getHeight() * zoom + 0.5));
        g2d.setColor(Color.RED);
        g2d.drawRect((int) (bounds.getX() * zoom + 0.5 + ox) + 1,
                (int) (bounds.getY() * zoom + 0.5 + oy) + 1,
                (int) (bounds.getWidth() * zoom + 0.5) - 2,
                (int) (bounds.getHeight() * zoom + 0.5) - 2);

        g2d.setStroke(tempStroke);

        // 未確定時にラベルを表示
        // 編集ドラッグ中はラベルをドラッグしている場合のみ表示
        if (!finished && enabled && (!fixed || (fixed && dragLabel))) {

            // labelText is cleared and rebuilt from the current values on each pass; onChange
            // exports whatever the last pass left here.
            labelText = "";

            // 面積を mm2 / cm2 / in2 で表示
            if (area >= 0) {
                if (dispConfig.getUnitLabel().equals("mm")) {
                    labelText = Messages.getPrimaryLogger().getString("tool.meas.areaLabel") + " "
                            + FormatUtil.formatFloat((float) area, 1)
                            + " " + dispConfig.getUnitLabel() + "" + ((char) 0x00b2);
                } else if (dispConfig.getUnitLabel().equals("cm")) {
                    labelText = Messages.getPrimaryLogger().getString("tool.meas.areaLabel") + " "
                            + FormatUtil.formatFloat((float) area / 100, 2)
                            + " " + dispConfig.getUnitLabel() + "" + ((char) 0x00b2);
                } else if (dispConfig.getUnitLabel().equals("in")) {
                    labelText = Messages.getPrimaryLogger().getString("tool.meas.areaLabel") + " "
                            + FormatUtil.formatFloat((float) area / 645.16f, 2)
                            + " " + dispConfig.getUnitLabel() + "" + ((char) 0x00b2);
                }
            } else {
                labelText = Messages.getPrimaryLogger().getString("tool.meas.areaLabel") + " ? "
                        + dispConfig.getUnitLabel() + "" + ((char) 0x00b2);
            }

            // 周囲長を mm / cm / in で表示
            if (perimeter >= 0) {
                if (dispConfig.getUnitLabel().equals("mm")) {
                    labelText = labelText + "\n" + Messages.getPrimaryLogger().getString("tool.meas.perimeterLabel") + " "
                            + FormatUtil.formatFloat((float) perimeter, 1)
                            + " " + dispConfig.getUnitLabel();
                } else if (dispConfig.getUnitLabel().equals("cm")) {
                    labelText = labelText + "\n" + Messages.getPrimaryLogger().getString("tool.meas.perimeterLabel") + " "
                            + FormatUtil.formatFloat((float) perimeter / 10, 2)
                            + " " + dispConfig.getUnitLabel();
                } else if (dispConfig.getUnitLabel().equals("in")) {
                    labelText = labelText + "\n" + Messages.getPrimaryLogger().getString("tool.meas.perimeterLabel") + " "
                            + FormatUtil.formatFloat((float) perimeter / 25.4f, 2)
                            + " " + dispConfig.getUnitLabel();
                }
            } else {
                labelText = labelText + "\n" + Messages.getPrimaryLogger().getString("tool.meas.perimeterLabel") + " ? "
                        + dispConfig.getUnitLabel();
            }

            // 最小値（PT なら SUV 優先）
            if (model != null && minSuv != -Double.MAX_VALUE) {
                labelText = labelText + "\n"
                        + Messages.getPrimaryLogger().getLabel("tool.meas.minLabel") + " SUVbw: "
                        + FormatUtil.formatDouble(minSuv, 2)
                        + " [" + model.formatPixelValue(minValue) + "]";
            } else if (model != null && minValue != -Double.MAX_VALUE) {
                labelText = labelText + "\n"
                        + Messages.getPrimaryLogger().getString("tool.meas.minLabel") + " "
                        + model.formatPixelValue(minValue);
            }

            // 平均値（PT なら SUV 優先）
            if (model != null && meanSuv != -Double.MAX_VALUE) {
                labelText = labelText + "\n"
                        + Messages.getPrimaryLogger().getLabel("tool.meas.meanLabel") + " SUVbw: "
                        + FormatUtil.formatDouble(meanSuv, 2)
                        + " [" + model.formatPixelValue(meanValue) + "]";
            } else if (model != null && meanValue != -Double.MAX_VALUE) {
                labelText = labelText + "\n"
                        + Messages.getPrimaryLogger().getString("tool.meas.meanLabel") + " "
                        + model.formatPixelValue(meanValue);
            }

            // 最大値（PT なら SUV 優先）
            if (model != null && maxSuv != -Double.MAX_VALUE) {
                labelText = labelText + "\n"
                        + Messages.getPrimaryLogger().getLabel("tool.meas.maxLabel") + " SUVbw: "
                        + FormatUtil.formatDouble(maxSuv, 2)
                        + " [" + model.formatPixelValue(maxValue) + "]";
            } else if (model != null && maxValue != -Double.MAX_VALUE) {
                labelText = labelText + "\n"
                        + Messages.getPrimaryLogger().getString("tool.meas.maxLabel") + " "
                        + model.formatPixelValue(maxValue);
            }

            // 標準偏差（PT なら SUV 優先）
            if (model != null && stdDevSuv != -Double.MAX_VALUE) {
                labelText = labelText + "\n"
                        + Messages.getPrimaryLogger().getLabel("tool.meas.stdDevLabel") + " SUVbw: "
                        + FormatUtil.formatDouble(stdDevSuv, 2)
                        + " [" + FormatUtil.formatDouble((stdDev / model.getWindowScale()), 2) + "]";
            } else if (model != null && stdDev != -Double.MAX_VALUE) {
                labelText = labelText + "\n"
                        + Messages.getPrimaryLogger().getString("tool.meas.stdDevLabel") + " "
                        + FormatUtil.formatDouble((stdDev / model.getWindowScale()), 2);
            }

            // ラベルボックスの大きさ算出
            String[] sary = labelText.split("\n");
            int width = 0;
            int linespacing = 0;
            int textHeight = 0;
            int vmargin = 4;
            int hmargin = 4;
            for (int i = 0; i < sary.length; i++) {
                width = Math.max(width, fm.stringWidth(sary[i]));
            }
            textHeight = fm.getAscent() * sary.length;

            // 接続用基準点の設定
            if (cornerPoint == null) {
                cornerPoint = new Point2D.Float(
                        (float) bounds.getX(),
                        (float) bounds.getY());
            } else {
                cornerPoint.setLocation(
                        (float) bounds.getX(),
                        (float) bounds.getY());
            }

            float cx = (float) (cornerPoint.x * zoom + ox);
            float cy = (float) (cornerPoint.y * zoom + oy);
            // gcx and gcy keep the screen position of that corner after cx and cy are reused for
            // the label centre.
            float gcx = cx;
            float gcy = cy;

            // 既定位置は矩形左上の上方
            if (labelCenter != null && labelPositioned) {
                // Using existing labelCenter
                cx = (float) (labelCenter.x * zoom + ox);
                cy = (float) (labelCenter.y * zoom + oy);
            } else {
                double nmargin = 5;
                cx = (float) (bounds.x * zoom + ox + (width + hmargin * 2) / 2.0);
                cy = (float) (bounds.y * zoom + oy - (textHeight + vmargin * 2) / 2.0 - nmargin);

                // ラベル中心を画像座標で保持
                labelCenter = new Point2D.Float((float) (((cx) - ox) / zoom),
                        (float) (((cy) - oy) / zoom));
            }

            // ラベル中心からボックスの左上・右下を画像座標で算出
            if (labelTopLeft == null) {
                labelTopLeft = new Point2D.Float(
                        (float) (labelCenter.x - (width + hmargin * 2) / 2.0 / zoom),
                        (float) (labelCenter.y - (textHeight + vmargin * 2) / 2.0 / zoom));
            } else {
                labelTopLeft.setLocation(
                        (float) (labelCenter.x - (width + hmargin * 2) / 2.0 / zoom),
                        (float) (labelCenter.y - (textHeight + vmargin * 2) / 2.0 / zoom));
            }

            if (labelBottomRight == null) {
                labelBottomRight = new Point2D.Float(
                        (float) (labelCenter.x + (width + hmargin * 2) / 2.0 / zoom),
                        (float) (labelCenter.y + (textHeight + vmargin * 2) / 2.0 / zoom));
            } else {
                labelBottomRight.setLocation(
                        (float) (labelCenter.x + (width + hmargin * 2) / 2.0 / zoom),
                        (float) (labelCenter.y + (textHeight + vmargin * 2) / 2.0 / zoom));
            }

            // 画像境界内にクランプ（四隅いずれかが外に出た場合）
            boolean adjusted = false;
            // The image must be present here. Each check shifts both corners by the same amount,
            // so the box keeps its size while moving back inside the image; for example, a
            // top-left x of -3 moves the whole box 3 image pixels right.
            RenderedImage ri = model.getRenderedImage();
            if (labelTopLeft.x < 0) {
                float shift = 0 - labelTopLeft.x;
                labelTopLeft.x = labelTopLeft.x + shift;
                labelBottomRight.x += shift;
                adjusted = true;
            }
            if (labelTopLeft.x >= ri.getWidth()) {
                float shift = (float) (ri.getWidth() - 1) - labelTopLeft.x;
                labelTopLeft.x = labelTopLeft.x + shift;
                labelBottomRight.x += shift;
                adjusted = true;
            }
            if (labelTopLeft.y < 0) {
                float shift = 0 - labelTopLeft.y;
                labelTopLeft.y = labelTopLeft.y + shift;
                labelBottomRight.y += shift;
                adjusted = true;
            }
            if (labelTopLeft.y >= ri.getHeight()) {
                float shift = (float) (ri.getHeight() - 1) - labelTopLeft.y;
                labelTopLeft.y = labelTopLeft.y + shift;
                labelBottomRight.y += shift;
                adjusted = true;
            }
            if (labelBottomRight.x < 0) {
                float shift = 0 - labelBottomRight.x;
                labelBottomRight.x = labelBottomRight.x + shift;
                labelTopLeft.x += shift;
                adjusted = true;
            }
            if (labelBottomRight.x >= ri.getWidth()) {
                float shift = (float) (ri.getWidth() - 1) - labelBottomRight.x;
                labelBottomRight.x = labelBottomRight.x + shift;
                labelTopLeft.x += shift;
                adjusted = true;
            }
            if (labelBottomRight.y < 0) {
                float shift = 0 - labelBottomRight.y;
                labelBottomRight.y = labelBottomRight.y + shift;
                labelTopLeft.y += shift;
                adjusted = true;
            }
            if (labelBottomRight.y >= ri.getHeight()) {
                float shift = (float) (ri.getHeight() - 1) - labelBottomRight.y;
                labelBottomRight.y = labelBottomRight.y + shift;
                labelTopLeft.y += shift;
                adjusted = true;
            }

            // After any shift the centre is recomputed from the moved corners and kept, so the
            // next draw starts from the corrected position.
            if (adjusted) {
                labelCenter.setLocation(
                        (labelTopLeft.x + labelBottomRight.x) / 2,
                        (labelTopLeft.y + labelBottomRight.y) / 2);
                cx = (float) (labelCenter.x * zoom + ox);
                cy = (float) (labelCenter.y * zoom + oy);
            }

            // The box is stored in screen pixels with 8-pixel rounded corners for release and
            // hitTest. It is updated even when fit-text is off and nothing is painted.
            labelBox = new RoundRectangle2D.Float(
                    (int) (labelTopLeft.x * zoom + ox),
                    (int) (labelTopLeft.y * zoom + oy),
                    (int) ((labelBottomRight.x - labelTopLeft.x) * zoom),
                    (int) ((labelBottomRight.y - labelTopLeft.y) * zoom), 8, 8);

            // 計測結果ラベルの描画・リーダーライン
            if (dispConfig.isFitText()) {
                double tx = (labelCenter.x * zoom + ox);
                double ty = (labelCenter.y * zoom + oy);
                // The text origin moves left by half the widest line and down by half the text
                // height, which gives the left edge and the baseline of the last line.
                tx = tx - (int) (width / 2);
                ty = ty + (int) (textHeight / 2);

                Stroke tempStroke2 = g2d.getStroke();
                float[] dotDash2 = {5.0f, 5.0f};
                BasicStroke dashStroke2 = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER, 10.0f, dotDash2, 0.0f);
                g2d.setStroke(dashStroke2);

                g2d.setColor(Color.YELLOW);
                // The dashed leader line runs from the label centre to the rectangle's top-left
                // corner and is drawn before the box fill, so the box covers its inner end.
                g2d.drawLine((int) cx, (int) cy, (int) gcx, (int) gcy);

                g2d.setStroke(tempStroke2);

                // Printing uses an opaque background; on screen, alpha 190 lets the image show
                // through.
                if (isPrintJob) {
                    g2d.setColor(new Color(50, 50, 50));    // background out
                } else {
                    g2d.setColor(new Color(50, 50, 50, 190));    // background out
                }
                g2d.fill(labelBox);

                g2d.setColor(Color.LIGHT_GRAY);                // border out
                g2d.draw(labelBox);

                g2d.setColor(Color.CYAN);

                int ty2 = (int) ty;
                // Lines are drawn from the last upward, one ascent apart, so the first line of
                // labelText ends up at the top.
                for (int i = sary.length - 1; i >= 0; i--) {
                    g2d.drawString(sary[i], (int) tx, ty2);
                    ty2 -= fm.getAscent();
                }
            }
        }

        // ドラッグ用ハンドルの描画（印刷時以外）
        if (active && !isPrintJob && enabled && !fixed) {
            int tl = (int) (bounds.x * zoom + 0.5 + ox);
            int tt = (int) (bounds.y * zoom + 0.5 + oy);
            int tr = tl + (int) (bounds.width * zoom + 0.5);
            int tb = tt + (int) (bounds.height * zoom + 0.5);

            // 四隅
            g2d.setColor(Color.RED);
            g2d.drawRect(tl - handleSize / 2, tt - handleSize / 2, handleSize, handleSize);
            g2d.setColor(Color.YELLOW);
            g2d.drawRect(tl - handleSize / 2 - 1, tt - handleSize / 2 - 1, handleSize + 2, handleSize + 2);
            g2d.setColor(Color.RED);
            g2d.drawRect(tr - handleSize / 2, tt - handleSize / 2, handleSize, handleSize);
            g2d.setColor(Color.YELLOW);
            g2d.drawRect(tr - handleSize / 2 - 1, tt - handleSize / 2 - 1, handleSize + 2, handleSize + 2);
            g2d.setColor(Color.RED);
            g2d.drawRect(tl - handleSize / 2, tb - handleSize / 2, handleSize, handleSize);
            g2d.setColor(Color.YELLOW);
            g2d.drawRect(tl - handleSize / 2 - 1, tb - handleSize / 2 - 1, handleSize + 2, handleSize + 2);
            g2d.setColor(Color.RED);
            g2d.drawRect(tr - handleSize / 2, tb - handleSize / 2, handleSize, handleSize);
            g2d.setColor(Color.YELLOW);
            g2d.drawRect(tr - handleSize / 2 - 1, tb - handleSize / 2 - 1, handleSize + 2, handleSize + 2);

            // 上下辺の中点
            g2d.setColor(Color.RED);
            g2d.drawRect((tr + tl) / 2 - handleSize / 2, tt - handleSize / 2, handleSize, handleSize);
            g2d.setColor(Color.YELLOW);
            g2d.drawRect((tr + tl) / 2 - handleSize / 2 - 1, tt - handleSize / 2 - 1, handleSize + 2, handleSize + 2);
            g2d.setColor(Color.RED);
            g2d.drawRect((tr + tl) / 2 - handleSize / 2, tb - handleSize / 2, handleSize, handleSize);
            g2d.setColor(Color.YELLOW);
            g2d.drawRect((tr + tl) / 2 - handleSize / 2 - 1, tb - handleSize / 2 - 1, handleSize + 2, handleSize + 2);

            // 左右辺の中点
            g2d.setColor(Color.RED);
            g2d.drawRect(tl - handleSize / 2, (tb + tt) / 2 - handleSize / 2, handleSize, handleSize);
            g2d.setColor(Color.YELLOW);
            g2d.drawRect(tl - handleSize / 2 - 1, (tb + tt) / 2 - handleSize / 2 - 1, handleSize + 2, handleSize + 2);
            g2d.setColor(Color.RED);
            g2d.drawRect(tr - handleSize / 2, (tb + tt) / 2 - handleSize / 2, handleSize, handleSize);
            g2d.setColor(Color.YELLOW);
            g2d.drawRect(tr - handleSize / 2 - 1, (tb + tt) / 2 - handleSize / 2 - 1, handleSize + 2, handleSize + 2);
        }

        g2d.setColor(orig);
        g2d.setFont(origFont);
    }

    /**
     * 範囲の矩形面積を計算する（ピクセル単位および物理単位）。
     * 画素サイズが均一な場合のみ面積・周囲長を算出する。
     *
     * @return 矩形領域のボクセル面積 (ピクセル単位)
     */
    private double computeGeometry() {
        // Returns 0 without touching the stored values when there is no rectangle.
        if (bounds == null) {
            return 0;
        }

        // Measurement runs between applyInverseTransforms and applyTransforms, which must stay
        // paired; the early return above comes before either call.
        applyInverseTransforms();
        pixelArea = bounds.width * bounds.height;

        // Spacing is sampled at the rectangle's first and last pixel. Width is scaled by the
        // getPixelSpacingX result (spy) and height by the getPixelSpacingY result (spx).
        double spx = model.getPixelSpacingY((int) bounds.x, (int) bounds.y);
        double spy = model.getPixelSpacingX((int) bounds.x, (int) bounds.y);
        double epx = model.getPixelSpacingY((int) (bounds.x + bounds.width - 1),
                (int) (bounds.y + bounds.height - 1));
        double epy = model.getPixelSpacingX((int) (bounds.x + bounds.width - 1),
                (int) (bounds.y + bounds.height - 1));

        area = 0;
        perimeter = 0;
        // Physical values are set only when both samples match and are positive; otherwise they
        // are -1, which draw shows as a question mark. Example: 20 × 10 pixels at 0.5 mm gives
        // area 10 × 5 = 50 mm², perimeter 30 mm and pixelArea 200.
        if (spx == epx && spy == epy && spx > 0 && spy > 0) {
            area = (bounds.width * spy) * (bounds.height * spx);
            perimeter = ((bounds.width * spy) + (bounds.height * spx)) * 2;
        } else {
            area = -1;
            perimeter = -1;
        }

        applyTransforms();
        return pixelArea;
    }

    /**
     * 矩形領域内の濃度値・SUV統計（平均・最小・最大・標準偏差）を計算する。
     * <p>
     * 表示中画像に対して矩形範囲のヒストグラムを取得し、濃度値統計を算出する。
     * PT画像の場合はSUV値も算出する。
     * </p>
     */
    private void computeIntensityStats() {
        // All eight values reset to the not-computed marker first, so an early return or an
        // unsupported image leaves no stale numbers from an earlier rectangle.
        meanValue = -Double.MAX_VALUE;
        this.minValue = -Double.MAX_VALUE;
        maxValue = -Double.MAX_VALUE;
        stdDev = -Double.MAX_VALUE;
        meanSuv = -Double.MAX_VALUE;
        minSuv = -Double.MAX_VALUE;
        maxSuv = -Double.MAX_VALUE;
        this.stdDevSuv = -Double.MAX_VALUE;

        if (bounds == null) {
            return;
        }

        // A zero-size rectangle, such as the one startDrag creates, produces no statistics.
        if (bounds.width <= 0 || bounds.height <= 0) {
            // サイズが0以下なら統計なし
            return;
        }

        // The region is truncated to whole pixels; for example, x 3.9 with width 2.9 covers
        // columns 3 and 4.
        int bx = (int) bounds.x;
        int by = (int) bounds.y;
        int bw = (int) bounds.width;
        int bh = (int) bounds.height;
        Rectangle roi = new Rectangle(bx, by, bw, bh);
        ROIShape roiShape = new ROIShape(roi);

        // unsharp mask / convolve ソースを繰り返し探索
        ParameterBlock pb = null;
        RenderedImage ir = null;
        RenderedOp rop = null;
        Object op = null;
        // Statistics are taken below any convolve or unsharpmask step. ir becomes the source that
        // findOperationSource returns for whichever name it finds first, and the loop keeps
        // searching from that image while the previous lookup returned a RenderedOp.
        op = RenderedOpUtil.findOperationSource(model.getRenderedImage(), "convolve", null);
        if (op == null) {
            op = RenderedOpUtil.findOperationSource(model.getRenderedImage(), "unsharpmask", null);
        }
        if (op != null) {
            ir = (RenderedImage) op;
            op = RenderedOpUtil.findOperationSource(ir, "convolve", null);
            if (op == null) {
                op = RenderedOpUtil.findOperationSource(ir, "unsharpmask", null);
            }
            while (op != null && op instanceof RenderedOp) {
                op = RenderedOpUtil.findOperationSource(ir, "convolve", null);
                if (op == null) {
                    op = RenderedOpUtil.findOperationSource(ir, "unsharpmask", null);
                }
                if (op != null) {
                    ir = (RenderedImage) op;
                }
            }
        }
        // Without such a filter, the source of the LUT operation is used, or the source of the raw
        // overlay operation when there is no LUT.
        if (ir == null) {
            if (model.getLutOp() != null) {
                ir = (RenderedImage) model.getLutOp().getSourceObject(0);
            } else {
                ir = (RenderedImage) model.getRawOverlayOp().getSourceObject(0);
            }
        }
        SampleModel sm = ir.getSampleModel();
        int data_type = sm.getDataType();
        int nbands = sm.getNumBands();
        boolean do_extrema = false;
        // Only single-band 8-bit or 16-bit unsigned images get statistics. Any other sample layout
        // leaves every value at the marker, and draw then shows only area and perimeter.
        if ((data_type == DataBuffer.TYPE_BYTE && nbands == 1) || (data_type == DataBuffer.TYPE_USHORT && nbands == 1)) {
            do_extrema = true;
        }

        if (do_extrema) {
            int[] numBins = new int[1];
            double[] xLow = new double[1];
            double[] xHigh = new double[1];
            // Bins cover [0, 256) or [0, 65536) with width 1, so a bin index equals the pixel
            // value; findMinBin and findMaxBin rely on this.
            if (data_type == DataBuffer.TYPE_BYTE && nbands == 1) {
                numBins[0] = 256;
                xLow[0] = 0.0;
                xHigh[0] = 256.0;
            } else if (data_type == DataBuffer.TYPE_USHORT && nbands == 1) {
                numBins[0] = 65536;
                xLow[0] = 0.0;
                xHigh[0] = 65536.0;
            }

            pb = new ParameterBlock();
            pb.addSource(ir);
            // ROIShape で矩形領域内に限定
            pb.add(roiShape);
            pb.add(1);    // xPeriod
            pb.add(1);    // yPeriod
            pb.add(numBins);    // バケット数
            pb.add(xLow);
            pb.add(xHigh);
            rop = JAI.create("histogram", pb, null);

            // The histogram property is read before the operation is disposed and the parameter
            // block emptied.
            Histogram hist = (Histogram) rop.getProperty("histogram");

            pb.removeSources();
            pb.removeParameters();
            pb = null;
            rop.dispose();
            rop = null;

            this.meanValue = hist.getMean()[0];
            this.minValue = findMinBin(hist);
            maxValue = findMaxBin(hist);
            stdDev = hist.getStandardDeviation()[0];

            // For PT, mean, min and max are converted back by subtracting the window offset and
            // dividing by the window scale before getStandardizedUptake. The standard deviation is
            // only divided by the scale.
            if (model.getDataset().getModalityCached().equals("PT")) {
                double valueBq = (this.meanValue - model.getWindowOffset()) / model.getWindowScale();
                double minBq = (this.minValue - model.getWindowOffset()) / model.getWindowScale();
                double maxBq = (this.maxValue - model.getWindowOffset()) / model.getWindowScale();
                double stdDevBq = this.stdDev / model.getWindowScale();
                this.meanSuv = model.getStandardizedUptake(valueBq);
                this.minSuv = model.getStandardizedUptake(minBq);
                this.maxSuv = model.getStandardizedUptake(maxBq);
                this.stdDevSuv = model.getStandardizedUptake(stdDevBq);
            }
        }
    }

    /**
     * ヒストグラムの最小非ゼロビン値を探索する。
     *
     * @param hist 走査するヒストグラム
     * @return 最小非ゼロビンのインデックス値
     */
    private double findMinBin(Histogram hist) {

        // Scans upward for the first non-empty bin; an all-empty histogram returns the
        // not-computed marker.
        int[] bins = hist.getBins(0);
        for (int i = 0; i < bins.length; i++) {
            if (bins[i] > 0) {
                return (double) i;
            }
        }
        return -Double.MAX_VALUE;
    }

    /**
     * ヒストグラムの最大非ゼロビン値を探索する。
     *
     * @param hist 走査するヒストグラム
     * @return 最大非ゼロビンのインデックス値
     */
    private double findMaxBin(Histogram hist) {

        // Scans downward for the last non-empty bin; an all-empty histogram returns the
        // not-computed marker.
        int[] bins = hist.getBins(0);
        for (int i = bins.length - 1; i >= 0; i--) {
            if (bins[i] > 0) {
                return (double) i;
            }
        }
        return -Double.MAX_VALUE;
    }

    // ── 更新処理 ─────────────────────────────────────────────────────

    /**
     * 計測データを再計算する。
     * 幾何情報と濃度値統計の両方を更新する。
     */
    @Override
    public void update() {

        // Unlike the mouse paths, this recomputes even when the measurement is finished.
        computeGeometry();
        computeIntensityStats();
    }

    // ── 画像の回転・反転 ─────────────────────────────────────────────

    /**
     * 座標を (x, y) → (height-1-y, x) に変換する（90度回転）。
     *
     * @param width  画像の幅
     * @param height 画像の高さ
     */
    @Override
    public void rotateLeft(int width, int height) {

        if (bounds != null) {
            // The new x is H-1-y-(h-1) = H-y-h, and width and height swap. With H 100, bounds (10,
            // 20, 30, 40) becomes (40, 10, 40, 30).
            double tmp0 = (double) (height - 1) - bounds.y - (bounds.height - 1);
            double tmp1 = bounds.x;
            double tmp2 = bounds.height;
            double tmp3 = bounds.width;
            bounds.setRect(tmp0, tmp1, tmp2, tmp3);
        }
        // Each label point is replaced by a new object mapped as a single point, (x, y) → (H-1-y,
        // x).
        if (labelTopLeft != null) {
            float s0 = (float) (height - 1) - labelTopLeft.y;
            float s1 = labelTopLeft.x;
            labelTopLeft = new Point2D.Float(s0, s1);
        }
        if (labelBottomRight != null) {
            float s0 = (float) (height - 1) - labelBottomRight.y;
            float s1 = labelBottomRight.x;
            labelBottomRight = new Point2D.Float(s0, s1);
        }
        if (labelCenter != null) {
            float s0 = (float) (height - 1) - labelCenter.y;
            float s1 = labelCenter.x;
            labelCenter = new Point2D.Float(s0, s1);
        }
    }

    /**
     * 座標を (x, y) → (y, width-1-x) に変換する（90度回転）。
     *
     * @param width  画像の幅
     * @param height 画像の高さ
     */
    @Override
    public void rotateRight(int width, int height) {

        if (bounds != null) {
            double tmp0 = bounds.y;
            // The new y is W-1-x-(w-1) = W-x-w, and width and height swap. With W 100, bounds (10,
            // 20, 30, 40) becomes (20, 60, 40, 30).
            double tmp1 = (double) (width - 1) - bounds.x - (bounds.width - 1);
            double tmp2 = bounds.height;
            double tmp3 = bounds.width;
            bounds.setRect(tmp0, tmp1, tmp2, tmp3);
        }
        // Each label point is replaced by a new object mapped as (x, y) → (y, W-1-x).
        if (labelTopLeft != null) {
            float s0 = labelTopLeft.y;
            float s1 = (float) (width - 1) - labelTopLeft.x;
            labelTopLeft = new Point2D.Float(s0, s1);
        }
        if (labelBottomRight != null) {
            float s0 = labelBottomRight.y;
            float s1 = (float) (width - 1) - labelBottomRight.x;
            labelBottomRight = new Point2D.Float(s0, s1);
        }
        if (labelCenter != null) {
            float s0 = labelCenter.y;
            float s1 = (float) (width - 1) - labelCenter.x;
            labelCenter = new Point2D.Float(s0, s1);
        }
    }

    /**
     * 座標を左右反転する。
     *
     * @param width  画像の幅
     * @param height 画像の高さ
     */
    @Override
    public void flipHorizontal(int width, int height) {

        if (bounds != null) {
            // x becomes W-x-w, so the rectangle mirrors about the image centre. With W 100, x 10
            // and width 30, the new x is 60.
            double tmp0 = (double) (width - 1) - bounds.x - (bounds.width - 1);
            double tmp1 = bounds.y;
            double tmp2 = bounds.width;
            double tmp3 = bounds.height;
            bounds.setRect(tmp0, tmp1, tmp2, tmp3);
        }
        // Each label point is mirrored on its own as x → W-1-x and replaced by a new object.
        if (labelTopLeft != null) {
            float s0 = (float) (width - 1) - labelTopLeft.x;
            float s1 = labelTopLeft.y;
            labelTopLeft = new Point2D.Float(s0, s1);
        }
        if (labelBottomRight != null) {
            float s0 = (float) (width - 1) - labelBottomRight.x;
            float s1 = labelBottomRight.y;
            labelBottomRight = new Point2D.Float(s0, s1);
        }
        if (labelCenter != null) {
            float s0 = (float) (width - 1) - labelCenter.x;
            float s1 = labelCenter.y;
            labelCenter = new Point2D.Float(s0, s1);
        }
    }

    /**
     * 座標を上下反転する。
     *
     * @param width  画像の幅
     * @param height 画像の高さ
     */
    @Override
    public void flipVertical(int width, int height) {

        if (bounds != null) {
            double tmp0 = bounds.x;
            // y becomes H-y-h. With H 100, y 20 and height 40, the new y is 40.
            double tmp1 = (double) (height - 1) - bounds.y - (bounds.height - 1);
            double tmp2 = bounds.width;
            double tmp3 = bounds.height;
            bounds.setRect(tmp0, tmp1, tmp2, tmp3);
        }
        if (labelTopLeft != null) {
            float s0 = labelTopLeft.x;
            float s1 = (float) (height - 1) - labelTopLeft.y;
            labelTopLeft = new Point2D.Float(s0, s1);
        }
        if (labelBottomRight != null) {
            float s0 = labelBottomRight.x;
            float s1 = (float) (height - 1) - labelBottomRight.y;
            labelBottomRight = new Point2D.Float(s0, s1);
        }
        if (labelCenter != null) {
            float s0 = labelCenter.x;
            float s1 = (float) (height - 1) - labelCenter.y;
            labelCenter = new Point2D.Float(s0, s1);
        }
    }

    /**
     * 矩形本体をデルタ移動する（画像境界内にクランプ）。未完了時は幾何・統計を再計算する。
     *
     * @param xDelta 水平方向の移動量 (ピクセル)
     * @param yDelta 垂直方向の移動量 (ピクセル)
     */
    public void moveBy(double xDelta, double yDelta) {

        // model must be set. With no rectangle or no image, nothing moves and nothing is
        // recomputed.
        RenderedImage ri = model.getRenderedImage();

        if (bounds != null && ri != null) {
            // 移動可能な範囲
            double min_dx = -bounds.x;
            double min_dy = -bounds.y;
            double max_dx = ri.getWidth() - (bounds.x + bounds.width);
            double max_dy = ri.getHeight() - (bounds.y + bounds.height);

            // 画像境界内にクランプ
            double dx = xDelta;
            if (dx < min_dx) {
                dx = min_dx;
            }
            if (dx > max_dx) {
                dx = max_dx;
            }
            double dy = yDelta;
            if (dy < min_dy) {
                dy = min_dy;
            }
            if (dy > max_dy) {
                dy = max_dy;
            }

            bounds.x += dx;
            bounds.y += dy;

            // 未完了時のみ計測値を再計算
            if (!this.finished) {
                computeGeometry();
                computeIntensityStats();
            }
            refresh();
        }
    }

    /**
     * ラベルボックス中心をデルタ移動する（labelPositioned を true にするためラベル固定）。
     *
     * @param xDelta 水平方向の移動量 (ピクセル)
     * @param yDelta 垂直方向の移動量 (ピクセル)
     */
    public void moveLabelBy(double xDelta, double yDelta) {

        // Marking the label as positioned stops draw from placing it back above the rectangle.
        // labelCenter must already exist, as set by draw, loadFrom or setLabelCenter.
        labelPositioned = true;
        setLabelCenter((float) (labelCenter.x + xDelta), (float) (labelCenter.y + yDelta));
    }

    /**
     * ラベルボックスの中心位置を設定する（画像境界内にクランプ）。
     *
     * @param x 設定するX座標
     * @param y 設定するY座標
     */
    public void setLabelCenter(float x, float y) {
        float xs = x;
        float ys = y;

        // 画像境界内にクランプ
        if (model != null && model.getRenderedImage() != null) {

            RenderedImage ri = model.getRenderedImage();
            // The centre is clamped to [0, width] × [0, height] of the image; draw later pulls the
            // box corners inside as well.
            if (xs > ri.getWidth()) {
                xs = ri.getWidth();
            }
            if (xs < 0) {
                xs = 0;
            }
            if (ys > ri.getHeight()) {
                ys = ri.getHeight();
            }
            if (ys < 0) {
                ys = 0;
            }
        }

        // An existing centre is moved in place rather than replaced.
        if (labelCenter != null) {
            labelCenter.setLocation(xs, ys);
        } else {
            labelCenter = new Point2D.Float(xs, ys);
        }
        refresh();
    }

    // ── GSPS 書き出し ─────────────────────────────────────────────────

    /**
     * 矩形範囲と統計ラベルを DICOM GSPS 形式でプレゼンテーション状態に追加する。
     * 矩形は POLYLINE（4頂点＋閉じ点の5点）として保存される。
     *
     * @param ps 書き出し先の DICOM プレゼンテーション状態
     */
    @Override
    public void onChange(DicomPresentationState ps) {
        // Nothing is written without a rectangle.
        if (bounds == null) {
            return;
        }

        GraphicLayer2 gl = new GraphicLayer2(ps);
        gl.setLayerDescription("");
        gl.setLayerOrder(ps.nextGraphicLayerOrder());
        // The RE_MS_RAREA_ prefix plus the layer order is what loadFrom checks to recognise these
        // layers.
        gl.setLayerName("RE_MS_RAREA_" + gl.getLayerOrder());
        DicomObject dobj = model.getDataset();

        ReferencedSeries ros = new ReferencedSeries(ps);
        ros.setSeriesUid(dobj.getSeriesUidCached());
        ReferencedImage ri = new ReferencedImage(ps);
        ri.setClassUid(dobj.getSopClassUidCached());
        ri.setInstanceUid(dobj.getSopInstanceUidCached());
        // Frames are numbered from 1 in the export, one more than the model index.
        ri.addFrame(model.getIndex() + 1);
        GraphicLayer gl1 = new GraphicLayer(ps);
        gl1.setLayerName(gl.getLayerName());
        gl1.addOrMergeReference(ri);
        // Coordinates are written after applyInverseTransforms, and the matching applyTransforms
        // runs at the end, so export and restore share the same untransformed frame.
        applyInverseTransforms();

        // POLYLINE として矩形を書き出し（+1 でDICOM 1始まり座標に調整）
        GraphicObject go = new GraphicObject(ps);
        go.setLabel("POLYLINE");
        go.setVisible(false);
        go.setGraphicType("PIXEL");
        // Five (x, y) rows: the top-left, top-right, bottom-right and bottom-left corners, then
        // the first corner again to close the shape, each plus 1. Bounds (10, 20, 30, 40) become
        // (11,21), (41,21), (41,61), (11,61), (11,21).
        go.setRows(5);
        float[] pts = new float[10];
        pts[0] = (float) bounds.getX() + 1;
        pts[1] = (float) bounds.getY() + 1;
        pts[2] = (float) (bounds.getX() + bounds.getWidth() + 1);
        pts[3] = (float) bounds.getY() + 1;
        pts[4] = (float) (bounds.getX() + bounds.getWidth() + 1);
        pts[5] = (float) (bounds.getY() + bounds.getHeight() + 1);
        pts[6] = (float) bounds.getX() + 1;
        pts[7] = (float) (bounds.getY() + bounds.getHeight() + 1);
        pts[8] = (float) bounds.getX() + 1;
        pts[9] = (float) bounds.getY() + 1;
        go.setPoints(pts);
        gl1.addGraphicObject(go);

        // 統計ラベルを TEXT として追加
        GraphicAnnotation ga = new GraphicAnnotation(ps);
        ga.setAnnotationUnits("PIXEL");
        ga.setBoundingBoxUnits("PIXEL");
        ga.setText(labelText);
        if (labelTopLeft != null) {
            ga.setTopLeft(labelTopLeft.x, labelTopLeft.y);
        }
        if (labelBottomRight != null) {
            ga.setBottomRight(labelBottomRight.x, labelBottomRight.y);
        }
        if (cornerPoint != null) {
            ga.setAnchor(cornerPoint.x, cornerPoint.y);
        }
        ga.setAnchorVisible(true);
        gl1.addTextObject(ga);

        // The series item receives a clone of the image reference, and the original stays attached
        // to the annotation layer.
        ps.addReferencedSeriesItem(ros).addOrMergeImage((ReferencedImage) ri.clone());
        ps.addGraphicLayerItem(gl);
        ps.addGraphicAnnotationItem(gl1);

        applyTransforms();
    }


    /**
     * GSPS グラフィックレイヤーから矩形計測状態をロードする（onChange の逆操作）。
     * 矩形座標・統計ラベルの位置・テキスト内容・ラベルセンターを復元する。
     * 互換性のないレイヤーや不正な POLYLINE の場合は false を返す。
     *
     * @param layer ロード対象の GSPS レイヤー
     * @return ロードに成功した場合は true
     */
    public boolean loadFrom(GraphicLayer layer) {

        // Every return path, success or not, sets enabled to true, so even a rejected layer leaves
        // the tool in editing rather than creation mode.
        if (layer == null || !layer.getLayerName().startsWith("RE_MS_RAREA")) {
            enabled = true;
            return false; // 互換性なし
        }

        // Only a layer with exactly one graphic object, labelled POLYLINE with five rows and ten
        // coordinates, is accepted.
        if (layer.getGraphicObjects() == null ||
                layer.getGraphicObjects().size() != 1) {
            enabled = true;
            return false; // 不正な POLYLINE
        }

        GraphicObject go = (GraphicObject) layer.getGraphicObjects().elementAt(0);

        if (!go.getLabel().equalsIgnoreCase("POLYLINE") ||
                go.getRows() != 5) {
            enabled = true;
            return false; // 不正な POLYLINE
        }

        // DICOM 1始まり座標を内部0始まり座標に変換（-1）
        float[] pts = go.getPoints();
        if (pts != null && pts.length == 10) {
            // Only the first and third points are read; they are opposite corners, and subtracting
            // 1 undoes the export offset. The square rule is off, and statistics are recomputed
            // unless the tool is already finished.
            setBoundsFromCorners(pts[0] - 1, pts[1] - 1, pts[4] - 1, pts[5] - 1, false);
        } else {
            enabled = true;
            return false; // 不正な POLYLINE
        }

        // The first text object, if any, restores the label text and box. The centre is the
        // midpoint of the box corners, and labelPositioned keeps draw from moving it.
        if (layer.getTextObjects().size() > 0) {
            GraphicAnnotation ga = (GraphicAnnotation) layer.getTextObjects().elementAt(0);
            if (ga != null) {
                labelText = ga.getText();
                labelTopLeft = new Point2D.Float(ga.getTopLeftX(), ga.getTopLeftY());
                labelBottomRight = new Point2D.Float(ga.getBottomRightX(), ga.getBottomRightY());
                labelCenter = new Point2D.Float((labelTopLeft.x + labelBottomRight.x) / 2,
                        (labelTopLeft.y + labelBottomRight.y) / 2);
                labelPositioned = true; // ラベル位置が変わらないようにする
            }
        }

        enabled = true;
        return true;
    }

    // ── マウス操作管理 ────────────────────────────────────────────────

    /**
     * 操作開始処理。
     * 未完成時は固定点をマウス位置に設定し矩形を最小サイズで初期化する。
     * いずれの場合も現在位置を移動量計算の基準として保持する。
     *
     * @param xMous  マウスのX座標
     * @param yMous  マウスのY座標
     * @param x0     コンポーネントオフセットX座標 (ピクセル)
     * @param y0     コンポーネントオフセットY座標 (ピクセル)
     * @param modifiers 修飾キーマスク
     * @param clickCount クリック回数
     * @param zoom 現在のズーム倍率
     * @param comp 対象の JPanel
     * @return 常に false
     */
    @Override
    public boolean startDrag(int xMous, int yMous, int x0, int y0,
                             int modifiers, int clickCount,
                             double zoom, JPanel comp) {
        boolean shift = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
        // While not enabled, a new rectangle starts: the pointer in image pixels becomes the
        // anchor, and a zero-size rectangle is set there. For example, screen (110, 60) with
        // offset (10, 20) at zoom 2 gives anchor (50, 20).
        if (!enabled) {
            cursor = crosshairCursor;

            // 固定点と対角点をマウス位置に設定
            anchorX = (xMous - x0) / zoom;
            anchorY = (yMous - y0) / zoom;
            setBoundsFromCorners(anchorX, anchorY,
                    anchorX, anchorY,
                    false);
        }
        // The pointer is kept in image pixels, so drag and press move the label or body by the
        // difference from this point.
        offsetX = (xMous - x0) / zoom;
        offsetY = (yMous - y0) / zoom;
        return false;
    }

    /**
     * 操作確定処理。固定表示フラグを解除し、対象（新規作成・編集ハンドル・ラベル・本体）に応じて
     * 矩形範囲またはラベル位置を更新する。計測完了時はリスナーに矩形範囲を通知する。
     *
     * @param xMous  マウスのX座標
     * @param yMous  マウスのY座標
     * @param x0     コンポーネントオフセットX座標 (ピクセル)
     * @param y0     コンポーネントオフセットY座標 (ピクセル)
     * @param modifiers ボタン・修飾キーマスク（shift: 正方形制約）
     * @param zoom ズーム倍率
     * @param comp 対象 JPanel
     * @return 新規作成を確定した場合は true
     */
    @Override
    public boolean press(int xMous, int yMous, int x0, int y0, int modifiers, double zoom, JPanel comp) {
        // Clearing fixed lets the next draw rebuild the label and show the handles again.
        fixed = false;
        cursor = crosshairCursor;
        boolean shift = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
        // For a new rectangle, the anchor from startDrag and this point form the corners.
        // Otherwise the flag that release chose decides what changes.
        if (!enabled) {
            setBoundsFromCorners(anchorX, anchorY,
                    (xMous - x0) / zoom, (yMous - y0) / zoom,
                    shift);
        } else if (dragTopLeft) {
            active = true;
            setBoundsFromCorners((xMous - x0) / zoom, (yMous - y0) / zoom,
                    anchorX, anchorY,
                    shift);
        } else if (dragTop) {
            // Edge handles pass the current value on the other axis, so only one side moves:
            // dragging the top keeps bounds.x and the anchor's x, so the horizontal extent stays
            // the same.
            active = true;
            setBoundsFromCorners(bounds.x, (yMous - y0) / zoom,
                    anchorX, anchorY,
                    shift);
        } else if (dragTopRight) {
            active = true;
            setBoundsFromCorners((xMous - x0) / zoom, (yMous - y0) / zoom,
                    anchorX, anchorY,
                    shift);
        } else if (dragLeft) {
            active = true;
            setBoundsFromCorners((xMous - x0) / zoom, bounds.y,
                    anchorX, anchorY,
                    shift);
        } else if (dragRight) {
            active = true;
            setBoundsFromCorners(anchorX, anchorY,
                    (xMous - x0) / zoom, bounds.y + bounds.height,
                    shift);
        } else if (dragBottomLeft) {
            active = true;
            setBoundsFromCorners(anchorX, anchorY,
                    (xMous - x0) / zoom, (yMous - y0) / zoom,
                    shift);
        } else if (dragBottom) {
            active = true;
            setBoundsFromCorners(anchorX, anchorY,
                    bounds.x + bounds.width, (yMous - y0) / zoom,
                    shift);
        } else if (dragBottomRight) {
            active = true;
            setBoundsFromCorners(anchorX, anchorY,
                    (xMous - x0) / zoom, (yMous - y0) / zoom,
                    shift);
        } else if (dragLabel) { // ラベル移動
            active = true;
            // The delta is measured from the reference point kept by startDrag or the last drag.
            moveLabelBy((xMous - x0) / zoom - offsetX, (yMous - y0) / zoom - offsetY);
        } else if (dragBody) {            // 矩形本体移動
            active = true;
            moveBy((xMous - x0) / zoom - offsetX, (yMous - y0) / zoom - offsetY);
        }

        // 矩形サイズが5pxを超える場合にリスナー通知
        if (finished && getBoundsWidth() * zoom > 5.0 && getBoundsHeight() * zoom > 5.0 && listener != null) {
            Rectangle rect = new Rectangle((int) getBoundsX(), (int) getBoundsY(), (int) getBoundsWidth(), (int) getBoundsHeight());
            listener.onRepaintRequested(this, rect);
        }

        // Returns true only when this call completes a new rectangle; enabled then stays true for
        // later edits.
        if (!enabled) {
            enabled = true;
            return true;
        }
        return false;
    }

    /**
     * マウスドラッグ処理。作成中は固定点を基準に矩形を拡張し、
     * 編集中はドラッグ対象に応じて矩形範囲またはラベル位置を更新する。
     *
     * @param xMous  マウスのX座標
     * @param yMous  マウスのY座標
     * @param x0     コンポーネントオフセットX座標 (ピクセル)
     * @param y0     コンポーネントオフセットY座標 (ピクセル)
     * @param modifiers 修飾キーマスク（Shift: 正方形制約）
     * @param zoom 現在のズーム倍率
     * @param comp 対象の JPanel
     * @return 常に false
     */
    @Override
    public boolean drag(int xMous, int yMous, int x0, int y0, int modifiers, double zoom, JPanel comp) {
        boolean shift = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
        // Creation follows the pointer from the fixed anchor, so the rectangle grows in whatever
        // direction the pointer moves.
        if (!enabled) {
            cursor = crosshairCursor;

            // 固定点を開始点、対角点をマウス現在位置に設定
            setBoundsFromCorners(anchorX, anchorY,
                    (xMous - x0) / zoom, (yMous - y0) / zoom,
                    shift); // shift修飾時は正方形固定
        } else {
            // fixed marks an edit drag: draw skips the handles and rebuilds the label only while
            // the label itself is dragged.
            fixed = true; // 編集ドラッグ中

            cursor = crosshairCursor;
            if (dragTopLeft) {
                active = true;
                setBoundsFromCorners((xMous - x0) / zoom, (yMous - y0) / zoom,
                        anchorX, anchorY,
                        shift);
            } else if (dragTop) {
                active = true;
                setBoundsFromCorners(bounds.x, (yMous - y0) / zoom,
                        anchorX, anchorY,
                        shift);
            } else if (dragTopRight) {
                active = true;
                setBoundsFromCorners((xMous - x0) / zoom, (yMous - y0) / zoom,
                        anchorX, anchorY,
                        shift);
            } else if (dragLeft) {
                active = true;
                setBoundsFromCorners((xMous - x0) / zoom, bounds.y,
                        anchorX, anchorY,
                        shift);
            } else if (dragRight) {
                active = true;
                setBoundsFromCorners(anchorX, anchorY,
                        (xMous - x0) / zoom, bounds.y + bounds.height,
                        shift);
            } else if (dragBottomLeft) {
                active = true;
                setBoundsFromCorners(anchorX, anchorY,
                        (xMous - x0) / zoom, (yMous - y0) / zoom,
                        shift);
            } else if (dragBottom) {
                active = true;
                setBoundsFromCorners(anchorX, anchorY,
                        bounds.x + bounds.width, (yMous - y0) / zoom,
                        shift);
            } else if (dragBottomRight) {
                active = true;
                setBoundsFromCorners(anchorX, anchorY,
                        (xMous - x0) / zoom, (yMous - y0) / zoom,
                        shift);
            } else if (dragLabel) { // ラベル移動
                active = true;
                moveLabelBy((xMous - x0) / zoom - offsetX, (yMous - y0) / zoom - offsetY);
            } else if (dragBody) {            // 矩形本体移動
                active = true;
                moveBy((xMous - x0) / zoom - offsetX, (yMous - y0) / zoom - offsetY);
            }
        }
        // Updating the reference point after each step makes every label or body move incremental.
        // For example, moving the pointer 4 screen pixels at zoom 2 shifts the target by 2 image
        // pixels per call.
        offsetX = (xMous - x0) / zoom;
        offsetY = (yMous - y0) / zoom;
        return false;
    }

    /**
     * ドラッグ対象判定処理。全ドラッグフラグをクリアし、
     * ポインタ位置から次に掴むべきハンドル・ラベル・本体とカーソル形状を判定する。
     *
     * @param xMous  マウスのX座標
     * @param yMous  マウスのY座標
     * @param x0     コンポーネントオフセットX座標 (ピクセル)
     * @param y0     コンポーネントオフセットY座標 (ピクセル)
     * @param modifiers 修飾キーマスク
     * @param zoom 現在のズーム倍率
     * @param comp 対象の JPanel
     * @return ハンドル・ラベル・本体をヒットした場合は true、外れた場合は false
     */
    @Override
    public boolean release(int xMous, int yMous, int x0, int y0, int modifiers, double zoom, JPanel comp) {

        // All ten flags are cleared first, so a target from the previous gesture cannot act on the
        // next drag.
        dragTopLeft = false;
        dragTop = false;
        dragTopRight = false;
        dragLeft = false;
        dragRight = false;
        dragBottomLeft = false;
        dragBottom = false;
        dragBottomRight = false;
        dragLabel = false;
        dragBody = false;

        // Targets are picked only for an active, enabled rectangle; the handle squares match the
        // ones hitTest uses.
        if (active && enabled) {

            double tl = bounds.x;
            double tr = bounds.x + bounds.width;
            double tc = (bounds.x + (bounds.x + bounds.width)) / 2;
            double tt = bounds.y;
            double tb = bounds.y + bounds.height;
            double tm = (bounds.y + (bounds.y + bounds.height)) / 2;

            Rectangle2D.Double tResizeNWPoint = new Rectangle2D.Double(tl * zoom + x0 - handleSize / 2, tt * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double tResizeNCPoint = new Rectangle2D.Double(tc * zoom + x0 - handleSize / 2, tt * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double tResizeNEPoint = new Rectangle2D.Double(tr * zoom + x0 - handleSize / 2, tt * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double tResizeWCPoint = new Rectangle2D.Double(tl * zoom + x0 - handleSize / 2, tm * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double tResizeECPoint = new Rectangle2D.Double(tr * zoom + x0 - handleSize / 2, tm * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double tResizeSWPoint = new Rectangle2D.Double(tl * zoom + x0 - handleSize / 2, tb * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double tResizeSCPoint = new Rectangle2D.Double(tc * zoom + x0 - handleSize / 2, tb * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);
            Rectangle2D.Double tResizeSEPoint = new Rectangle2D.Double(tr * zoom + x0 - handleSize / 2, tb * zoom + y0 - handleSize / 2,
                    handleSize, handleSize);

            // The first match wins, in the order NW, N, NE, W, E, SW, S, SE, then label, then
            // body, which matters when handles overlap on a small rectangle. Each handle sets the
            // anchor to the opposite corner so setBoundsFromCorners keeps that corner fixed.
            if (tResizeNWPoint.contains(xMous, yMous)) {
                dragTopLeft = true;
                anchorX = tr;
                anchorY = tb;
                cursor = resizeNWCursor;
                return true;
            } else if (tResizeNCPoint.contains(xMous, yMous)) {
                // The top edge is anchored at the bottom-right corner; press and drag pass
                // bounds.x as the moving x, so only y changes.
                dragTop = true;
                anchorX = tr;
                anchorY = tb;
                cursor = resizeNCursor;
                return true;
            } else if (tResizeNEPoint.contains(xMous, yMous)) {
                dragTopRight = true;
                anchorX = tl;
                anchorY = tb;
                cursor = resizeNECursor;
                return true;
            } else if (tResizeWCPoint.contains(xMous, yMous)) {
                dragLeft = true;
                anchorX = tr;
                anchorY = tb;
                cursor = resizeWCursor;
                return true;
            } else if (tResizeECPoint.contains(xMous, yMous)) {
                dragRight = true;
                anchorX = tl;
                anchorY = tt;
                cursor = resizeECursor;
                return true;
            } else if (tResizeSWPoint.contains(xMous, yMous)) {
                dragBottomLeft = true;
                anchorX = tr;
                anchorY = tt;
                cursor = resizeSWCursor;
                return true;
            } else if (tResizeSCPoint.contains(xMous, yMous)) {
                dragBottom = true;
                anchorX = tl;
                anchorY = tt;
                cursor = resizeSCursor;
                return true;
            } else if (tResizeSEPoint.contains(xMous, yMous)) {
                dragBottomRight = true;
                anchorX = tl;
                anchorY = tt;
                cursor = resizeSECursor;
                return true;
            } else if (labelBox != null && labelBox.contains(xMous, yMous)) { // ラベル移動
                dragLabel = true;
                cursor = moveCursor;
                return true;
            } else if (hitTest(xMous, yMous, x0, y0, zoom)) {            // 矩形本体移動
                dragBody = true;
                cursor = moveCursor;
                return true;
            } else {
                // A miss leaves no drag target and resets the cursor, so the next drag or press
                // changes nothing.
                cursor = crosshairCursor;
            }
        }

        return false;
    }

    // ── 補助コントロール ──────────────────────────────────────────────

    /**
     * 矩形の幅または高さの表示サイズが5px以下かを判定する。
     *
     * @param xMous X座標
     * @param yMous Y座標
     * @param zoom  ズーム倍率
     * @param comp  コントローラー UI コンポーネント
     * @return 幅または高さが5px以下なら true
     */
    @Override
    public boolean hover(int xMous, int yMous, double zoom, final JPanel comp) {
        // True when either side is 5 screen pixels or less. At zoom 1.5, a width of 4 gives 6 and
        // a height of 3 gives 4.5, so the result is true. bounds must be set.
        return bounds.width * zoom <= 5 || bounds.height * zoom <= 5;
    }

}
