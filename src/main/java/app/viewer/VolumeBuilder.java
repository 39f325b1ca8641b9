/*
 * Builds a single 3D scalar volume for VTK from an image series. analyze() must run first. It
 * checks every usable image for the same pixel type, geometry, pixel spacing and size, collects
 * them as Slices, returns a status bitmask and derives one global intensity mapping. build() then
 * orders the slices and places each one against the first slice's axes. It writes a raw file,
 * either plane by plane or resampled with blended planes, opens a vtkImageReader on that file and
 * computes world bounds. close() releases the reader and removes the folder. The writers read the
 * shared fields that analyze() and build() fill in.
 */
package app.viewer;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.media.jai.RenderedOp;

import vtk.vtkDataArray;
import vtk.vtkImageData;
import vtk.vtkImageReader;
import vtk.vtkImageReader2;
import vtk.vtkUnsignedCharArray;
import vtk.vtkUnsignedShortArray;

public class VolumeBuilder {	
	/**
	 * Bitmask from analyze(). These bits end the analysis: 0x400 no series, 0x800 fewer than 10
	 * frames, 0x100 pixel format other than 0 or 1, 0x8000 mixed formats, 0x200 missing geometry,
	 * 0x2000 variable or zero spacing, 0x4000 size mismatch and 0x1000 direction reversal. Bits 1
	 * (uneven spacing) and 2 (sideways offset) let it continue. Any nonzero value makes
	 * writeVolume resample.
	 */
	protected int status = 0;
	
	/**
	 * Created by writeVolume over the raw file. It stays null if writing throws before it is made.
	 */
	protected vtkImageReader2 reader;
	
	protected Series series = null;
	protected ArrayList<Slice> slices = new ArrayList<Slice>();
	/**
	 * -1 until analyze() accepts an image. After that it is 0 for unsigned byte samples or 1 for
	 * unsigned short samples, taken from getInterpolation().
	 */
	protected int scalarType = -1;
	protected int height = 0;
	protected int width = 0;
	/**
	 * Number of planes actually written to the raw file, counted by writeVolume. The reader
	 * extent, getExtent() and computeBounds all depend on it.
	 */
	protected int depth = 0;

	/**
	 * MAX_VALUE means not known yet. analyze() takes both values from the first accepted image and
	 * stops with 0x2000 if a later image differs.
	 */
	protected double spacingX = Double.MAX_VALUE;
	protected double spacingY = Double.MAX_VALUE;
	/**
	 * Signed gap between the first two slices along the normal. A negative value means the series
	 * runs against the normal, and build() reverses the list to undo that.
	 */
	protected double firstSliceGap = Double.MAX_VALUE;
	/**
	 * Signed gap of smallest magnitude seen so far. It is used as the z spacing of the reader and
	 * as the resampling step.
	 */
	protected double sliceSpacing = Double.MAX_VALUE;
	protected double maxSliceGap = 0.0;
	
	/**
	 * Row, column and normal axes of the first slice, plus its position, set by build(). They form
	 * the frame in which every other slice gets its position and pixel shift.
	 */
	double rowDirX = 0.0;
	double rowDirY = 0.0;
	double rowDirZ = 0.0;
	
	double colDirX = 0.0;
	double colDirY = 0.0;
	double colDirZ = 0.0;
	
	double normalX = 0.0;
	double normalY = 0.0;
	double normalZ = 0.0;

	double originX = 0.0;
	double originY = 0.0;
	double originZ = 0.0;
	
	/**
	 * Global output mapping: stored = (raw - window offset) / window scale * intensityScale +
	 * intensityOffset. The values are set at the end of analyze().
	 */
	protected double intensityOffset = 0;
	protected double intensityScale = 1.0;
	
	/**
	 * World box as {minX, maxX, minY, maxY, minZ, maxZ}; null until build() finishes.
	 */
	protected double[] bounds = null;
	
	protected File volumeFolder;
	
	public VolumeBuilder(Series series) throws Exception {
		this.series = series;
	}
	
	/**
	 * Acts only when a reader exists. It closes the reader's file and blanks its names at once,
	 * then hands the VTK Delete() to SwingUtils.runOnEventThread. Last, it deletes the folder that
	 * holds the raw file.
	 */
	public void close() {
		if (this.reader != null) { 
			reader.CloseFile();
			reader.SetFileName("");
			reader.SetFilePrefix("");
			reader.SetFilePattern("");
			reader.ComputeInternalFileName(-1);
			
			SwingUtils.runOnEventThread(new Runnable() {
				@Override
				public void run() {
					try { 
						reader.Delete();
						reader = null;						
					}
					catch(Throwable ex) {
					}
				}			
			}, false);
			
			FileUtils.delete2(volumeFolder);
		}		
	}
	
