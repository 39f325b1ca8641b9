/*
 * Keeps an ordered list of DataSource segments, each built from a file, offset and length with
 * optional in-memory bytes, and joins them back to back. readInto copies them into a caller's
 * buffer, assemble copies them into one new or pooled array, and writeTo streams them out. All
 * three hold the lock from FrameDecoder.getLock() while they run. Each segment is also registered
 * as a listener on the owner's dataset, both when it is added and when setOwner moves the list to
 * a new owner.
 */
package app.viewer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class SegmentBuffer {
    private DicomImage owner = null;
    private int startIndex = 0;
    private int minIndex = -1;
    private int maxIndex = -1;
    private ArrayList<DataSource> segments = null;

    /**
     * Sums the segment lengths, e.g. 100 and 50 give 150. The list exists only after the first
     * addSegment or addSegmentWithData.
     */
    public long getTotalLength() {
        long totalLength = 0L;
        for (DataSource source : this.segments) {
            totalLength += source.getLength();
        }
        return totalLength;
    }

    /**
     * True only when every segment reports data; an empty list gives true.
     */
    public boolean isComplete() {
        for (DataSource source : this.segments) {
            if (source.hasData()) continue;
            return false;
        }
        return true;
    }

    /**
     * All or nothing: returns 0 and copies nothing when there are no segments or the data would
     * not fit. With segments of 100 and 50 bytes, a 120-byte buffer gets 0. A 200-byte buffer gets
     * the first segment at 0-99 and the second at 100-149, and the result is 150.
     */
    public int readInto(byte[] buffer) {
        Object object = FrameDecoder.getLock();
        synchronized (object) {
            if (this.segments == null || this.segments.size() == 0) {
                return 0;
            }
            if (this.segments.size() == 1) {
                DataSource source = this.segments.get(0);
                if (source.getLength() <= (long)buffer.length) {
                    return source.readInto(buffer, 0);
                }
                return 0;
            } else {
                if (this.getTotalLength() <= (long)buffer.length) {
                    int offset = 0;
                    int count = 0;
                    for (DataSource source : this.segments) {
                        // Each readInto returns the count it copied, which moves offset so the
                        // next segment starts right after the previous one.
                        offset += source.readInto(buffer, offset);
                    }
                    return offset;
                }
                return 0;
            }
        }
    }

    public byte[] assemble() {
        Object object = FrameDecoder.getLock();
        synchronized (object) {
            if (this.segments == null || this.segments.size() == 0) {
                return null;
            }
            if (this.segments.size() == 1) {
                // A single segment returns whatever its readBytes gives, skipping the total and
                // pool steps.
                return this.segments.get(0).readBytes();
            }
            long totalLength = this.getTotalLength();
            int pos = 0;
            byte[] result = null;
            // The array comes from the codec provider's pool when one exists and is allocated
            // otherwise. The total is cast to int, so it must fit in an int.
            BufferPool pool = Messages.getCodecProvider();
            if (pool != null) {
                result = pool.acquireBytes((int)totalLength);
            } else {
                result = new byte[(int)totalLength];
            }
            int count = 0;
            for (DataSource source : this.segments) {
                pos += source.readInto(result, pos);
            }
            return result;
        }
    }

    /**
     * Returns the sum of the positive counts the segments report; a segment returning 0 or less
     * adds nothing.
     */
    public long writeTo(OutputStream output) throws IOException {
        Object object = FrameDecoder.getLock();
        synchronized (object) {
            long totalLength = 0L;
            for (DataSource source : this.segments) {
                long length = source.writeTo(output);
                if (length <= 0L) continue;
                totalLength += length;
            }
            return totalLength;
        }
    }

    /**
     * Both indexes stay -1 until their setters run.
     */
    public int getMaxIndex() {
        return this.maxIndex;
    }

    public int getMinIndex() {
        return this.minIndex;
    }

    /**
     * When the owner changes, the segments are removed as file listeners from the old owner's dataset
     * before the switch, then added as listeners to the new owner's dataset. Setting the
     * same owner again does nothing.
     */
    public void setOwner(DicomImage owner) {
        if (!ObjectUtil.equalsNullSafe(this.owner, owner)) {
            DicomObject dataset;
            if (this.segments != null && this.owner != null && (dataset = this.owner.getDataset()) != null) {
                for (DataSource segment : this.segments) {
                    dataset.removeListener(segment);
                }
            }
            this.owner = owner;
            if (this.segments != null && this.owner != null && (dataset = this.owner.getDataset()) != null) {
                for (DataSource segment : this.segments) {
                    dataset.addListener(segment);
                }
            }
        }
    }

    public void setStartIndex(int index) {
        this.startIndex = index;
    }

    public void setMinIndex(int index) {
        this.minIndex = index;
    }

    public void setMaxIndex(int index) {
        this.maxIndex = index;
    }

    /**
     * Creates the list on first use. When an owner with a dataset is already set, the new segment
     * is registered at once; segments added before any owner are registered later by setOwner.
     */
    public void addSegment(File file, long offset, long length) {
        if (this.segments == null) {
            this.segments = new ArrayList<>();
        }
        DataSource segment = new DataSource(file, offset, length);
        this.segments.add(segment);
        DicomObject dataset;
        if (this.owner != null && (dataset = this.owner.getDataset()) != null) {
            dataset.addListener(segment);
        }
    }

    public void addSegmentWithData(File file, long offset, long length, byte[] data) {
        if (this.segments == null) {
            this.segments = new ArrayList<>();
        }
        DataSource segment = new DataSource(file, offset, length);
        segment.setData(data);
        this.segments.add(segment);
        DicomObject dataset;
        if (this.owner != null && (dataset = this.owner.getDataset()) != null) {
            dataset.addListener(segment);
        }
    }

    /**
     * Passes null to setData on each segment and leaves the segments in the list.
     */
    public void releaseData() {
        for (DataSource segment : this.segments) {
            segment.setData((byte[])null);
        }
    }
}
