package app.viewer;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Implementation of a DICOM data element whose value is an array of 16bits words.
 */
public class OtherWordValue extends DicomElement
{
    // Items in the case of undefined value length
    private Vector items;
    // Basic Offset Table of the pixel data
    private long[] frameOffsets;
    /**
     * Set once a delimitation item or the end of the value is reached; readNextFragment needs it
     * to close the last frame.
     */
    private boolean sequenceEnded;
    // To optimize memory and loading
    private DataSource lazyValue;
    /**
     * Index of the next frame to build.
     */
    private int frameNumber;
    private Vector fragments;
    /**
     * Position just past the first item (the offset table), on the same scale as valueRead +
     * bytesRead; later item lengths are stored relative to it.
     */
    private long firstItemEnd;
    /**
     * Bytes consumed by the most recent readValue call only, whereas bytesRead accumulates across
     * calls.
     */
    protected long bytesRead3;
    private boolean readInterrupted;
    private boolean deferred;
    /**
     * When set, the value counts as valueLength zero bytes without an array being held.
     */
    private boolean zeroFilled;
    private boolean pixelDataElement;
    
    /**
     * Constructor
     */
    public OtherWordValue()
    {
        vr = "OW";
        items = new Vector();
        frameOffsets = null;
        sequenceEnded = false;
        lazyValue = null;
        frameNumber = 0;
        fragments = null;
        firstItemEnd = 0;
        bytesRead3 = 0;
        readInterrupted = false;
        deferred = false;
        zeroFilled = false;
        pixelDataElement = false;
    }

    /**
     * After this, getValueBytes, getValue and writeTo produce zeros for any defined positive
     * length. For zero or undefined length both stores are empty, so getValueBytes returns null.
     */
    @Override
    public void normalizeValue()
    {
        // Mark as zero-filled instead of allocating the array
        zeroFilled = true;
        lazyValue = null;
        valueBytes = null;
    }

    /**
     * Get the number of bytes read for the value field (got from byte buffers or during skips).
     * @return the number of bytes read by the last read of the value field.
     */
    @Override
    public long getReadLength()
    {
        return bytesRead3;
    }
    
    /**
     * Get the value field of the data element as an array of bytes
     * @return the value field of the data element
     */
    @Override
    public byte[] getValueBytes(boolean removePadding)
    {
        // If zero-filled, allocate a buffer on the fly
        if (zeroFilled == true && valueLength != 0xFFFFFFFFl && valueLength > 0)
            return new byte[(int)valueLength];
        
        // A zero-filled element of positive defined length has already returned a fresh zero
        // array, e.g. 6 zero bytes for valueLength 6. With zero or undefined length it falls
        // through to here and returns null.
        if (valueBytes == null && lazyValue == null)
            return null;
        byte[] bytes = null;
        
        if (valueBytes != null)
        {
            // True returns a full-length copy the caller may modify. False returns the internal
            // array itself, so writes to it change this element.
            if (removePadding == true)
            {
                bytes = new byte[valueBytes.length];
                System.arraycopy(valueBytes, 0, bytes, 0, valueBytes.length);
            }
            else
            {
                bytes = valueBytes;
            }
        }
        else if (lazyValue != null)
        {
            // Lock the file while reading the lazily loaded value
            Object lock;
            // Reads go through the parent's file lock so they don't interleave with other holders
            // of that lock; without a parent a fresh object is locked, which serializes nothing.
            if (parent != null)
                lock = parent.getFileLock();
            else
                lock = new Object();
            
            synchronized (lock)
            {
                bytes = lazyValue.readBytes();
            }
        }
        return bytes;
    }

    /**
     * Set the value field of the data element as an array of bytes
     * @param b
     * @param removePadding
     */
    @Override
    public void setValue(byte[] b, boolean removePadding)
    {
        // Both flags are cleared after the superclass stores the bytes, so getValueBytes and
        // writeTo use the new bytes; left set, zeroFilled or lazyValue would take precedence.
        super.setValue(b, removePadding);
        lazyValue = null;
        zeroFilled = false;
    }

    /**
     * Set the value of the data element as words.
     * @param input
     */
    public void setWords(int[] input)
    {
        // A null array leaves the current value untouched.
        if (input == null)
            return;
        byte[] outputBytes = new byte[input.length * 2];
        int outPos = 0;
        for (int i = 0; i < input.length; i++)
        {
            // Only the low 16 bits of each int are kept. When isNotDeflated(byteOrder) holds, the
            // low byte goes first, e.g. 0x1234 becomes 34 12; otherwise 12 34.
            if (TransferSyntax.isNotDeflated(byteOrder) == true)
            {
                outputBytes[outPos++] = (byte) (input[i] & 0xff);
                outputBytes[outPos++] = (byte) ((input[i] >> 8) & 0xff);
            }
            else
            {
                outputBytes[outPos++] = (byte) ((input[i] >> 8) & 0xff);
                outputBytes[outPos++] = (byte) (input[i] & 0xff);
            }
        }
        // Going through setValue clears any lazy or zero-filled state.
        setValue(outputBytes, false);
    }