	/**
	 * Expects analyze() to have filled the slices. Mode 0 throws UnsupportedOperationException.
	 * Mode 1 writes the raw volume and opens the reader. Any other mode only positions the slices
	 * and computes bounds. computeBounds runs last because it needs the depth that writing sets.
	 */
	public void build(int mode) {
		// Check whether the slices are inversed.
		if (this.firstSliceGap < 0) { 
			// After the reversal the first slice is the lowest along the normal. Negating the gaps
			// makes them positive, so the positions computed below are expected to grow with the
			// list index.
			Collections.reverse(this.slices);
			
			this.firstSliceGap = -this.firstSliceGap;
			this.sliceSpacing  = -this.sliceSpacing;
			this.maxSliceGap   = -this.maxSliceGap;			
		}
		
		for (int i = 0; i < this.slices.size(); i++) {
			Slice slice = this.slices.get(i);
			DicomImage img = slice.getSource();
			// The first slice keeps its default position 0 and zero offsets; its axes and position
			// become the frame for all the others.
			if (i == 0) {
				rowDirX = img.getRowX();
				rowDirY = img.getRowY();
				rowDirZ = img.getRowZ();
				
				colDirX = img.getColX();
				colDirY = img.getColY();
				colDirZ = img.getColZ();
				
				// Normal = row × column, written out per component. The negated middle term equals
				// rowZ*colX - rowX*colZ.
				normalX = (rowDirY*colDirZ - rowDirZ*colDirY);				
				normalY = -(rowDirX*colDirZ - rowDirZ*colDirX);
				normalZ = (rowDirX*colDirY - rowDirY*colDirX);
				
				originX = img.getCenterX();
				originY = img.getCenterY();
				originZ = img.getCenterZ();				
			}
			else { 				
				double centerX = img.getCenterX();
				double centerY = img.getCenterY();
				double centerZ = img.getCenterZ();
				
				double rowDirX = img.getRowX();
				double rowDirY = img.getRowY();
				double rowDirZ = img.getRowZ();
					
				double colDirX = img.getColX();
				double colDirY = img.getColY();
				double colDirZ = img.getColZ();
							
				double originToCenterX = (centerX-originX);
				double originToCenterY = (centerY-originY);
				double originToCenterZ = (centerZ-originZ);
				
				// Project onto the first slice's axes
				double posAlongNormal = (originToCenterX*normalX + originToCenterY*normalY + originToCenterZ*normalZ);
				// The this.-qualified fields pick the first slice's axes, not the locals declared
				// just above. normalX/Y/Z are not shadowed, so they too come from the first slice.
				double posAlongRow = (originToCenterX*this.rowDirX + originToCenterY*this.rowDirY + originToCenterZ*this.rowDirZ);
				double posAlongCol = (originToCenterX*this.colDirX + originToCenterY*this.colDirY + originToCenterZ*this.colDirZ);
				
				// Shifts are rounded to whole pixels. For example, posAlongRow 2.4 with spacingX
				// 0.8 gives offsetX 3, stored as -3. writeSlice then reads source column x - 3 for
				// output column x, so source column 0 lands on column 3 of the first slice's grid.
				int offsetX = (int) Math.round(posAlongRow / this.spacingX);
				int offsetY = (int) Math.round(posAlongCol / this.spacingY);
				
				slice.setPosition(posAlongNormal);
				slice.setOffsetX(-offsetX);
				slice.setOffsetY(-offsetY);
			}							
		}
		
		if (mode == 0)  // In memory (does not work for now..)
			throw new UnsupportedOperationException ("Building volume from memory not supporte in current version");
		else if (mode == 1) // On disk RAW file
			writeVolume();
		
		this.bounds = this.computeBounds();
	}	
	
	/**
	 * Uses only the first slice's geometry. It takes the four in-plane corners of that slice and
	 * the same four moved (depth - 1) * sliceSpacing along its normal, then returns the min/max of
	 * those eight points. With fewer than two slices it returns all zeros.
	 */
	private double[] computeBounds() {
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double minZ = Double.MAX_VALUE;
		
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;
		
		if (this.slices == null || this.slices.size() < 2)
			return new double[] { 0, 0, 0, 0, 0, 0 };
		
		DicomImage sliceImg1 = this.slices.get(0).getSource();
		DicomObject ds1 = sliceImg1.getDataset();
		
		int h = ds1.getRows();
		int w = ds1.getColumns();
		double pw = (w-1)*sliceImg1.getPixelSpacingX(0, 0);
		double ph = (h-1)*sliceImg1.getPixelSpacingY(0, 0);
		
		double rowDirX = sliceImg1.getRowX();
		double rowDirY = sliceImg1.getRowY();
		double rowDirZ = sliceImg1.getRowZ();
		
		double colDirX = sliceImg1.getColX();
		double colDirY = sliceImg1.getColY();
		double colDirZ = sliceImg1.getColZ();

		double normalX = (rowDirY*colDirZ - rowDirZ*colDirY);				
		double normalY = -(rowDirX*colDirZ - rowDirZ*colDirX);
		double normalZ = (rowDirX*colDirY - rowDirY*colDirX);

		double centerX = sliceImg1.getCenterX();		
		double centerY = sliceImg1.getCenterY();
		double centerZ = sliceImg1.getCenterZ();
		
		// Corner 1 lies (rows - 1) pixel heights along the column axis from the first pixel's
		// point. Corner 2 lies (columns - 1) pixel widths along the row axis. Corner 3 adds both.
		double cornerX1 = (centerX + ph*colDirX);
		double cornerY1 = (centerY + ph*colDirY);
		double cornerZ1 = (centerZ + ph*colDirZ);

		double cornerX2 = (centerX + pw*rowDirX);
		double cornerY2 = (centerY + pw*rowDirY);
		double cornerZ2 = (centerZ + pw*rowDirZ);
		
		double cornerX3 = (cornerX2 + ph*colDirX);
		double cornerY3 = (cornerY2 + ph*colDirY);
		double cornerZ3 = (cornerZ2 + ph*colDirZ);		
		
		// Example: depth 100 and sliceSpacing 2.5 put the far face 247.5 along the normal. A
		// negative spacing puts it on the opposite side.
		double offset = (this.depth-1)*this.sliceSpacing;
		
		double cornerZx_X = (centerX + normalX*offset);
		double cornerZx_Y = (centerY + normalY*offset);
		double cornerZx_Z = (centerZ + normalZ*offset);

		double cornerZx_1X = (cornerX1 + normalX*offset);
		double cornerZx_1Y = (cornerY1 + normalY*offset);
		double cornerZx_1Z = (cornerZ1 + normalZ*offset);

		double cornerZx_2X = (cornerX2 + normalX*offset);
		double cornerZx_2Y = (cornerY2 + normalY*offset);
		double cornerZx_2Z = (cornerZ2 + normalZ*offset);
		
		double cornerZx_3X = (cornerX3 + normalX*offset);
		double cornerZx_3Y = (cornerY3 + normalY*offset);
		double cornerZx_3Z = (cornerZ3 + normalZ*offset);
		
		minX = Math.min(minX, centerX);
		minX = Math.min(minX, cornerX1);
		minX = Math.min(minX, cornerX2);
		minX = Math.min(minX, cornerX3);
			
		minY = Math.min(minY, centerY);
		minY = Math.min(minY, cornerY1);
		minY = Math.min(minY, cornerY2);
		minY = Math.min(minY, cornerY3);
		
		minZ = Math.min(minZ, centerZ);
		minZ = Math.min(minZ, cornerZ1);
		minZ = Math.min(minZ, cornerZ2);
		minZ = Math.min(minZ, cornerZ3);
		
		maxX = Math.max(maxX, centerX);
		maxX = Math.max(maxX, cornerX1);
		maxX = Math.max(maxX, cornerX2);
		maxX = Math.max(maxX, cornerX3);
			
		maxY = Math.max(maxY, centerY);
		maxY = Math.max(maxY, cornerY1);
		maxY = Math.max(maxY, cornerY2);
		maxY = Math.max(maxY, cornerY3);
		
		maxZ = Math.max(maxZ, centerZ);
		maxZ = Math.max(maxZ, cornerZ1);
		maxZ = Math.max(maxZ, cornerZ2);
		maxZ = Math.max(maxZ, cornerZ3);		
	
		minX = Math.min(minX, cornerZx_X);
		minX = Math.min(minX, cornerZx_1X);
		minX = Math.min(minX, cornerZx_2X);
		minX = Math.min(minX, cornerZx_3X);
			
		minY = Math.min(minY, cornerZx_Y);
		minY = Math.min(minY, cornerZx_1Y);
		minY = Math.min(minY, cornerZx_2Y);
		minY = Math.min(minY, cornerZx_3Y);
		
		minZ = Math.min(minZ, cornerZx_Z);
		minZ = Math.min(minZ, cornerZx_1Z);
		minZ = Math.min(minZ, cornerZx_2Z);
		minZ = Math.min(minZ, cornerZx_3Z);
		
		maxX = Math.max(maxX, cornerZx_X);
		maxX = Math.max(maxX, cornerZx_1X);
		maxX = Math.max(maxX, cornerZx_2X);
		maxX = Math.max(maxX, cornerZx_3X);
			
		maxY = Math.max(maxY, cornerZx_Y);
		maxY = Math.max(maxY, cornerZx_1Y);
		maxY = Math.max(maxY, cornerZx_2Y);
		maxY = Math.max(maxY, cornerZx_3Y);
		
		maxZ = Math.max(maxZ, cornerZx_Z);
		maxZ = Math.max(maxZ, cornerZx_1Z);
		maxZ = Math.max(maxZ, cornerZx_2Z);
		maxZ = Math.max(maxZ, cornerZx_3Z);
		
		// The order min/max per axis matches VTK's bounds convention.
		return new double[] { minX, maxX, minY, maxY, minZ, maxZ };
	}	
	
