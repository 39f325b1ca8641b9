/*
 * Represents a line segment drawn over an image where the plane of another image cuts it, plus
 * optional neighbouring segments. computeSeam intersects the source image's plane with the four
 * edges of the perpendicular image and clips the resulting 3D segment to the source image's
 * extent. It then maps the segment into the perpendicular image's pixel grid and replays each
 * transpose found in that image's JAI rendering chain on it. rotate90, flipHorizontal and
 * flipVertical move the segment and recurse into prev and next. draw renders it with its
 * neighbours, a translucent fill between them and a numbered label.
 */
package app.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

public class Seam 
{
   // state selects the colour the seam is drawn in
   private int          state=0;

   // line is the placement (in the backing image's frame) of this Seam
   protected Line2D.Double line=null;

   // number is the label drawn next to the seam
   private int          number;

   // prev and next are neighbouring seams that are drawn and transformed along with this one
   protected Seam      prev=null;
   protected Seam      next=null;

   /**
    * nn becomes the number that draw writes in the label.
    */
   public Seam(int nn)
   {
      number=nn;
   }

   public void setPrev(Seam s)
   {
      prev=s;
   }

   public void setNext(Seam s)
   {
      next=s;
   }

   public void setState(int st)
   {
      state=st;
   }


   /**
    * Reuses the existing Line2D.Double when there is one, so code holding that object sees the new
    * end points.
    */
   public void setLine(double x1, double y1, double x2, double y2)
   {
      if (line==null)
      {
         line=new Line2D.Double(x1, y1, x2, y2);
      }
      else
      {
         line.x1=x1;
         line.y1=y1;
         line.x2=x2;
         line.y2=y2;
      }
   }

   /**
    * Quarter turn of each end point: (x, y) becomes ((height-1)-y, x), with coordinates truncated
    * to int first; for height 3 the point (0, 0) becomes (2, 0) and (1, 2) becomes (0, 1). width
    * is not read, and the same call is applied to prev and next.
    */
   public void rotate90(int width, int height)
   {
      if (line!=null)
      {
         int t1=(height-1)-(int)line.y1;
         int t2=(int)line.x1;
         int t3=(height-1)-(int)line.y2;
         int t4=(int)line.x2;

         line.setLine(t1, t2, t3, t4);
      }

      if (prev!=null)
      {
         prev.rotate90(width, height);
      }

      if (next!=null)
      {
         next.rotate90(width, height);
      }
   }

   /**
    * Mirrors x to (width-1)-x after truncating to int; with width 10, x=2 becomes 7. prev and next
    * are mirrored with it.
    */
   public void flipHorizontal(int width, int height)
   {
      if (line!=null)
      {
         int t1=(width-1)-(int)line.x1;
         int t2=(int)line.y1;
         int t3=(width-1)-(int)line.x2;
         int t4=(int)line.y2;

         line.setLine(t1, t2, t3, t4);
      }

      if (prev!=null)
      {
         prev.flipHorizontal(width, height);
      }

      if (next!=null)
      {
         next.flipHorizontal(width, height);
      }
   }

   /**
    * Mirrors y to (height-1)-y after truncating to int; prev and next are mirrored with it.
    */
   public void flipVertical(int width, int height)
   {
      if (line!=null)
      {
         int t1=(int)line.x1;
         int t2=(height-1)-(int)line.y1;
         int t3=(int)line.x2;
         int t4=(height-1)-(int)line.y2;

         line.setLine(t1, t2, t3, t4);
      }

      if (prev!=null)
      {
         prev.flipVertical(width, height);
      }

      if (next!=null)
      {
         next.flipVertical(width, height);
      }
   }