    /**
     * Parse a hexadecimal string
     * @return true if the string was parsed, false on error
     */
    @Override
    public boolean setValueString(String input)
    {
        // A null input throws here, outside the try. An odd length returns false with the value
        // unchanged.
        int length = input.length();
        if (length % 2 != 0)
            return false;
        try
        {
            byte[] bytes = new byte[length / 2];
            int i;
            for (i = 0; i < length; i+=2)
            {
                String value = input.substring(i, i + 2);
                // Each pair of characters is one byte, e.g. "0aFF" gives {0x0A, 0xFF}; a bad pair
                // throws NumberFormatException, caught below.
                bytes[i / 2] = (byte) (Integer.parseInt(value, 16) & 0xff);
            }
            
            // Fields are assigned only after the whole string is parsed, so a failure leaves the
            // previous value in place.
            this.valueLength = bytes.length;
            this.valueBytes = bytes;
            lazyValue = null;
            zeroFilled = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Can be long and not very interesting, should override it
     * @return A short comment describing the contents of the data element
     */
    @Override
    public String getValue()
    {
        // If zero-filled, display "[blob of N words set to '0']"
        if (zeroFilled == true && valueLength != 0xFFFFFFFFl && valueLength > 0)
            return "[blob of " + (valueLength / 2) + " words set to '0']";
        if (valueLength == 0xFFFFFFFFl && items != null)
            return "[undefined length content, " + items.size() + " subitems]";
        // Integer division, e.g. a 1025-byte value reports 512 words.
        if (valueLength > 0)
            return "[blob of " + (valueLength / 2) + " words]";
        return "[blob of words]";
    }

    /**
     * Get the value field of the data element as a byte array, ensuring it is in little endian byte order.
     */
    public byte[] getSwappedBytes()
    {
        // When no swap is needed, the array from getValueBytes(false) is returned as is, which may
        // be the element's own storage.
        byte[] inputBuffer = getValueBytes(false);
        if (inputBuffer == null)
            return null;
        if (TransferSyntax.isNotDeflated(byteOrder) == true)
            return inputBuffer;
        
        BufferPool pool = Messages.getCodecProvider();
        byte[] outputBuffer;
        if (pool != null)
            outputBuffer = pool.acquireBytes(inputBuffer.length);
        else
            outputBuffer = new byte[inputBuffer.length];
        
        // Swaps each byte pair, e.g. 12 34 becomes 34 12. The loop reads inputBuffer[i+1], so the
        // byte count must be even.
        for (int i = 0; i < inputBuffer.length; i += 2)
        {
            outputBuffer[i+1] = inputBuffer[i];
            outputBuffer[i] = inputBuffer[i+1];
        }
        return outputBuffer;
    }

    /**
     *  Get the value field of the data element as an array of words.
     */
    public int[] getWords()
    {
        // Words are unsigned 16-bit values in 0..65535; an odd trailing byte is ignored.
        byte[] byteData = getValueBytes(false);
        if (byteData == null)
            return null;
        
        BufferPool pool = Messages.getCodecProvider();
        int[] intData;
        if (pool != null)
            intData = pool.acquireInts(byteData.length / 2);
        else
            intData = new int[byteData.length / 2];
        
        if (TransferSyntax.isNotDeflated(byteOrder) == true)
        {
            for (int i = 0; i < byteData.length / 2; i++)
            {
                // Masking drops the sign extension of Java bytes, e.g. bytes 34 FF give 0xFF34 =
                // 65332 rather than a negative number.
                intData[i] = (((byteData[i*2]) & 0x00ff) | ((byteData[i*2+1] << 8) & 0xff00));
            }
        }
        else
        {
            for (int i = 0; i < byteData.length / 2; i++)
            {
                intData[i] = (((byteData[i*2+1]) & 0x00ff) | ((byteData[i*2] << 8) & 0xff00));
            }
        }
        return intData;
    }

    /**
     *  Get the value field of the data element as shorts.
     */
    public short[] getShorts()
    {
        // Same decoding as getWords, but the cast to short makes values above 32767 negative, e.g.
        // FF FF gives -1.
        byte[] byteData = getValueBytes(false);
        if (byteData == null)
            return null;
        
        BufferPool pool = Messages.getCodecProvider();
        int size = byteData.length / 2;
        short[] output;
        if (pool != null)
            output = pool.acquireShorts(size);
        else
            output = new short[size];
        
        int count = 0;
        int pos = 0;
        if (TransferSyntax.isNotDeflated(byteOrder) == true)
        {
            while (count < size)
            {
                output[count++] = (short)(((byteData[pos]) & 0x00ff) | ((byteData[pos+1] << 8) & 0xff00));
                pos += 2;
            }
        }
        else
        {
            while (count < size)
            {
                output[count++] = (short)(((byteData[pos+1]) & 0x00ff) | ((byteData[pos] << 8) & 0xff00));
                pos += 2;
            }
        }
        return output;
    }

    /**
     * Get the top-level item length.
     * @return the length of the item
     */
    @Override
    public long getTotalLength()
    {
        // (gggg,eeee)
        long itemLength = 4;
        // The header is 12 bytes with explicit VR and 8 with implicit, matching writeTo. E.g. 100
        // value bytes with explicit VR give 112.
        if (TransferSyntax.isExplicitVr(byteOrder) == true)
        {
            // VR (2 bytes) + reserved (2 bytes) + field length (4 bytes)
            itemLength += 8;
        }
        else
        {
            // Field length (4 bytes)
            itemLength += 4;
        }

        // An undefined length (0xFFFFFFFF) is never added itself; the sum of the item lengths
        // replaces it.
        if (valueLength != 0xFFFFFFFFl)
            itemLength += valueLength;
        else
            for (int i = 0; i < items.size(); i++)
            {
                ItemElement item = (ItemElement) items.elementAt(i);
                itemLength += item.getItemLength();
            }
        return itemLength;
    }

    /**
     * Write the data element to a stream.
     * @param bus to which the data element is written.
     */
    @Override
    public long writeTo(OutputStream bus) throws ReadException
    {
        long outputLength = 0;

        try
        {
            outputLength += writeTag(bus);
            // This header layout must stay in step with getTotalLength.
            if (TransferSyntax.isExplicitVr(byteOrder) == true)
            {
                // VR ([O][W])
                bus.write('O');
                bus.write('W');
                outputLength += 2;
                // Reserved
                bus.write(0);
                bus.write(0);
                outputLength += 2;
                // Field length
                if (TransferSyntax.isNotDeflated(byteOrder) == true)
                {
                    // The int cast keeps the 0xFFFFFFFF undefined-length marker as FF FF FF FF on
                    // output.
                    bus.write((int) valueLength & 0xff);
                    bus.write(((int) valueLength >> 8) & 0xff);
                    bus.write(((int) valueLength >> 16) & 0xff);
                    bus.write(((int) valueLength >> 24) & 0xff);
                }
                else
                {
                    bus.write(((int) valueLength >> 24) & 0xff);
                    bus.write(((int) valueLength >> 16) & 0xff);
                    bus.write(((int) valueLength >> 8) & 0xff);
                    bus.write((int) valueLength & 0xff);
                }
                outputLength += 4;
            }
            else
            {
                // Field length
                if (TransferSyntax.isNotDeflated(byteOrder) == true)
                {
                    bus.write((int) valueLength & 0xff);
                    bus.write(((int) valueLength >> 8) & 0xff);
                    bus.write(((int) valueLength >> 16) & 0xff);
                    bus.write(((int) valueLength >> 24) & 0xff);
                }
                else
                {
                    bus.write(((int) valueLength >> 24) & 0xff);
                    bus.write(((int) valueLength >> 16) & 0xff);
                    bus.write(((int) valueLength >> 8) & 0xff);
                    bus.write((int) valueLength & 0xff);
                }
                outputLength += 4;
            }

            // If zero-filled, write directly zeros
            if (zeroFilled == true && valueLength != 0xFFFFFFFFl && valueLength > 0)
            {
                for (int i = 0; i < valueLength; i++)
                    bus.write(0);
                outputLength += valueLength;
            }
            else if (lazyValue != null)
            {
                // Lock the file while copying the lazily loaded value
                Object lock;
                if (this.parent != null)
                    lock = this.parent.getFileLock();
                else
                    lock = new Object();
                
                synchronized (lock)
                {
                    outputLength += lazyValue.writeTo(bus);
                }
            }
            else if (valueBytes != null)
            {
                bus.write(valueBytes);
                outputLength += valueBytes.length;
            }
            else
            {
                // Value length = undefined length (0xFFFFFFFF)
                for (int i = 0; i < items.size(); i++)
                {
                    ItemElement item = (ItemElement) items.elementAt(i);
                    // Force item to set byte order
                    item.setByteOrder(byteOrder);
                    outputLength += item.writeTo(bus);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including an IOException from the stream, surfaces as ReadException
            // with only the message carried over.
            throw new ReadException(e.getMessage());
        }
        return outputLength;
    }

    @Override
    public void readValue(CaptureInputStream in) throws LoadException
    {
        // The simple read emits no fragments and has no tree model or visitor.
        readValue(in, false, false, "", null, null, false);
    }
    
    /**
     * Read the value field of the data element.
     * @param in - a CaptureInputStream to read from.
     * @param readFragmentsImmediately - indicates if the fragments of the pixel data are to be emitted while reading.
     * @param singleFragment - indicates if the reading stops after one fragment has been emitted.
     * @param dicomUnitName - the dicom file name.
     * @param tm - treemodel to which the image/frame that has to be read is added.
     * @param dicomViewPanel - visitor notified of the images/frames that are read.
     * @param releaseFragmentData - indicates if the data of a fragment is released once it has been emitted
     */
    public void readValue(CaptureInputStream in, boolean readFragmentsImmediately, boolean singleFragment,
            String dicomUnitName, ImageTreeModel tm, ElementVisitor dicomViewPanel, boolean releaseFragmentData) throws LoadException
    {
        long r = 0;
        long valueRead = 0;
        long overheadLength = 0;
        byte[] byteData = null;

        // No data present.
        if (valueLength == 0)
        {
            valueBytes = new byte[0];
            return;
        }
        BufferPool pool = Messages.getCodecProvider();
        
        // Once set, this flag is never cleared, so it survives later reads of the same element.
        if (tag.equals("7FE0,0010"))
            pixelDataElement = true;
        long vOffset;
        // vOffset is the start of the value field: 12 header bytes with explicit VR, 8 with
        // implicit. E.g. offset 1000 gives 1012 or 1008.
        if (TransferSyntax.isExplicitVr(byteOrder) == true)
            vOffset = offset + 6 + 6;
        else
            vOffset = offset + 6 + 2;
        
        // The loop runs a second time only when a defined-length value turns out to begin with an
        // Item tag.
        boolean again = true;
        while (again)
        {
            again = false;
            try
            {
                // Undefined length, read the list of Items
                if (valueLength == 0xFFFFFFFFl)
                {
                    boolean continueReading = true;
                    while (continueReading == true)
                    {
                        ItemElement item = new ItemElement(this);
                        // vOffset + valueRead + bytesRead is used throughout as the file position
                        // of the next byte to read.
                        item.setOffset(vOffset + valueRead + bytesRead);
                        item.setByteOrder(byteOrder);
                        
                        // The first item, the offset table, is always read in mode 0; later items
                        // use mode 1 only when streaming and emitting fragments.
                        if (isStreamed() == true && readFragmentsImmediately == true 
                                && items.size() > 0)
                            item.setReadMode(1);
                        else
                            item.setReadMode(0);
                        item.readFrom(in);
                        // The first item's length is set to 0, and each later item's length to its
                        // start minus firstItemEnd, the scale the offset table uses. E.g. after a
                        // 16-byte table item, a 1008-byte item gets 0 and the next item gets 1008.
                        if (items.size() == 0)
                        {
                            item.setLength(0);
                            valueRead += item.getBytesRead();
                            firstItemEnd = valueRead + bytesRead;
                            // Images are created up front and the table is parsed only while
                            // frameNumber is still 0.
                            if (pixelDataElement == true && frameNumber == 0)
                            {
                                int nFrames = 1;
                                if (parent != null)
                                    nFrames = parent.getNumberOfFrames();
                               
                                // Images are pre-created only when streaming, emitting and not
                                // deferred, and never when parent status is 3. MPEG gets one image
                                // whatever the frame count.
                                if (isDeferred() == false && isStreamed() == true && readFragmentsImmediately == true)
                                {
                                    if (TransferSyntax.isMpeg(parent.getTransferSyntaxCode()) == true)
                                    {
                                        // MPEG data is handled as a single image
                                        if (parent.getStatus() != 3)
                                        {
                                            DicomImage imageElement = new DicomImage(parent);
                                            imageElement.setFrameIndex(0);
                                            imageElement.setSource(tm);
                                            parent.addFileItem(imageElement);
                                            if (dicomViewPanel != null && imageElement != null)
                                                dicomViewPanel.handleReader(imageElement);
                                        }
                                    }
                                    else if (parent.getStatus() != 3)
                                    {
                                        for (int i = 0; i < nFrames; i++)
                                        {
                                            DicomImage imageElement = new DicomImage(parent);
                                            imageElement.setFrameIndex(i);
                                            imageElement.setSource(tm);
                                            parent.addFileItem(imageElement);
                                            if (dicomViewPanel != null && imageElement != null)
                                                dicomViewPanel.handleReader(imageElement);
                                        }
                                    }
                                }
                                
                                // The table is used only when it holds exactly 4 bytes per frame,
                                // e.g. 12 bytes for 3 frames. Any other non-zero size leaves
                                // frameOffsets null, and frames then map to one item each.
                                if (item.getValueLength() == nFrames * 4)
                                {
                                    // Load the Basic Offset Table containing one unsigned 32-bit little endian
                                    // number for each frame indicating the offset within the Value field of the 
                                    // first byte of the Item Tag of the Item that starts each frame.
                                    byteData = item.getValue();
                                    frameOffsets = new long[nFrames];
                                    for (int i = 0; i < nFrames; i++)
                                    {
                                        // Each entry is an unsigned 32-bit little-endian value
                                        // assembled into a long, e.g. 00 10 00 00 gives 4096.
                                        frameOffsets[i] = (byteData[i*4] & 0xffl) | ((byteData[i*4+1] << 8) & 0xff00L)
                                                | ((byteData[i*4+2] << 16) & 0x00ff0000L) | ((byteData[i*4+3] << 24) & 0xff000000L);
                                    }
                                }
                                else if (item.getValueLength() == 0)
                                {
                                    // The Basic Offset Table is empty
                                    if (nFrames == 1)
                                    {
                                        // Offset 0 with no next entry makes readNextFragment wait
                                        // for the end of the sequence, then take every data item
                                        // as the single frame.
                                        frameOffsets = new long[1];
                                        frameOffsets[0] = 0;
                                    }
                                    else
                                    {
                                        // A zero-length array makes readNextFragment fall back to
                                        // one item per frame, as with no table.
                                        frameOffsets = new long[0];
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Recorded before valueRead advances, so it is the position where this
                            // item starts.
                            item.setLength(valueRead + bytesRead - firstItemEnd);
                            valueRead += item.getBytesRead();
                        }
                        items.addElement(item);
                        // Sequence delimitation item
                        if (item.isUndefinedLength() == true)
                        {
                            continueReading = false;
                            sequenceEnded = true;
                        }
                        // Reached the end of the sequence
                        if (valueRead + bytesRead >= valueLength)
                        {
                            continueReading = false;
                            sequenceEnded = true;
                        }
                        // Build the next fragment from the items read so far and emit it
                        if (pixelDataElement == true && index == 0 && readNextFragment() == true
                                && readFragmentsImmediately == true)
                        {
                            emitFragment(dicomUnitName, tm, dicomViewPanel, releaseFragmentData);

                            if (singleFragment == true)
                                continueReading = false;
                        }
                        // Abort is polled only between items; readInterrupted records that the
                        // read stopped early.
                        if (continueReading == true && in.isAborted() == true)
                        {
                            readInterrupted = true;
                            continueReading = false;
                        }
                    }
                    // bytesRead keeps growing across calls, so a resumed read computes positions
                    // after the bytes already consumed.
                    bytesRead3 = valueRead;
                    bytesRead += valueRead;
                }
                else
                {
                    boolean continueReading = true;

                    // Read the frames one after the other
                    if (pixelDataElement == true && index == 0 && readFragmentsImmediately == true)
                    {
                        // For the other transfer syntaxes, check whether the value actually starts with an
                        // Item tag although its length is defined.
                        if (isDeferred() == false && parent.getTransferSyntaxCode() != 0
                                && parent.getTransferSyntaxCode() != 1
                                && parent.getTransferSyntaxCode() != 2)
                        {
                            byte[] buffer = new byte[4];
                            if (in.read(buffer, 0, buffer.length) != buffer.length)
                            {
                                throw new LoadException(
                                        "Unable to read the first 4 bytes of frame # " + frameNumber + " for data element " + tag);
                            }
    
                            // FFFE,E000 = Item tag (little endian)
                            if (((int) buffer[0] & 0xff) == 0xFE && ((int) buffer[1] & 0xff) == 0xFF
                                    && ((int) buffer[2] & 0xff) == 0x00 && ((int) buffer[3] & 0xff) == 0xE0)
                            {
                                in.setBuffer(buffer);
                                // Go back to the beginning of this method, and force an undefined length
                                valueLength = 0xFFFFFFFFl;
                                again = true;
                                continue;
                            }
                            in.setBuffer(buffer);
                        }
    
                        int nFrames = 1;
                        int len = (int) valueLength;
    
                        if (parent != null)
                        {
                            nFrames = parent.getNumberOfFrames();
                            if (nFrames <= 0)
                            {
                                throw new LoadException(
                                        "Invalid number of frames [" + nFrames + "] for data element " + tag);
                            }
                            // Each frame takes an equal share of the value length
                            len = (int) (valueLength / nFrames);
                            
                            if (isDeferred() == false && isStreamed() == true && parent.getStatus() != 3)
                            {
                                for (int i = 0; i < nFrames; i++)
                                {
                                    DicomImage imageElement = new DicomImage(parent);
                                    imageElement.setFrameIndex(i);
                                    imageElement.setSource(tm);
                                    parent.addFileItem(imageElement);
                                    if (dicomViewPanel != null && imageElement != null)
                                        dicomViewPanel.handleReader(imageElement);
                                }
                            }
                        }
    
                        // A value shorter than the frame count yields len 0 and is rejected here.
                        if (len <= 0)
                        {
                            throw new LoadException("Invalid frame length [" + len + "] for " + nFrames
                                    + " frames in data element " + tag);
                        }
    
                        // Restart the frame numbering unless the read is deferred
                        if (isDeferred() == false)
                            frameNumber = 0;
                        
                        while (valueRead + bytesRead < valueLength && continueReading == true)
                        {
                            int frameValueLength = 0;
                            byte[] frameValueBytes = null;
    
                            // Streamed frames are only skipped and located in the file; otherwise
                            // their bytes are read and kept with the segment.
                            if (isStreamed() == true)
                            {
                                frameValueLength = (int) in.skip(len);
                            }
                            else
                            {
                                if (pool != null)
                                    frameValueBytes = pool.acquireBytes(len);
                                else
                                    frameValueBytes = new byte[len];
                                frameValueLength = in.read(frameValueBytes, 0, len);
                            }
                            // A short skip or read fails the whole element.
                            if (frameValueLength != len)
                            {
                                throw new LoadException(
                                        "Unable to read the whole data of frame # " + frameNumber + " for data element " + tag);
                            }
    
                            // Save offset
                            SegmentBuffer fragment = new SegmentBuffer();
                            fragment.setStartIndex(frameNumber);
                            if (isStreamed() == true)
                            {
                                // The offset is taken before valueRead advances below, so it
                                // points at this frame's first byte.
                                fragment.addSegment(parent.getFile(), vOffset + valueRead + bytesRead, frameValueLength);
                            }
                            else
                            {
                                fragment.addSegmentWithData(parent.getFile(), vOffset + valueRead + bytesRead,
                                    frameValueLength, frameValueBytes);
                            }
                            if (fragments == null)
                                fragments = new Vector();
                            fragments.addElement(fragment);
                            
                            valueRead += frameValueLength;
                            if (readFragmentsImmediately == true)
                            {
                                emitFragment(dicomUnitName, tm, dicomViewPanel, releaseFragmentData);

                                if (singleFragment == true)
                                    continueReading = false;
                            }
                            
                            // Skip the remaining bytes when they are fewer than one frame
                            overheadLength = valueLength - bytesRead - valueRead;
                            if (overheadLength > 0 && overheadLength < len)
                            {
                                int rem = (int) in.skip(overheadLength);
                                if (rem != overheadLength)
                                {
                                    throw new LoadException("Unable to skip [" + overheadLength + "]"
                                            + " bytes after frame # " + frameNumber + " for data element " + tag);
                                }
                                valueRead += rem;
                            }
                            // emitFragment picks the frame by the last index in fragments, not by
                            // frameNumber.
                            frameNumber++;
                            if (continueReading == true && in.isAborted() == true)
                            {
                                readInterrupted = true;
                                continueReading = false;
                            }
                        }
                        bytesRead3 = valueRead;
                        bytesRead += valueRead;
                    }
                    else
                    {
                        // Do not load big data elements in memory
                        if (valueLength > 1024 && parent != null && parent.getFile() != null)
                        {
                            lazyValue = new DataSource(parent.getFile(), vOffset, valueLength);
                            if (parent != null)
                            {
                                parent.addListener(lazyValue);
                            }
                            r = in.skip(valueLength);
                            if (r != valueLength)
                            {
                                // Dropped before throwing, so getValueBytes and writeTo won't read
                                // from it.
                                lazyValue = null;
                                throw new LoadException("Unable to read the whole VALUE field for data element " + tag);
                            }
                        }
                        else
                        {
                            byteData = null;
                            if (pool != null)
                                byteData = pool.acquireBytes((int) valueLength);
                            else
                                byteData = new byte[(int) valueLength];

                            // Read the whole field at once
                            r = in.read(byteData, 0, (int) valueLength);
                            // A single read call must fill the whole buffer; a short read counts
                            // as failure.
                            if (r != valueLength)
                            {
                                valueBytes = null;
                                throw new LoadException("Unable to read the whole VALUE field for data element " + tag);
                            }
                            valueBytes = byteData;
                        }
    
                        // For a lazy value, r is the skip count, equal to valueLength on success.
                        bytesRead3 = r;
                        bytesRead += r;
                    }
                }
            }
            catch (Exception e)
            {
                // Every exception, including a LoadException thrown above, is rewrapped with its
                // class name prefixed to the message.
                e.printStackTrace();
                throw new LoadException(e.getClass().getName() + ": " + e.getMessage());
            }
            finally
            {
                // The deferred flag lasts for one pass only.
                setDeferred(false);
            }
        }
    }

    /**
     * Build the next fragment from the item elements read so far
     * @return true if a fragment was found and read
     */
    private boolean readNextFragment()
    {
        // Returns false until an item exists. Each successful call adds one fragment and advances
        // frameNumber.
        if (items == null || items.size() == 0)
            return false;
        // Use the Basic Offset Table, when present, to group the item elements into frames
        if (frameOffsets != null && frameOffsets.length > 0)
        {
            int minIndex = -1;
            int maxIndex = -1;
            boolean endFound = false;

            // Frames past the end of the table yield no fragment.
            if (frameNumber < frameOffsets.length)
            {
                // min and max are table offsets, compared with item lengths, which hold each
                // item's start on the same scale.
                long min = frameOffsets[frameNumber];
                long max = -1;
                // The last frame extends to the end of the sequence
                if (frameNumber + 1 < frameOffsets.length)
                {
                    max = frameOffsets[frameNumber + 1];
                }
                else
                {
                    endFound = true;
                }
                // Starts at 1 to skip the offset table item.
                for (int i = 1; i < items.size(); i++)
                {
                    ItemElement item = (ItemElement) items.elementAt(i);
                    // We want all items between min and max
                    if (minIndex == -1 && item.getLength() == min)
                    {
                        minIndex = i;
                    }
                    // An item ending exactly at the next frame's start is the last item of this
                    // frame; an item starting there belongs to the next frame. E.g. with offsets
                    // {0, 1008}, item 1 starts at 0 and reads 1008 bytes, so it alone forms frame
                    // 0.
                    if (minIndex != -1 && endFound == false && (item.getLength() + item.getBytesRead()) == max)
                    {
                        maxIndex = i;
                        break;
                    }
                    else if (minIndex != -1 && endFound == false && item.getLength() == max)
                    {
                        maxIndex = i - 1;
                        break;
                    }
                }
                // Check if the sequence is finished
                if (maxIndex == -1 && sequenceEnded == true)
                {
                    maxIndex = items.size() - 1;
                    // Skip the last delimitation item
                    ItemElement item = (ItemElement) items.elementAt(maxIndex);
                    while (item.isUndefinedLength() == true)
                    {
                        maxIndex--;
                        item = (ItemElement) items.elementAt(maxIndex);
                    }
                }
                if (minIndex != -1 && maxIndex != -1)
                {
                    // Only one item element corresponds to the fragment
                    if (minIndex == maxIndex)
                    {
                        ItemElement item = (ItemElement) items.elementAt(minIndex);
                        SegmentBuffer fragment = new SegmentBuffer();
                        fragment.setStartIndex(frameNumber);
                        // Item indexes are kept so releaseFragment can clear those items later.
                        fragment.setMinIndex(minIndex);
                        fragment.setMaxIndex(maxIndex);
                        if (isStreamed() == true)
                        {
                            fragment.addSegment(parent.getFile(), item.getValueOffset(), item.getValueLength());
                        }
                        else
                        {
                            fragment.addSegmentWithData(parent.getFile(), item.getValueOffset(), item.getValueLength(),
                                    item.getValue());
                        }
                        if (this.fragments == null)
                            this.fragments = new Vector();
                        this.fragments.addElement(fragment);
                        frameNumber++;
                        return true;
                    }
                    // Several item elements: compute the total length and create segments
                    else
                    {
                        int totalLength = 0;
                        for (int i = minIndex; i <= maxIndex; i++)
                        {
                            ItemElement item = (ItemElement) items.elementAt(i);
                            totalLength += (int) item.getValueLength();
                        }
                        SegmentBuffer fragment = new SegmentBuffer();
                        fragment.setStartIndex(frameNumber);
                        fragment.setMinIndex(minIndex);
                        fragment.setMaxIndex(maxIndex);
                        // And create a segment for each item element
                        for (int i = minIndex; i <= maxIndex; i++)
                        {
                            ItemElement item = (ItemElement) items.elementAt(i);
                            if (isStreamed() == true)
                            {
                                fragment.addSegment(parent.getFile(), item.getValueOffset(), item.getValueLength());
                            }
                            else
                            {
                                fragment.addSegmentWithData(parent.getFile(), item.getValueOffset(), item.getValueLength(),
                                        item.getValue());
                            }
                        }
                        if (this.fragments == null)
                            this.fragments = new Vector();
                        this.fragments.addElement(fragment);
                        frameNumber++;
                        return true;
                    }
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        else // Standard case: each item element is a fragment that contains a frame's data
        {
            // Without a usable table, frame n is the n-th item with data; empty items and
            // delimitation items are not counted. E.g. with items {empty table, A, B, delimiter},
            // frame 1 is B at index 2.
            if (frameNumber >= items.size())
                return false;
            int j = 0;
            for (int i = 0; i < items.size(); i++)
            {
                ItemElement item = (ItemElement) items.elementAt(i);
                // Skip empty items and delimitation items
                if (item.getValueLength() <= 0 || item.isUndefinedLength() == true)
                    continue;
                if (frameNumber == j)
                {
                    SegmentBuffer fragment = new SegmentBuffer();
                    fragment.setStartIndex(frameNumber);
                    fragment.setMinIndex(i);
                    fragment.setMaxIndex(i);
                    if (isStreamed() == true)
                    {
                        fragment.addSegment(parent.getFile(), item.getValueOffset(), item.getValueLength());
                    }
                    else
                    {
                        fragment.addSegmentWithData(parent.getFile(), item.getValueOffset(), item.getValueLength(),
                                item.getValue());
                    }
                    if (this.fragments == null)
                        this.fragments = new Vector();
                    this.fragments.addElement(fragment);
                    frameNumber++;
                    return true;
                }
                j++;
            }
        }
        return false;
    }

    /**
     * Once a data fragment is read, attaches it to its image/frame (adding the image/frame to the unit
     * if needed) and notifies the visitor.
     * @param dicomUnitName - the dicom file name
     * @param tm - treemodel to which the image/frame that has to be read is added
     * @param dicomViewPanel - visitor notified of the image/frame
     * @param releaseFragmentData - indicates if the data of the fragment is released afterwards
     * @throws LoadException
     */
    private void emitFragment(String dicomUnitName, ImageTreeModel tm, ElementVisitor dicomViewPanel, boolean releaseFragmentData)
            throws LoadException
    {
        // Always the newest fragment; its index in fragments is taken as the frame index.
        int lastIndex = fragments.size() - 1;
        // Nothing is attached or emitted while parent status is 3.
        if (parent.getStatus() != 3)
        {
            boolean foundInHierarchy = true;
            // Reuses an image pre-created in readValue. Only a newly created one is passed to
            // handleReader below, so the visitor gets handleReader once per image and writeReader
            // on every emit.
            DicomImage imageElement = parent.getFileItem(lastIndex);
            // The image/frame is not in the unit yet
            if (imageElement == null)
            {
                foundInHierarchy = false;
                imageElement = new DicomImage(parent);
                imageElement.setFrameIndex(lastIndex);
                imageElement.setSource(tm);
                parent.addFileItem(imageElement);
            }
            imageElement.setPixelData(getFragment(lastIndex));
            
            if (tm.getSource() != null)
            {
                ItemRegistry source = tm.getSource().getStoreQueue();
                if (source != null)
                    imageElement.setPresentation(source.findItem(imageElement));
            }
            imageElement.loadImage();
            imageElement.setMode(1);
            if (!isStreamed())
            {
                // Non-streamed images are rendered here, before the fragment data may be released
                // below.
                imageElement.renderImage(false).getData();
            }
            
            if (dicomViewPanel != null && imageElement != null && !foundInHierarchy)
            {
                dicomViewPanel.handleReader(imageElement);
            }
            if (dicomViewPanel != null && imageElement != null)
            {
                dicomViewPanel.writeReader(imageElement);
            }

            if (releaseFragmentData == true)
            {
                releaseFragment(lastIndex);
            }
            // Bump the frame count of multi-frame units
            if (imageElement.getIndex() == 0 && parent.getNumberOfFrames() > 1
                    && parent.hasFileItemWithZeroOffsets() == false)
            {
                int index = parent.getFrameCount();
                parent.setFrameCount(index + 10000);
            }
        }
    }

    /**
     * Returns a given fragment vector
     * @param nFrame
     * @return A fragment
     */
    public SegmentBuffer getFragment(int nFrame)
    {
        // Returns null past the end or when nothing was read; a negative index throws from
        // Vector.elementAt.
        if (fragments == null || nFrame >= fragments.size())
            return null;
        return (SegmentBuffer) fragments.elementAt(nFrame);
    }

    /**
     * Release compressed data associated with a fragment
     * @param nFrame
     */
    private void releaseFragment(int nFrame)
    {
        if (fragments == null || nFrame < 0 || nFrame >= fragments.size())
            return;
        SegmentBuffer fragment = (SegmentBuffer) fragments.elementAt(nFrame);
        fragment.releaseData();
        
        // Items exist only for undefined-length values; the fragment's min..max range names the
        // items it was built from.
        if (items != null && items.size() > 0)
        {
            for (long i = fragment.getMinIndex(); i <= fragment.getMaxIndex(); i++)
            {
                ItemElement item = (ItemElement) items.elementAt((int) i);
                item.setFragment((DataSource) null);
            }
        }
    }
    
    /**
     * Returns true if the pixel data should be streamed from the file instead of being kept in memory,
     * depending on the transfer syntax and the settings
     * @return true if the pixel data is streamed
     */
    private boolean isStreamed()
    {
        // Each transfer syntax family streams only when its own setting is on; MPEG always
        // streams. Requires a parent.
        int tsym = parent.getTransferSyntaxCode();
        if ((TransferSyntax.isUncompressed(tsym) == true 
            && ImplementationIdentity.getInstance().isPrimaryOnly() == true) 
            || (TransferSyntax.isRleLossless(tsym) == true 
            && ImplementationIdentity.getInstance().isSequenceEnabled() == true) 
            || (TransferSyntax.isJpeg2000(tsym) == true 
            && ImplementationIdentity.getInstance().isStreamingEnabled() == true)
            || (TransferSyntax.isJpegPart2(tsym) == true 
            && ImplementationIdentity.getInstance().isExplicitVr() == true)
            || (TransferSyntax.isJpegHierarchical(tsym) == true 
            && ImplementationIdentity.getInstance().isBigEndian() == true)
            || (TransferSyntax.isJpegNonHierarchical(tsym) == true 
            && ImplementationIdentity.getInstance().isImplicitVr() == true) 
            || TransferSyntax.isMpeg(tsym) == true)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true if this reading was interrupted
     * @return True if the reading was interrupted
     */
    public boolean isReadInterrupted()
    {
        return readInterrupted;
    }
    
    /**
     * Returns true if this read is deferred
     * @return true if the read is deferred
     */
    public boolean isDeferred()
    {
        return deferred;
    }

    /**
     * A value of true indicates that the reading was interrupted
     * @param value - An indication of whether the reading was interrupted
     */
    public void setReadInterrupted(boolean value)
    {
        readInterrupted = value;
    }

    /**
     * Set the "deferred" variable; it is reset at the end of each read
     * @param value - The deferred value
     */
    public void setDeferred(boolean value)
    {
        deferred = value;
    }

    /**
     * True when pixel frames are still unread after a stopped or interrupted read
     */
    public boolean hasMoreFrames()
    {
        // Always false for non-pixel data. With undefined length it is true until a delimiter or
        // the end is reached; with defined length, while bytesRead is below valueLength.
        return pixelDataElement && (valueLength == 0xFFFFFFFFL ? !sequenceEnded : bytesRead < valueLength);
    }

}