	/**
	 * Any Throwable is printed and swallowed. reader may then be null and depth may count only the
	 * planes written before the failure.
	 */
	private void writeVolume() { 
		try { 
			// Create the folder that will contain the .raw file
			volumeFolder = new File(ImplementationIdentity.getInstance().getCustomProperty(), "Volume_" + StringUtils.nextUniqueId());
			System.out.println("DEBUG - Creating volume folder [" + volumeFolder + "]");
			if (!volumeFolder.exists()) {
				boolean status = volumeFolder.mkdirs();
				System.out.println("DEBUG - Creation status: " + status);
			}
			
			File volumeFile = new File(volumeFolder, "SeriesVolume.raw");
					
			FileOutputStream fos = null;
			
			try { 
				fos = new FileOutputStream(volumeFile);

				// Status 0 means analyze() set no flag. The slices are evenly spaced and stacked
				// straight, so each one is written as one plane, in list order.
				if (this.status == 0) {
					for (Slice slice : this.slices) {
						this.writeSlice(slice, fos);					
						this.depth++;
					}
				}
				else { 
					// Slices are irregular, so resample along the normal at the
					// slice spacing, blending neighbouring slices where needed.
					double maxDist = this.distanceAlongNormal(this.slices.get(0).getSource(), this.slices.get(this.slices.size()-1).getSource());

					this.depth = 0;
					// Example: slice positions 0, 2 and 5 with sliceSpacing 2 give steps 0, 2 and
					// 4. Steps 0 and 2 match slices. Step 4 is blended from the slices at 2 and 5.
					// Step 6 exceeds 5.05 and ends the loop, so depth is 3. The 0.05 margin lets
					// rounding still reach the last slice.
					for (double position = 0; position <= (maxDist+0.05); position += this.sliceSpacing) {
						Slice slice = this.findSliceAt(position);
						if (slice != null) { 
							this.writeSlice(slice, fos);
							this.depth++;
						}
						else { 
							BlendedSlice blend = this.findBlendAt(position);
							if (blend != null) { 
								writeBlendedSlice(blend, fos);
								this.depth++;
							}
						}
					}			
				}
			}
			finally { 
				// Closing here flushes every plane before vtkImageReader opens the same file
				// below.
				if (fos != null) 
					fos.close();
			}
		
			reader = new vtkImageReader();		
			reader.FileLowerLeftOn();
			reader.SetFileDimensionality(3);
			reader.SetFileName(volumeFile.getAbsolutePath());
			
			// The extent must match the bytes written: width * height samples per plane and depth
			// planes.
			reader.SetDataExtent(0, this.width-1, 0, this.height-1, 0, this.depth-1);
			// The volume sits at the origin in its own axes; computeBounds gives its world-space
			// box separately.
			reader.SetDataSpacing(this.spacingX, this.spacingY, this.sliceSpacing);
			reader.SetDataOrigin(0, 0, 0);
			
			if (this.scalarType == 1) { // unsigned short
				reader.SetDataScalarTypeToUnsignedShort();
				// Big-endian has to match the byte order in which FileUtils.writeShorts emits
				// samples.
				reader.SetDataByteOrderToBigEndian();
			}
			else if (this.scalarType == 0) { // unsigned byte
				reader.SetDataScalarTypeToUnsignedChar();
			}
			
			// Reads the whole file now, while it still exists; close() deletes it later.
			reader.UpdateWholeExtent();
		} 
		catch(Throwable ex) { 
			ex.printStackTrace();
		}
	}
	
	/**
	 * Signed distance of img2's position from img1's position along img1's normal (row × column).
	 * It is positive on the normal side. If either image is null it returns MAX_VALUE.
	 */
	private double distanceAlongNormal(DicomImage img1, DicomImage img2) {
		if (img1 == null || img2 == null)
			return Double.MAX_VALUE;
		
		double rowDirX = img1.getRowX();
		double rowDirY = img1.getRowY();
		double rowDirZ = img1.getRowZ();
		
		double colDirX = img1.getColX();
		double colDirY = img1.getColY();
		double colDirZ = img1.getColZ();
		
		double normalX = (rowDirY*colDirZ - rowDirZ*colDirY);
		double normalY = -(rowDirX*colDirZ - rowDirZ*colDirX);                    
		double normalZ = (rowDirX*colDirY - rowDirY*colDirX);                    
		
		double centerX = img1.getCenterX();
		double centerY = img1.getCenterY();
		double centerZ = img1.getCenterZ();
		
		double dst2centerImg2X = (img2.getCenterX() - centerX);
		double dst2centerImg2Y = (img2.getCenterY() - centerY);
		double dst2centerImg2Z = (img2.getCenterZ() - centerZ);
		
		return (dst2centerImg2X*normalX + dst2centerImg2Y*normalY + dst2centerImg2Z*normalZ);
	}
	