   /**
    * Requires line to be set, since it is used without a check, and ds to be non-null unless
    * printing. Image coordinates reach the screen as value*scale plus the tImageSelectRect origin,
    * so x=100 at scale 0.5 with origin 20 lands at 70. Colour and font are restored at the end,
    * and the stroke is restored before the label.
    */
   public void draw(Graphics2D g2, Rectangle2D.Double tImageSelectRect, Rectangle2D.Double tImageBounds, double scale,
      boolean printing, DisplaySettings ds)
   {
      Color           oldColor=g2.getColor();
      Font            oldFont=g2.getFont();
      int             txtHeight=0;
      FontMetrics     fm=null;

      Font newFont=null;

      if (printing==true)
      {
         newFont=new Font("Dialog", Font.BOLD, 12);
      }
      else
      {
         newFont=(ds.getFont()).deriveFont(Font.BOLD);
      }

      fm=g2.getFontMetrics(newFont);
      g2.setFont(newFont);

      Stroke oldStroke=g2.getStroke();
      g2.setColor(Color.BLACK);

      // draw a solid black line underneath the dashed one
      g2.drawLine((int)Math.round(line.getX1()*scale + tImageSelectRect.x), (int)Math.round(line.getY1()*scale + tImageSelectRect.y), 
                  (int)Math.round(line.getX2()*scale + tImageSelectRect.x), (int)Math.round(line.getY2()*scale + tImageSelectRect.y));

      // State 0 draws orange, 1 green, and any other value white.
      if (state==0)
      {
         g2.setColor(Color.ORANGE);
      }
      else if (state==1)
      {
         g2.setColor(Color.GREEN);
      }
      else
      {
         g2.setColor(Color.WHITE);
      }
      float [] dashPattern=new float[2];
      dashPattern[0]=5.0f;
      dashPattern[1]=5.0f;

      // A 1-pixel stroke with 5-pixel dashes and 5-pixel gaps; through the gaps the solid black
      // line beneath shows.
      g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dashPattern, 0.0f));

      // draw the main line, then the neighbouring seams if available
      g2.drawLine((int)Math.round(line.getX1()*scale + tImageSelectRect.x), (int)Math.round(line.getY1()*scale + tImageSelectRect.y), 
                  (int)Math.round(line.getX2()*scale + tImageSelectRect.x), (int)Math.round(line.getY2()*scale + tImageSelectRect.y));

      // Neighbours get the same dashed stroke and colour as this seam.
      if ((prev!=null) && (prev.line!=null))
      {
         g2.drawLine((int)Math.round(prev.line.getX1()*scale + tImageSelectRect.x), (int)Math.round(prev.line.getY1()*scale + tImageSelectRect.y), 
                     (int)Math.round(prev.line.getX2()*scale + tImageSelectRect.x), (int)Math.round(prev.line.getY2()*scale + tImageSelectRect.y));
      }

      if ((next!=null) && (next.line!=null))
      {
         g2.drawLine((int)Math.round(next.line.getX1()*scale + tImageSelectRect.x), (int)Math.round(next.line.getY1()*scale + tImageSelectRect.y), 
                     (int)Math.round(next.line.getX2()*scale + tImageSelectRect.x), (int)Math.round(next.line.getY2()*scale + tImageSelectRect.y));
      }

      // draw fill
      if ((prev!=null) && (prev.line!=null) && (next!=null) && (next.line!=null))
      {
         // The quadrilateral takes prev's end points in order and next's end points reversed,
         // which closes a ring when both lines run the same way.
         int [] xValues=new int[4];
         int [] yValues=new int[4];

         // corners of the area between the neighbouring seams
         xValues[0]=(int)Math.round(prev.line.getX1()*scale + tImageSelectRect.x);
         xValues[1]=(int)Math.round(prev.line.getX2()*scale + tImageSelectRect.x);
         xValues[2]=(int)Math.round(next.line.getX2()*scale + tImageSelectRect.x);
         xValues[3]=(int)Math.round(next.line.getX1()*scale + tImageSelectRect.x);

         yValues[0]=(int)Math.round(prev.line.getY1()*scale + tImageSelectRect.y);
         yValues[1]=(int)Math.round(prev.line.getY2()*scale + tImageSelectRect.y);
         yValues[2]=(int)Math.round(next.line.getY2()*scale + tImageSelectRect.y);
         yValues[3]=(int)Math.round(next.line.getY1()*scale + tImageSelectRect.y);

         // center for sorting
         int cx=(int)((xValues[0]+xValues[1]+xValues[2]+xValues[3])/4);
         int cy=(int)((yValues[0]+yValues[1]+yValues[2]+yValues[3])/4);

         int x0=xValues[0]-cx;
         int y0=yValues[0]-cy;
         int x1=xValues[1]-cx;
         int y1=yValues[1]-cy;
         int x2=xValues[2]-cx;
         int y2=yValues[2]-cy;
         int x3=xValues[3]-cx;
         int y3=yValues[3]-cy;


         // The two cross products about the centre differ in sign when this order makes a
         // self-crossing bow tie, and swapping corners 2 and 3 then gives a simple polygon.
         // Example: prev (0,0)-(10,0) and next (10,10)-(0,10) give (0,0),(10,0),(0,10),(10,10)
         // with signs +1 and -1, so the last two become (10,10),(0,10).
         double sign1=Math.signum(x0*y1 - y0*x1);
         double sign2=Math.signum(x2*y3 - y2*x3);

         if (sign1!=sign2)
         {
            int tx=xValues[2];
            int ty=yValues[2];

            xValues[2]=xValues[3];
            yValues[2]=yValues[3];

            xValues[3]=tx;
            yValues[3]=ty;
         }

         if (printing==false)
         {
            Color oldColour=g2.getColor();

            // Same hue at alpha 70 of 255 makes the fill translucent; no fill is drawn when
            // printing.
            g2.setColor(new Color(oldColour.getRed(), oldColour.getGreen(), oldColour.getBlue(), 70));
            g2.fillPolygon(xValues, yValues, xValues.length);
            g2.setColor(oldColour);
         }
      }

      g2.setStroke(oldStroke);

      // write a text string over it
      double txMiddle=(line.getX1()*scale + tImageSelectRect.x);        
      double tyMiddle=(line.getY1()*scale + tImageSelectRect.y);        

      String text="" + number;

      // txtHeight holds the string's width; the label is centred on the anchor horizontally, and
      // its baseline sits half the ascent below the anchor.
      txtHeight=fm.stringWidth(text);
      int th=fm.getAscent();


      double txStart=txMiddle-(int)((double)txtHeight/2);
      double tyStart=tyMiddle+(int)((double)th/2);

      int        space=4;  // space around text for the box to surround
      // keep the label inside the image bounds
      if (txStart<space) txStart=space;
      if (tyStart<th+space) tyStart=th+space;
      if (tyStart+space>=tImageBounds.y+tImageBounds.getHeight()) tyStart=tImageBounds.y+tImageBounds.getHeight()-space-1;
      if (txStart+space+txtHeight>=tImageBounds.x+tImageBounds.getWidth()) txStart=tImageBounds.x+tImageBounds.getWidth()-space-txtHeight-1;

      g2.setColor(new Color(50, 50, 50));

      // Dark box with a light grey rim, padded by space on each side and rounded with 8-pixel
      // arcs, drawn before the cyan text so the number sits on top.
      g2.fillRoundRect((int)(txStart-space), (int)(tyStart-th-space), txtHeight+(space*2), th+(space*2), 8, 8);
      g2.setColor(Color.LIGHT_GRAY);
      g2.drawRoundRect((int)(txStart-space), (int)(tyStart-th-space), txtHeight+(space*2), th+(space*2), 8, 8);


      g2.setColor(Color.CYAN);

      g2.drawString(text, (int)txStart, (int)tyStart);

      g2.setColor(oldColor);
      g2.setFont(oldFont);
   }


   /** 
    * Computes where the plane of srcImage cuts perpImage, in perpImage's pixel coordinates.
    * 
    * @param perpImage image in which the seam line lies
    * @param srcImage image whose plane cuts perpImage
    * @return Seam object instance, or null if there is no usable intersection
    */
   public static Seam computeSeam(DicomImage perpImage, DicomImage srcImage)
   {
      Seam                   sm=null;
      // intersections holds edge hits in perpImage pixel coordinates and intersections3D the same
      // hits in 3D, in the same order, so index 0 and 1 of each describe the same two points.
      ArrayList<Point2D.Double>   intersections=new ArrayList<Point2D.Double>();
      ArrayList<Point3D>          intersections3D=new ArrayList<Point3D>();

      if (srcImage==null)
      {
         return(null);
      }

      DicomObject   srcObject=srcImage.getDataset();

      if (srcObject==null)
      {
         return(null);
      }

      if (perpImage==null)
      {
         return(null);
      }

      DicomObject perpObject=perpImage.getDataset();

      if (perpObject==null)
      {
         return(null);
      }

      // Both images must share study and frame of reference, otherwise their 3D positions cannot
      // be compared and no seam is made.
      if (ObjectUtil.equalsNullSafe(perpObject.getStudyUidCached(), srcObject.getStudyUidCached())==false)
      {
         return(null);
      }

      if (ObjectUtil.equalsNullSafe(perpObject.getFrameOfReferenceUidRaw(), srcObject.getFrameOfReferenceUidRaw())==false)
      {
         return(null);
      }

      // origin of srcImage's plane
      double   centerX=srcImage.getCenterX();
      double   centerY=srcImage.getCenterY();
      double   centerZ=srcImage.getCenterZ();

      // A coordinate equal to Double.MAX_VALUE makes the method give up; the same test is repeated
      // for each vector below.
      if ((centerX==Double.MAX_VALUE) || (centerY==Double.MAX_VALUE) || (centerZ==Double.MAX_VALUE))
      {
         return(null);
      }

      // row and column directions, not necessarily of unit length
      double   rowX=srcImage.getRowX();
      double   rowY=srcImage.getRowY();  
      double   rowZ=srcImage.getRowZ();

      double   colX=srcImage.getColX();
      double   colY=srcImage.getColY();
      double   colZ=srcImage.getColZ();

      if ((rowX==Double.MAX_VALUE) || (rowY==Double.MAX_VALUE) || (rowZ==Double.MAX_VALUE) || 
         (colX==Double.MAX_VALUE) || (colY==Double.MAX_VALUE) || (colZ==Double.MAX_VALUE))
      {
         return(null);
      }

      // make unit vectors
      double   rowLen=Math.sqrt(rowX*rowX + rowY*rowY + rowZ*rowZ);

      rowX=rowX/rowLen;
      rowY=rowY/rowLen;
      rowZ=rowZ/rowLen;

      double   colLen=Math.sqrt(colX*colX + colY*colY + colZ*colZ);

      colX=colX/colLen;
      colY=colY/colLen;
      colZ=colZ/colLen;



      // Only the spacing at pixel (0, 0) is used; in the clipping below, psX scales the extent
      // along the row direction and psY along the column direction.
      double   psY=srcImage.getPixelSpacingY(0, 0);
      double   psX=srcImage.getPixelSpacingX(0, 0);

      int      columns=srcObject.getColumns();

      if (columns==0)
      {
         return(null);
      }

      int      rows=srcObject.getRows();

      if (rows==0)
      {
         return(null);
      }

      // normal to the current plane
      double   pnX=rowY*colZ-rowZ*colY;
      double   pnY=-(rowX*colZ-rowZ*colX);
      double   pnZ=rowX*colY-rowY*colX;

      // perpendicular image information
      double   prevCenterX=perpImage.getCenterX();
      double   prevCenterY=perpImage.getCenterY();
      double   prevCenterZ=perpImage.getCenterZ();

      if ((prevCenterX==Double.MAX_VALUE) || (prevCenterY==Double.MAX_VALUE) || (prevCenterZ==Double.MAX_VALUE))
      {
         return(null);
      }

      double   prevRowX=perpImage.getRowX();
      double   prevRowY=perpImage.getRowY();
      double   prevRowZ=perpImage.getRowZ();

      double   prevColX=perpImage.getColX();
      double   prevColY=perpImage.getColY();
      double   prevColZ=perpImage.getColZ();

      if ((prevRowX==Double.MAX_VALUE) || (prevRowY==Double.MAX_VALUE) || (prevRowZ==Double.MAX_VALUE) || 
         (prevColX==Double.MAX_VALUE) || (prevColY==Double.MAX_VALUE) || (prevColZ==Double.MAX_VALUE))
      {
         return(null);
      }


      double   pRowLen=Math.sqrt(prevRowX*prevRowX + prevRowY*prevRowY + prevRowZ*prevRowZ);

      prevRowX=prevRowX/pRowLen;
      prevRowY=prevRowY/pRowLen;
      prevRowZ=prevRowZ/pRowLen;

      double   pColLen=Math.sqrt(prevColX*prevColX + prevColY*prevColY + prevColZ*prevColZ);

      prevColX=prevColX/pColLen;
      prevColY=prevColY/pColLen;
      prevColZ=prevColZ/pColLen;

      double   pPsY=perpImage.getPixelSpacingY(0, 0);
      double   pPsX=perpImage.getPixelSpacingX(0, 0);

      int      pColumns=perpObject.getColumns();

      if (pColumns==0)
      {
         return(null);
      }

      int      pRows=perpObject.getRows();

      if (pRows==0)
      {
         return(null);
      }

      // intersect each edge of perpImage with the plane of srcImage
      double   T=0;

      // Edges almost parallel to the plane (dot product no more than 0.001) are skipped, which
      // avoids dividing by a value near zero.
      if (Math.abs(prevRowX*pnX + prevRowY*pnY + prevRowZ*pnZ)>0.001)
      {
         // top of perpImage intersection with the srcImage plane
         double   miX=prevCenterX;
         double   miY=prevCenterY;
         double   miZ=prevCenterZ;

         // T solves (mi + T*dir - center)·n = 0, the distance from the edge start mi along the
         // unit edge direction to the plane.
         T=(-pnX*(miX-centerX) + -pnY*(miY-centerY) + -pnZ*(miZ-centerZ))/(pnX*prevRowX + pnY*prevRowY + pnZ*prevRowZ);

         double   psLen=(pRows-1)*pPsX;

         // Hits up to 0.001 beyond either end count. T is scaled to 0..pRows-1: pRows 512 and pPsX
         // 0.5 give psLen 255.5, so T=127.75 maps to 255.5.
         if ((T>-0.001) && (T<psLen+0.001))
         {
            // want columns to be zero and rows to go from 0 to (pRows-1) linearly with T
            Point2D.Double   ix=new Point2D.Double(T/psLen*(pRows-1), 0);

            Point3D  ix3d=new Point3D(miX+T*prevRowX, miY+T*prevRowY, miZ+T*prevRowZ);

            intersections.add(ix);
            intersections3D.add(ix3d);
         }
      }

      if (Math.abs(prevRowX*pnX + prevRowY*pnY + prevRowZ*pnZ)>0.001)
      {
         // bottom of perpImage intersection with the srcImage plane
         double   miX=prevCenterX + (pColumns-1)*pPsY*prevColX;
         double   miY=prevCenterY + (pColumns-1)*pPsY*prevColY;
         double   miZ=prevCenterZ + (pColumns-1)*pPsY*prevColZ;

         T=(-pnX*(miX-centerX) + -pnY*(miY-centerY) + -pnZ*(miZ-centerZ))/(pnX*prevRowX + pnY*prevRowY + pnZ*prevRowZ);

         double   psLen=(pRows-1)*pPsX;

         if ((T>-0.001) && (T<psLen+0.001))
         {
            // want columns to be (pColumns-1) and rows to go from 0 to (pRows-1) linearly with T
            Point2D.Double   ix=new Point2D.Double(T/psLen*(pRows-1), (pColumns-1));
            Point3D  ix3d=new Point3D(miX+T*prevRowX, miY+T*prevRowY, miZ+T*prevRowZ);

            intersections.add(ix);
            intersections3D.add(ix3d);
         }
      }   

      if (Math.abs(prevColX*pnX + prevColY*pnY + prevColZ*pnZ)>0.001)
      {
         // left of perpImage intersection with the srcImage plane
         double   miX=prevCenterX;
         double   miY=prevCenterY;
         double   miZ=prevCenterZ;

         T=(-pnX*(miX-centerX) + -pnY*(miY-centerY) + -pnZ*(miZ-centerZ))/(pnX*prevColX + pnY*prevColY + pnZ*prevColZ);

         double   psLen=(pColumns-1)*pPsY;

         if ((T>-0.001) && (T<psLen+0.001))
         {
            // want rows to be zero and columns to go from 0 to (pColumns-1) linearly with T
            Point2D.Double   ix=new Point2D.Double(0, T/psLen*(pColumns-1));
            Point3D ix3d=new Point3D(miX+T*prevColX, miY+T*prevColY, miZ+T*prevColZ);

            intersections.add(ix);
            intersections3D.add(ix3d);
         }
      }   

      if (Math.abs(prevColX*pnX + prevColY*pnY + prevColZ*pnZ)>0.001)
      {
         // right of perpImage intersection with the srcImage plane
         double   miX=prevCenterX + (pRows-1)*pPsX*prevRowX;
         double   miY=prevCenterY + (pRows-1)*pPsX*prevRowY;
         double   miZ=prevCenterZ + (pRows-1)*pPsX*prevRowZ;

         T=(-pnX*(miX-centerX) + -pnY*(miY-centerY) + -pnZ*(miZ-centerZ))/(pnX*prevColX + pnY*prevColY + pnZ*prevColZ);

         double   psLen=(pColumns-1)*pPsY;

         if ((T>-0.001) && (T<psLen+0.001))
         {
            // want rows to be (pRows-1) and columns to go from 0 to (pColumns-1) linearly with T
            Point2D.Double   ix=new Point2D.Double((pRows-1), T/psLen*(pColumns-1));
            Point3D ix3d=new Point3D(miX+T*prevColX, miY+T*prevColY, miZ+T*prevColZ);

            intersections.add(ix);
            intersections3D.add(ix3d);
         }
      }   

      double   sOriginX=0;
      double   sOriginY=0;
      double   sOriginZ=0;

      // A plane that misses the image gives fewer than two hits; a plane through a corner hits
      // both edges meeting there, so more than two hits also ends here.
      if (intersections3D.size()!=2)
      {
         return(null);
      }

      Point3D  p1=null, p2=null;

      p1=intersections3D.get(0);
      p2=intersections3D.get(1);

      double   Lx=p2.getX() - p1.getX();
      double   Ly=p2.getY() - p1.getY();
      double   Lz=p2.getZ() - p1.getZ();

      double   L=Math.sqrt(Lx*Lx + Ly*Ly + Lz*Lz);

      // Unit direction from p1 to p2; L keeps the full 3D length, used to clamp the clipped range.
      Lx=Lx/L;
      Ly=Ly/L;
      Lz=Lz/L;

      double   rxFarthest=0;
      double   ryFarthest=0;
      double   rzFarthest=0;
      double   ryStart=p1.getX()-centerX;
      double   riStart=p1.getY()-centerY;
      double   rzStart=p1.getZ()-centerZ;

      // ny and nz give how far the line advances along srcImage's row and column axes per unit of
      // distance; each axis bounds the line to a slab from 0 to rows*psX or columns*psY measured
      // from center.
      double   ny=Lx*rowX + Ly*rowY + Lz*rowZ;
      double   nz=Lx*colX + Ly*colY + Lz*colZ;

      double   startRy=0;
      double   startRz=0;
      double   endRy=0;
      double   endRz=0;

      // Entry and exit are swapped when the line runs against the axis. A zero is split by sign:
      // 1/ny is +Infinity only for +0.0, so +0.0 takes the first branch and -0.0 the second.
      if ((ny>0) || ((ny==0) && ((1/ny)==Double.POSITIVE_INFINITY)))
      {
         startRy=-(ryStart*rowX + riStart*rowY + rzStart*rowZ)/ny;
         endRy=(-(ryStart*rowX + riStart*rowY + rzStart*rowZ) + rows*psX)/ny;
      }
      else
      {
         endRy=-(ryStart*rowX + riStart*rowY + rzStart*rowZ)/ny;
         startRy=(-(ryStart*rowX + riStart*rowY + rzStart*rowZ) + rows*psX)/ny;
      }

      if ((nz>0) || ((nz==0) && ((1/nz)==Double.POSITIVE_INFINITY)))
      {
         startRz=-(ryStart*colX + riStart*colY + rzStart*colZ)/nz;
         endRz=(-(ryStart*colX + riStart*colY + rzStart*colZ) + columns*psY)/nz;
      }
      else
      {
         endRz=-(ryStart*colX + riStart*colY + rzStart*colZ)/nz;
         startRz=(-(ryStart*colX + riStart*colY + rzStart*colZ) + columns*psY)/nz;
      }

      // distances along the line from p1 where it enters and leaves srcImage
      if (startRz>startRy)
      {
         rxFarthest=startRz;
      }
      else
      {
         rxFarthest=startRy;
      }

      // The entry point is the larger of the two slab starts, clamped to p1; an entry beyond p2
      // means the segment never reaches srcImage.
      if (rxFarthest<0)
      {
         rxFarthest=0;
      }

      if (rxFarthest>L)   // there is no intersection!
      {
         return(null);
      }

      // The exit point is the smaller of the two slab ends; it must not lie before p1 or before
      // the entry, and is clamped to p2. With L=100, starts 20 and 35 and ends 80 and 140, the
      // range is 35 to 80.
      double sOriginDelta=L;

      if (endRz<endRy)
      {
         sOriginDelta=endRz;
      }
      else
      {
         sOriginDelta=endRy;
      }

      if ((sOriginDelta<0) || (sOriginDelta<rxFarthest))
      {
         return(null);
      }

      if (sOriginDelta>L)   // clamp to the end of the line
      {
         sOriginDelta=L;
      }

      // map the distances along the 3D line onto perpImage's pixel coordinates
      Point2D.Double pI1=(Point2D.Double)intersections.get(0);
      Point2D.Double pI2=(Point2D.Double)intersections.get(1);

      // determine length along perp's rows and columns
      double   fL=Math.sqrt((pI2.getX()-pI1.getX())*(pI2.getX()-pI1.getX()) + (pI2.getY()-pI1.getY())*(pI2.getY()-pI1.getY()));
      // fLx and fLy are the unit direction of the segment in pixel space.
      double   fLx=(pI2.getX()-pI1.getX())/fL;
      double   fLy=(pI2.getY()-pI1.getY())/fL;

      // convert from srcImage.distance to perp.distance
      double   linesRatio=fL/L;

      // linesRatio turns 3D distance into pixels along this segment: with fL 200 and L 100, the
      // range 35 to 80 becomes 70 to 160 pixels from pI1.
      double   rf1=rxFarthest*linesRatio;
      double   rf2=sOriginDelta*linesRatio;

      // move both end points along the line, measured from the original first point
      Point2D.Double start=new Point2D.Double(pI1.x, pI1.y);

      // start keeps the original pI1, because pI1 is overwritten here before pI2 is placed from
      // the same origin.
      pI1.setLocation(start.getX() + rf1*fLx, start.getY() + rf1*fLy);
      pI2.setLocation(start.getX() + rf2*fLx, start.getY() + rf2*fLy);

      // pI1 and pI2 are now the seam's end points in perpImage's pixel coordinates

      sm=new Seam(srcImage.getCurrentFrame()+1);
      sm.setLine(pI1.getX(), pI1.getY(), pI2.getX(), pI2.getY());

      // collect the transposes in perpImage's rendering chain, the one nearest the source first

      Vector   transposes=new Vector();
      RenderedImage pImage=perpImage.getRenderedImage();
      {
         // Only source 0 of each node is followed; the walk stops at a node with no sources or at
         // a source that is not a RenderedOp.
         if (pImage instanceof RenderedOp)
         {
            RenderedOp renderedOp=(RenderedOp)pImage;

            // go back through the image sources until there are no more...
            while ((renderedOp!=null) && (renderedOp.getNumSources()>0) && (renderedOp.getSourceObject(0)!=null) && (renderedOp instanceof RenderedOp))
            {
               // check the properties of the node
               if (renderedOp.getOperationName().equalsIgnoreCase("transpose"))
               {
                  transposes.insertElementAt(renderedOp, 0);
               }

               // move to next source
               Object source=renderedOp.getSourceObject(0);

               if (source instanceof RenderedOp)
               {
                  renderedOp=(RenderedOp)source;
               }
               else
               {
                  renderedOp=null;
               }
            }
         }
      }


      // apply the transposes to the seam
      for (int v=0;v<transposes.size();++v)
      {
         RenderedOp vr=(RenderedOp)transposes.elementAt(v);

         String   nodeName=vr.getOperationName();
         Object   source=vr.getSourceObject(0);

         if (source instanceof RenderedImage)
         {
            RenderedImage  sourceImg=(RenderedImage)source;
            // Each transpose uses the size of its own input, the frame the seam is in before that
            // step.
            int            width=sourceImg.getWidth();
            int            height=sourceImg.getHeight();

            if (nodeName.equalsIgnoreCase("transpose"))
            {
               TransposeType tt=(TransposeType)vr.getObjectParameter(0);

               // A quarter turn swaps width and height, so successive turns alternate the
               // arguments; rotate90 reads only height, so for a 512x256 input the turns use
               // heights 256, 512 and 256.
               if (tt.equals(TransposeDescriptor.ROTATE_270))
               {
                  sm.rotate90(width, height);   // three quarter turns
                  sm.rotate90(height, width);
                  sm.rotate90(width, height);
               }
               else if (tt.equals(TransposeDescriptor.ROTATE_180))
               {
                  sm.rotate90(width, height);
                  sm.rotate90(height, width);
               }
               else if (tt.equals(TransposeDescriptor.ROTATE_90))
               {
                  sm.rotate90(width, height);
               }
               else if (tt.equals(TransposeDescriptor.FLIP_HORIZONTAL))
               {
                  sm.flipHorizontal(width, height);
               }
               else if (tt.equals(TransposeDescriptor.FLIP_VERTICAL))
               {
                  sm.flipVertical(width, height);
               }

            }
         }
      }

      return(sm);
   }

}