	/**
	 * Returns the slice whose stored position is within 0.05 of the requested one, checked with
	 * FormatUtil.withinTolerance. The first match wins. A position within 0.05 of 0 always means
	 * the first slice. Returns null when nothing matches, which sends writeVolume to findBlendAt.
	 */
	private Slice findSliceAt(double position) {
		if (this.slices == null || this.slices.isEmpty()) 
			return null;
		
		if (Math.abs(position) < 0.05) // Just after origin we assume first slice. Roundoff error..
			return this.slices.get(0);			

		for (int i = 1; i < this.slices.size(); i++) {
			Slice slice = this.slices.get(i);
			if (FormatUtil.withinTolerance(slice.getPosition(), position, 0.05)) 
				return slice;
		}
		
		return null;
	}
	
	/**
	 * Finds the two stored slices that bracket a position and weights them linearly by distance.
	 * Near 0 it returns the first slice with weight 1 and 0. It returns null past the last slice,
	 * so writeVolume writes no plane for that step.
	 */
	private BlendedSlice findBlendAt(double position) {
		if (this.slices == null || this.slices.isEmpty()) 
			return null;

		Slice beforeSlice = null;
		double beforeContribution = 0.5;
		
		Slice afterSlice = null;
		double afterContribution = 0.5;
		
		if (Math.abs(position) < 0.05) { // Just after origin we assume first slice. Roundoff error..
			Slice slice = this.slices.get(0);			
			return new BlendedSlice(slice, 1.0, slice, 0.0);
		}

		for (int i = 1; i < this.slices.size(); i++) {
			Slice slice = this.slices.get(i);
			double position2 = slice.getPosition();

			// The sign tests make the scan work for positions running positive or negative. The
			// first later slice beyond the position is the upper neighbour, and slice i-1 is the
			// lower one.
			if ((position2 > 0 && position > 0 && position2 > position) || 
				(position2 < 0 && position < 0 && position2 < position)) {
				beforeSlice = this.slices.get(i-1);
				double position1 = beforeSlice.getPosition();

				afterSlice = slice;
				
				double dst2beforePos = Math.abs(position - position1);
				double dst2afterPos  = Math.abs(position2 - position);

				// The nearer slice gets more weight. For position 4 between slices at 2 and 5, the
				// distances are 2 and 1, so before = 1 - 2/3 = 1/3 and after = 2/3. The two
				// weights always sum to 1.
				beforeContribution = 1.0 - (dst2beforePos/(dst2beforePos+dst2afterPos));
				afterContribution = 1.0 - beforeContribution;
				
				return new BlendedSlice(beforeSlice, beforeContribution, afterSlice, afterContribution); 
			}
		}

		return null;
	}
	
	/**
	 * Writes exactly width * height samples of the volume's scalar type for one slice, after the
	 * intensity mapping and pixel shift.
	 */
	private void writeSlice(Slice slice, FileOutputStream fos) throws IOException {	
		BufferPool adapter = Messages.getCodecProvider();
		
		// The fill value for pixels shifted in from outside the source starts at -1000. For
		// example, with scale 1 and offset 31767.5 it maps to 30767.5, so it is kept. If it would
		// map below 0, it becomes (0 - s) / s, which is -1 for any nonzero scale.
		double backgroundColor = -1000.0;
		if ((backgroundColor*this.intensityScale + this.intensityOffset) < 0.0)
			backgroundColor = (0-this.intensityScale)/this.intensityScale;
		
		if (this.scalarType == 1) {
			short[] rawBytes = getShortSamples(slice.getSource());			
			short[] scaledBytes = null;

			double offset = slice.getSource().getWindowOffset();
			double scale  = slice.getSource().getWindowScale();
			
			int offsetX = slice.getOffsetX();
			int offsetY = slice.getOffsetY();

			int rawBytesIndex = 0;
			int scaledBytesIndex = 0;
			
			// If the slice's window matches the global mapping and it has no shift, the mapping is
			// the identity. The stored samples are then written unchanged and no buffer is taken
			// from the pool.
			if (offset != this.intensityOffset || scale != this.intensityScale || offsetX != 0 || offsetY != 0) {
				scaledBytes = adapter.acquireShorts(rawBytes.length);
							
				double newIntensity = 0;

				int offsetIdx1 = 0;
				int offsetIdx2 = 0;
				
				for (int y = 0; y < this.height; y++) {
					int yOffset = y + offsetY;

					// idx1 starts at source pixel (offsetX, y + offsetY) and moves one step per x,
					// so it tracks (x + offsetX, y + offsetY). The bounds test below stops reads
					// when that point is off the image.
					int idx1 = yOffset*this.width + offsetX; 
					for (int x = 0; x < this.width; x++) {
						int xOffset = x + offsetX;
						
						if (yOffset >= 0 && yOffset < this.height && xOffset >= 0 && xOffset < this.width) {
							// Masking reads the stored short as an unsigned value, 0..65535.
							newIntensity = rawBytes[idx1] & 0xFFFF;
							
							newIntensity -= offset;
							newIntensity /= scale;							
						}
						else {
							newIntensity = backgroundColor;
						}
						
						// The cast narrows through int and keeps the low 16 bits. The global
						// mapping from analyze() places the observed value range within 0..65535.
						scaledBytes[scaledBytesIndex++] = (short) (newIntensity*this.intensityScale + this.intensityOffset);
						idx1++;
					}
				}
			}										
															
			if (scaledBytes != null) {
				// The pooled buffer is returned only after its contents have been written.
				FileUtils.writeShorts(scaledBytes, fos, 128*1024);				
				adapter.recycleShorts(scaledBytes);
				scaledBytes = null;
			}
			else {
				// Otherwise, use the raw bytes directly
				FileUtils.writeShorts(rawBytes, fos, 128*1024);
			}						
		}
		else if (this.scalarType == 0) {
			// Same steps as the short branch, for 8-bit samples masked to 0..255.
			byte[] rawBytes = getByteSamples(slice.getSource());			
			byte[] scaledBytes = null;

			double offset = slice.getSource().getWindowOffset();
			double scale  = slice.getSource().getWindowScale();
			
			int offsetX = slice.getOffsetX();
			int offsetY = slice.getOffsetY();

			int rawBytesIndex = 0;
			int scaledBytesIndex = 0;
			
			if (offset != this.intensityOffset || scale != this.intensityScale || offsetX != 0 || offsetY != 0) {
				scaledBytes = adapter.acquireBytes(rawBytes.length);
							
				double newIntensity = 0;

				int offsetIdx1 = 0;
				int offsetIdx2 = 0;
				
				for (int y = 0; y < this.height; y++) {
					int yOffset = y + offsetY;

					int idx1 = yOffset*this.width + offsetX; 
					for (int x = 0; x < this.width; x++) {
						int xOffset = x + offsetX;
						
						if (yOffset >= 0 && yOffset < this.height && xOffset >= 0 && xOffset < this.width) {
							newIntensity = rawBytes[idx1] & 0xFF;
							
							newIntensity -= offset;
							newIntensity /= scale;							
						}
						else {
							newIntensity = backgroundColor;
						}
						
						// The byte cast keeps the low 8 bits; analyze() fits the observed range
						// into 0..255.
						scaledBytes[scaledBytesIndex++] = (byte) (newIntensity*this.intensityScale + this.intensityOffset);
						idx1++;
					}
				}
			}										
															
			if (scaledBytes != null) {
				FileUtils.writeBytes(scaledBytes, fos, 128*1024);				
				adapter.recycleBytes(scaledBytes);
				scaledBytes = null;
			}
			else {
				// Otherwise, use the raw bytes directly
				FileUtils.writeBytes(rawBytes, fos, 128*1024);
			}						
		}
	}
	
	/**
	 * Like writeSlice, but it maps and shifts two source slices per pixel and writes their
	 * weighted sum. It always builds a new plane. With the (first, 1.0, first, 0.0) pair from
	 * findBlendAt it reproduces the first slice.
	 */
	private void writeBlendedSlice(BlendedSlice slice, FileOutputStream fos) throws IOException {
		double backgroundColor = -1000.0;
		if ((backgroundColor*this.intensityScale + this.intensityOffset) < 0.0)
			backgroundColor = (0-this.intensityScale)/this.intensityScale;
				
		Slice slice1 = slice.getFirst();
		double weight1 = slice.getFirstWeight();
		
		Slice slice2 = slice.getSecond();
		double weight2 = slice.getSecondWeight();
		
		BufferPool adapter = Messages.getCodecProvider();
		
		if (this.scalarType == 1) {
			short[] rawBytes1 = getShortSamples(slice1.getSource());			
			short[] rawBytes2 = null;			
			short[] scaledBytes = null;

			rawBytes2 = getShortSamples(slice2.getSource());

			double offset1 = slice1.getSource().getWindowOffset();
			double scale1  = slice1.getSource().getWindowScale();
			
			double offset2 = slice2.getSource().getWindowOffset();
			double scale2  = slice2.getSource().getWindowScale();
			
			int srcOffsetX1 = slice1.getOffsetX();
			int srcOffsetY1 = slice1.getOffsetY();

			int rawBytes1Index = 0;
			int rawBytes2Index = 0;
			
			int srcOffsetX2 = slice2.getOffsetX();			
			int srcOffsetY2 = slice2.getOffsetY();
			
			int scaledBytesIndex = 0;

			// Sized from the first source. Both sources have the same size because analyze()
			// rejects images with different dimensions.
			scaledBytes = adapter.acquireShorts(rawBytes1.length);
							
			double newIntensity = 0;
			double intensity1 = 0;
			double intensity2 = 0;

			int offsetIdx1 = 0;
			int offsetIdx2 = 0;
			
			for (int y = 0; y < this.height; y++) {
				int yOffset1 = y + srcOffsetY1;
				int yOffset2 = y + srcOffsetY2;
				
				int idx1 = yOffset1*this.width + srcOffsetX1; 
				int idx2 = yOffset2*this.width + srcOffsetX2;
				
				for (int x = 0; x < this.width; x++) {
					int xOffset1 = x + srcOffsetX1;
					int xOffset2 = x + srcOffsetX2;
					
					if (yOffset1 >= 0 && yOffset1 < this.height && xOffset1 >= 0 && xOffset1 < this.width) {
						intensity1 = rawBytes1[idx1] & 0xFFFF;
						
						intensity1 -= offset1;
						intensity1 /= scale1;							
					}
					else {
						intensity1 = backgroundColor;
					}
					
					if (yOffset2 >= 0 && yOffset2 < this.height && xOffset2 >= 0 && xOffset2 < this.width) {
						intensity2 = rawBytes2[idx2] & 0xFFFF;
						
						intensity2 -= offset2;
						intensity2 /= scale2;							
					}
					else {
						intensity2 = backgroundColor;
					}
					
					// Because the weights sum to 1, the result lies between the two values. For
					// example, 1/3 of 100 plus 2/3 of 400 gives 300.
					newIntensity = (intensity1*weight1 + intensity2*weight2);

					scaledBytes[scaledBytesIndex++] = (short) (newIntensity*this.intensityScale + this.intensityOffset);
					idx1++;
					idx2++;
				}
			}
														
			// Use the blended pixels
			FileUtils.writeShorts(scaledBytes, fos, 128*1024);				
			adapter.recycleShorts(scaledBytes);
			scaledBytes = null;
		}		
		else if (this.scalarType == 0) {
			// Same blending for 8-bit samples, masked to 0..255.
			byte[] rawBytes1 = getByteSamples(slice1.getSource());			
			byte[] rawBytes2 = null;			
			byte[] scaledBytes = null;

			rawBytes2 = getByteSamples(slice2.getSource());

			double offset1 = slice1.getSource().getWindowOffset();
			double scale1  = slice1.getSource().getWindowScale();
			
			double offset2 = slice2.getSource().getWindowOffset();
			double scale2  = slice2.getSource().getWindowScale();
			
			int srcOffsetX1 = slice1.getOffsetX();
			int srcOffsetY1 = slice1.getOffsetY();

			int rawBytes1Index = 0;
			int rawBytes2Index = 0;
			
			int srcOffsetX2 = slice2.getOffsetX();			
			int srcOffsetY2 = slice2.getOffsetY();
			
			int scaledBytesIndex = 0;

			scaledBytes = adapter.acquireBytes(rawBytes1.length);
							
			double newIntensity = 0;
			double intensity1 = 0;
			double intensity2 = 0;

			int offsetIdx1 = 0;
			int offsetIdx2 = 0;
			
			for (int y = 0; y < this.height; y++) {
				int yOffset1 = y + srcOffsetY1;
				int yOffset2 = y + srcOffsetY2;
				
				int idx1 = yOffset1*this.width + srcOffsetX1; 
				int idx2 = yOffset2*this.width + srcOffsetX2;
				
				for (int x = 0; x < this.width; x++) {
					int xOffset1 = x + srcOffsetX1;
					int xOffset2 = x + srcOffsetX2;
					
					if (yOffset1 >= 0 && yOffset1 < this.height && xOffset1 >= 0 && xOffset1 < this.width) {
						intensity1 = rawBytes1[idx1] & 0xFF;
						
						intensity1 -= offset1;
						intensity1 /= scale1;							
					}
					else {
						intensity1 = backgroundColor;
					}
					
					if (yOffset2 >= 0 && yOffset2 < this.height && xOffset2 >= 0 && xOffset2 < this.width) {
						intensity2 = rawBytes2[idx2] & 0xFF;
						
						intensity2 -= offset2;
						intensity2 /= scale2;							
					}
					else {
						intensity2 = backgroundColor;
					}
					
					newIntensity = (intensity1*weight1 + intensity2*weight2);

					scaledBytes[scaledBytesIndex++] = (byte) (newIntensity*this.intensityScale + this.intensityOffset);
					idx1++;
					idx2++;
				}
			}
														
			// Use the blended pixels
			FileUtils.writeBytes(scaledBytes, fos, 128*1024);				
			adapter.recycleBytes(scaledBytes);
			scaledBytes = null;
		}
	}
	
	/**
	 * Null until build() has run.
	 */
	public double[] getBounds() { return this.bounds; }
	/**
	 * Physical size of the volume in its own axes, starting at 0. For example, width 512 at
	 * spacing 0.5 gives 255.5. A negative sliceSpacing gives a negative z end.
	 */
	public double[] getExtent() { return new double[] { 0, (this.width-1)*this.spacingX, 0, (this.height-1)*this.spacingY, 0, (this.depth-1)*this.sliceSpacing }; }
	
	/**
	 * Length of the diagonal of the bounds box, or 0 before build().
	 */
	public double getDiagonal() { 
		if (this.bounds != null) 
			return Math.sqrt((bounds[1]-bounds[0])*(bounds[1]-bounds[0]) + (bounds[3]-bounds[2])*(bounds[3]-bounds[2]) + (bounds[5]-bounds[4])*(bounds[5]-bounds[4]));
		return 0;
	}
	
	/**
	 * Resets status, then scans the series in order. Images whose getState() is below 1 are
	 * skipped. The first blocking problem returns at once with its bit set. Each accepted image is
	 * appended to slices. The return value is the final status.
	 */
	public int analyze() throws Exception {
		this.status = 0; // Reset
		
		if (this.series == null) {
			this.status |= 0x400; // no series
			return this.status;
		}
		
		if (this.series.countWithFrames() < 10) {
			this.status |= 0x800; // not enough slices
			return this.status;
		}
		
		double newMaxOffset = -Double.MAX_VALUE;
		double newMinOffset = Double.MAX_VALUE;
		
		double newMaxScale = -Double.MAX_VALUE;
		double newMinScale = Double.MAX_VALUE;
		
		double realMaxValue = -Double.MAX_VALUE;
		double realMinValue = Double.MAX_VALUE;
		
		this.scalarType = -1;
		int idx = 0;
		for (int i = 0; i < this.series.getImageCount(); i++) {
			DicomImage dcm = this.series.getImage(i);
			if (dcm.getState() < 1) continue;
			
			DicomObject ds = dcm.getDataset();
			
			// Only interpolation values 0 (byte) and 1 (unsigned short) are accepted.
			if (dcm.getInterpolation() != 1 && dcm.getInterpolation() != 0) {
				this.status |= 0x100; // unsupported pixel format
				return this.status;
			}
			
			if (dcm.getInterpolation() != this.scalarType && this.scalarType != -1) {
				this.status |= 0x8000; // mixed pixel formats
				return this.status;
			}
			
			newMaxOffset = Math.max(newMaxOffset, dcm.getWindowOffset());
			newMinOffset = Math.min(newMinOffset, dcm.getWindowOffset());

			newMaxScale = Math.max(newMaxScale, dcm.getWindowScale());
			newMinScale = Math.min(newMinScale, dcm.getWindowScale());
			
			this.scalarType = dcm.getInterpolation();

			double centerX = dcm.getCenterX();
			double centerY = dcm.getCenterY();
			double centerZ = dcm.getCenterZ();
			
			// The image getters report missing geometry as Double.MAX_VALUE.
			if (centerX == Double.MAX_VALUE || centerY == Double.MAX_VALUE || centerZ == Double.MAX_VALUE) {
				this.status |= 0x200; // missing geometry
				return this.status;
			}
			
			// Compute direction vectors for projecting slices and for reviewing the slice positions
			double rowDirX = dcm.getRowX();
			double rowDirY = dcm.getRowY();
			double rowDirZ = dcm.getRowZ();
			
			double colDirX = dcm.getColX();
			double colDirY = dcm.getColY();
			double colDirZ = dcm.getColZ();
						
			if (rowDirX == Double.MAX_VALUE || rowDirY == Double.MAX_VALUE || rowDirZ == Double.MAX_VALUE ||  
				colDirX == Double.MAX_VALUE || colDirY == Double.MAX_VALUE || colDirZ == Double.MAX_VALUE) {
				this.status |= 0x200; // missing geometry
				return this.status;					
			}
			
			// Check slice spacing
			double pixelSpacingX = dcm.getPixelSpacingX(0, 0);
			double pixelSpacingY = dcm.getPixelSpacingY(0, 0);
			
			if (pixelSpacingX == 0 || pixelSpacingY == 0) {
				this.status |= 0x200; // missing geometry
				return this.status;					
			}

			// If there is variability in the X,Y spacing between images, give up
			if (this.slices.isEmpty()) {
				this.spacingX = pixelSpacingX;
				this.spacingY = pixelSpacingY;				
			}
			else {
				if (this.spacingX != pixelSpacingX || this.spacingY != pixelSpacingY) {
					this.status |= 0x2000; // variable spacing
					return this.status;
				}
			}
							
			// Slices shouldn't change dimension
			int nbImageCol = ds.getColumns();
			int nbImageRow = ds.getRows();
			
			if (this.slices.isEmpty()) {
				this.width  = nbImageCol;
				this.height = nbImageRow;
			}
			else {
				if (this.width != nbImageCol || this.height != nbImageRow) {
					this.status |= 0x4000; // inconsistent slice dimensions
					return this.status;
				}
			}
			
			Slice slice = new Slice(dcm);
			// idx counts accepted images, not series indices, so the first accepted image has no
			// predecessor to compare with.
			if (idx > 0) {												
				// Compute projection of position onto vector normal to slice
				DicomImage prevDcm = this.slices.get(this.slices.size()-1).getSource();
				
				double normalX = (rowDirY*colDirZ - rowDirZ*colDirY);
				double normalY = -(rowDirX*colDirZ - rowDirZ*colDirX);                    
				double normalZ = (rowDirX*colDirY - rowDirY*colDirX);                    
								
				double prevCenterX = prevDcm.getCenterX();
				double prevCenterY = prevDcm.getCenterY();
				double prevCenterZ = prevDcm.getCenterZ();

				// Get vector from previous center to current center and normalize.
				// First we check if slices are parallel, that is do we have 
				// the same row direction and column direction.
				double prev2CentreX = (centerX - prevCenterX);
				double prev2CentreY = (centerY - prevCenterY);
				double prev2CentreZ = (centerZ - prevCenterZ);

				// If two positions coincide, the length is 0 and the division gives NaN.
				// Comparisons with NaN are false, and the zero gap is then caught below with
				// 0x2000.
				double prev2CentreLength = Math.sqrt(prev2CentreX*prev2CentreX + prev2CentreY*prev2CentreY + prev2CentreZ*prev2CentreZ);
				
				double prev2CentreDirX = prev2CentreX / prev2CentreLength;
				double prev2CentreDirY = prev2CentreY / prev2CentreLength;
				double prev2CentreDirZ = prev2CentreZ / prev2CentreLength;

				// A step from the previous position that has a component above 0.001 along the row
				// or column axis means the slices are offset sideways. build() compensates for
				// that with pixel shifts.
				if (Math.abs(prev2CentreDirX*rowDirX + prev2CentreDirY*rowDirY + prev2CentreDirZ*rowDirZ) > 0.001 || 
					Math.abs(prev2CentreDirX*colDirX + prev2CentreDirY*colDirY + prev2CentreDirZ*colDirZ) > 0.001) {
					// We have image that are rotated so the row and column direction 
					// is not consistent along the slices. However we can still create a
					// volume.
					this.status |= 2; // slices not parallel
				}

				// Signed gap measured along the current image's normal.
				double posAlongNormal = (prev2CentreX*normalX + prev2CentreY*normalY + prev2CentreZ*normalZ);
					
				// Compute slice position relative to the previous slice 
				if (idx == 1) {
					this.firstSliceGap = posAlongNormal;
					this.sliceSpacing  = posAlongNormal;
					this.maxSliceGap   = posAlongNormal;
					if (this.firstSliceGap == 0) { 
						this.status |= 0x2000; // zero slice spacing
						this.status |= 1;
						return this.status;
					}
				}
				else {
					// The sign must stay that of the first gap. A reversal ends the analysis with
					// 0x1000.
					if ((this.firstSliceGap > 0 && posAlongNormal < 0) || (this.firstSliceGap < 0 && posAlongNormal > 0)) {
						this.status |= 0x1000; // slice direction changes
						return this.status;
					}
				
					if (Math.abs(posAlongNormal) > this.maxSliceGap)
						this.maxSliceGap = posAlongNormal;

					if (posAlongNormal == 0) {
						this.status |= 0x2000; // zero slice spacing
						this.status |= 1;
						return this.status;
					}
					// Keeps the gap of smallest magnitude, with its sign. For example, gaps 2.5,
					// 2.5 and 1.25 give sliceSpacing 1.25, and bit 1 is set because 1.25 is more
					// than 0.1 away from 2.5.
					if (Math.abs(posAlongNormal) < Math.abs(this.sliceSpacing))
						this.sliceSpacing = posAlongNormal;
					
					// Compare next slice gap to the first slice gap
					// and check if equal with tolerance of 0.1
					if (!FormatUtil.withinTolerance(posAlongNormal, this.firstSliceGap, 0.1))
						this.status |= 1; // inhomogeneous slice spacing
				}
			}
			
			// Collect Min/Max 				
			if (dcm.getMinValue() != Double.MAX_VALUE && dcm.getMinValue() < realMinValue)
				realMinValue = dcm.getMinValue();

			if (dcm.getMaxValue() != -Double.MAX_VALUE && dcm.getMaxValue() > realMaxValue)										
				realMaxValue = dcm.getMaxValue();
			
			// Add slice to list for texture building
			this.slices.add(slice);			
			idx++;
		}
		
		// Compute a global rescaling that fits the intensity range into the scalar type.
		this.intensityOffset = 0;
		this.intensityScale  = 1.0;		
		// Short example: min -1000 and max 3000 give range 4000, so the scale stays 1. rangeOffset
		// is (65535 - 4000) / 2 = 30767.5 and the offset is 31767.5, which maps the range to
		// 30767.5..34767.5. A range of 100000 gives scale 0.64 and a span of 64000.
		double intensityRange = (realMaxValue - realMinValue);
		if (this.scalarType == 1) {
			if (intensityRange < 255 || intensityRange > 65535) { // Scale data to medium value
				this.intensityScale = 64000.0/intensityRange;
			}
			
			// Center data in the range.
			double rangeOffset = (65535 - (realMaxValue*this.intensityScale - realMinValue*this.intensityScale))/2;
			this.intensityOffset = -realMinValue*this.intensityScale + rangeOffset;
		}
		else if (this.scalarType == 0) {
			// Byte example: range 1000 gives scale 0.25 and a span of 250. rangeOffset is 2.5, so
			// with min 0 the data maps to 2.5..252.5.
			if (intensityRange < 128 || intensityRange > 255) { // Scale data to medium value
				this.intensityScale = 250.0/intensityRange;
			}
			
			// Center data in the range.
			double rangeOffset = (255 - (realMaxValue*this.intensityScale - realMinValue*this.intensityScale))/2;
			this.intensityOffset = -realMinValue*this.intensityScale + rangeOffset;
		}
		
		return this.status;
	}
	
	/**
	 * Wraps an unsigned short or unsigned char scalar array as a one-band gray BufferedImage. Any
	 * other scalar type gives null.
	 */
	public BufferedImage toBufferedImage(vtkImageData imgData) {
		BufferedImage bufImg = null;
		
		vtkDataArray scalarArray = imgData.GetPointData().GetScalars();
		int[] extent = imgData.GetExtent();
		
		// Only the X and Y extents are used. The raster covers w * h samples from the start of the
		// array, with a row stride of w.
		int w = extent[1] - extent[0] + 1;
		int h = extent[3] - extent[2] + 1;
		
		if (scalarArray instanceof vtkUnsignedShortArray) {
			vtkUnsignedShortArray srcArray = (vtkUnsignedShortArray) scalarArray;			
			short[] pixelArray = srcArray.GetJavaArray();
			
			srcArray.Delete();
			
			DataBufferUShort dbf = new DataBufferUShort(pixelArray, pixelArray.length);
			
			int[] bandOffset = {0};			
			WritableRaster raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(
					DataBuffer.TYPE_USHORT, w, h, 1, w, bandOffset), dbf, null);
			
			ColorSpace graySpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			ComponentColorModel  colorModel = new ComponentColorModel(graySpace, false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
			bufImg = new BufferedImage(colorModel, raster, false, null);
		}
		else if (scalarArray instanceof vtkUnsignedCharArray) {
			vtkUnsignedCharArray srcArray = (vtkUnsignedCharArray) scalarArray;			
			byte[] pixelArray = srcArray.GetJavaArray();
			
			srcArray.Delete();
			
			DataBufferByte dbf = new DataBufferByte(pixelArray, pixelArray.length);
			
			int[] bandOffset = {0};
			WritableRaster raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(
					DataBuffer.TYPE_BYTE, w, h, 1, w, bandOffset), dbf, null);
			
			ColorSpace graySpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			ComponentColorModel  colorModel = new ComponentColorModel(graySpace, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			bufImg = new BufferedImage(colorModel, raster, false, null);
		}
		
		return bufImg; 
	}
	
	@Override
	protected void finalize() throws Throwable {
	    System.out.println("finalize() called on NeoVTKImageData object.");
	}

	public double getSpacingX() { return this.spacingX; }
	public double getSpacingY() { return this.spacingY; }
	public double getSpacingZ() { return this.sliceSpacing; }
	public double getFirstSliceGap() { return this.firstSliceGap; }
	
	public vtkImageReader2 getReader() { return this.reader; }

	public Series getSeries() { return this.series; }
	public ArrayList<Slice> getSlices() { return this.slices; }
	
	public double getIntensityOffset() { return this.intensityOffset; }
	public double getIntensityScale() { return this.intensityScale; }
	
	/**
	 * Returns bank 0 of the data buffer of the image from getImage. It returns null for a non-byte
	 * image or when no LazyRenderedImage is found.
	 */
	private byte[] getByteSamples(DicomImage dcm) {
		if (dcm.getInterpolation() != 0)
			return null;
		
		RenderedImage img = null;
			
		img = this.getImage(dcm);
		if (img == null) {
			return null;				
		}
			
		return((DataBufferByte)img.getData().getDataBuffer()).getData(0);
	}

	private short[] getShortSamples(DicomImage dcm) {
		if (dcm.getInterpolation() != 1)
			return null;
		
		RenderedImage img = null;
		
		img = this.getImage(dcm);
		if (img == null) {
			return null;				
		}
		
		return((DataBufferUShort)img.getData().getDataBuffer()).getData(0);
	}
	
	/**
	 * Walks back through first sources of RenderedOp chains until it reaches the LazyRenderedImage
	 * behind dcm's rendered image. Returns null if the chain ends anywhere else.
	 */
	private LazyRenderedImage getImage(DicomImage dcm) {
		if (dcm == null) 
			return null;
		
		RenderedImage img = dcm.renderImage(false);
		while(!(img instanceof LazyRenderedImage) && img instanceof RenderedOp)
			img =  (RenderedImage) ((RenderedOp)img).getSourceObject(0);
			
		if (!(img instanceof LazyRenderedImage))
			img =  null;

		return (LazyRenderedImage) img;
	}
	
	/**
	 * Two slices with weights, as produced by findBlendAt; the weights sum to 1.
	 */
	public static class BlendedSlice {
		private Slice first = null;
		private double firstWeight = 0.5;
		
		private Slice second = null;
		private double secondWeight = 0.5;
		
		public BlendedSlice(Slice first, double firstWeight, Slice second, double secondWeight) {
			this.first = first;
			this.firstWeight = firstWeight;

			this.second = second;
			this.secondWeight = secondWeight;
		}
		
		public Slice getFirst() { return this.first; }
		public double getFirstWeight() { return this.firstWeight; }

		public Slice getSecond() { return this.second; }
		public double getSecondWeight() { return this.secondWeight; }		
	}
	
	/**
	 * One source image plus the whole-pixel shift and the position along the first slice's normal
	 * that build() assigns.
	 */
	public static class Slice {
		private DicomImage source;
		
		private int offsetX = 0;
		private int offsetY = 0;
		
		private double position = 0.0;
				
		public Slice(DicomImage source) {
			this.source = source;
		}
		
		public DicomImage getSource() { return this.source; }
		
		public int getOffsetX() { return this.offsetX; }
		public int getOffsetY() { return this.offsetY; }

		public double getPosition() { return this.position; }
		
		public void setOffsetX(int offsetX) { this.offsetX = offsetX; }
		public void setOffsetY(int offsetY) { this.offsetY = offsetY; }

		public void setPosition(double position) { this.position = position; }
	}
}
