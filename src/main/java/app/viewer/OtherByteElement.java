package app.viewer;

/**
 * OB element whose value lives in one of four places, checked in this order by writeTo: the zero
 * placeholder, the lazy DataSource, valueBytes, or the items list for undefined length. For the
 * first pixel data element (index 0), the value is also split into one SegmentBuffer per frame in
 * frames.
 */
public class OtherByteElement extends DicomElement {
	private java.util.Vector items = new java.util.Vector();
	private long[] frameOffsets = null;
	private boolean reachedEnd = false;
	private DataSource lazyValue = null;
	private int frameIndex = 0;  // For reading, image index within the entire OB tag
	// One SegmentBuffer per frame
	private java.util.Vector frames = null;

	private long pendingOffset = 0;  // Offset following the Basic Offset Table item
	protected long bytesRead2 = 0; // Specific to the image pixel buffer

	private boolean stopRequested = false;
	private boolean deferred = false;
    private boolean placeholder = false;

	private boolean isPixelData = false;

	public OtherByteElement() {
		vr = "OB";
	}

	@Override
	public void normalizeValue() {
		// From here on, getValueBytes and writeTo produce valueLength zero bytes, and valueLength
		// is kept. With undefined length the flag has no effect, so getValueBytes returns null and
		// writeTo writes the items.
		placeholder = true;
		lazyValue = null;
		valueBytes = null;
	}

	@Override
	public long getReadLength() {
		return bytesRead2;
	}

	@Override
	public byte[] getValueBytes(boolean copy) {
        // A new zero-filled array is returned on every call, whatever copy says.
        if (placeholder && valueLength != 0xFFFFFFFFL && valueLength > 0) {
            return new byte[(int)valueLength];
        }

		if (valueBytes == null && lazyValue == null) return null;

		byte[] b = null;

		if (valueBytes != null) {
			if (copy) {
				// Make a copy of this value
				b = new byte[valueBytes.length];
				System.arraycopy(valueBytes, 0, b, 0, valueBytes.length);
			} else b = valueBytes;
		} else if (lazyValue != null) {
			// Read now!
			Object lock = null;
			// Lazy reads take the parent's file lock so they are serialized with other holders of
			// that lock. Without a parent the lock is a fresh object.
			if (parent != null) lock = parent.getFileLock();
			else lock = new Object();
			synchronized (lock) {
				// The bytes are read again on each call and are not kept in valueBytes, so copy
				// does not apply here.
				b = lazyValue.readBytes();
			}
		}

		return b;
	}

	@Override
	public void setValue(byte[] array, boolean alternate) {
		// We do not support setting lazy values here
		super.setValue(array, alternate);
		// Both must be cleared, because writeTo and getValueBytes check the placeholder and the
		// lazy source before valueBytes.
		lazyValue = null;
        placeholder = false;
	}

	@Override
	public boolean setValueString(String s) {
		int i, j;

		i = s.length();

		// Each byte takes two hex digits, e.g. "0AFF" gives {0x0A, 0xFF} and valueLength 2. An
		// empty string gives an empty value.
		if (i % 2 != 0) return false; // Error: odd number of chars

		try {
			byte[] b = new byte[i/2];
			Integer n = null;
			String subs = null;
			for (j=0; j<i; j+=2) {
				subs = s.substring(j, j+2);
				n = Integer.parseInt(subs, 16); // Each pair of characters is one hexadecimal byte
				b[j/2] = (byte)(n.intValue() & 0xFF);
			}

			// Fields are assigned only after every pair has parsed, so a bad digit returns false
			// and leaves the old value in place.
			valueLength = b.length;
			valueBytes = b;
			lazyValue = null;
            placeholder = false;

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	@Override
	public String getValue() {
        // The placeholder test must come first, otherwise a zeroed value would be reported as a
        // plain blob.
        if (placeholder && valueLength != 0xFFFFFFFFL && valueLength > 0) return "[blob of " + valueLength + " bytes set to '0']";
		else if (valueLength == 0xFFFFFFFFL && items != null) return "[undefined length content, " + items.size() + " subitems]";
		else if (valueLength > 0) return "[blob of " + valueLength + " bytes]";
		else return "[blob of bytes]";
	}

	@Override
	public long getTotalLength() {
		// 4 bytes of tag, then 8 more for explicit VR (VR, 2 reserved bytes, 32-bit length) or 4
		// for implicit. E.g. explicit VR with 100 value bytes gives 112.
		long total = 4;

		if (TransferSyntax.isExplicitVr(byteOrder)) total += 8;
		else total += 4;

		if (valueLength != 0xFFFFFFFFL) total += valueLength;
		else {
			// With undefined length the size comes from the parsed items, which include the
			// delimiter item when one was read.
			for (int i=0; i<items.size(); i++) total += ((ItemElement)items.elementAt(i)).getItemLength();
		}

		return total;
	}

	@Override
	public long writeTo(java.io.OutputStream out) throws ReadException {
		long total = 0;

		try {
			total += writeTag(out);

			if (TransferSyntax.isExplicitVr(byteOrder)) {
				// Write VR
				out.write((byte)0x4F); out.write((byte)0x42);
				total += 2;
				// Write reserved bytes
				out.write(0); out.write(0);
				total += 2;
				// Write 32-bit length
				if (TransferSyntax.isNotDeflated(byteOrder)) {
					out.write(((int)valueLength) & 0xFF);
					out.write((((int)valueLength) >> 8) & 0xFF);
					out.write((((int)valueLength) >> 16) & 0xFF);
					out.write((((int)valueLength) >> 24) & 0xFF);
				} else {
					out.write((((int)valueLength) >> 24) & 0xFF);
					out.write((((int)valueLength) >> 16) & 0xFF);
					out.write((((int)valueLength) >> 8) & 0xFF);
					out.write(((int)valueLength) & 0xFF);
				}
				total += 4;
			} else {
				// Write 32-bit length
				if (TransferSyntax.isNotDeflated(byteOrder)) {
					out.write(((int)valueLength) & 0xFF);
					out.write((((int)valueLength) >> 8) & 0xFF);
					out.write((((int)valueLength) >> 16) & 0xFF);
					out.write((((int)valueLength) >> 24) & 0xFF);
				} else {
					out.write((((int)valueLength) >> 24) & 0xFF);
					out.write((((int)valueLength) >> 16) & 0xFF);
					out.write((((int)valueLength) >> 8) & 0xFF);
					out.write(((int)valueLength) & 0xFF);
				}
				total += 4;
			}

			// Write field value
            if (placeholder && this.valueLength != 0xFFFFFFFFL && this.valueLength > 0) {
                for (int i=0; i<this.valueLength; i++) {
                    // Write empty value
                    out.write(0x00);
                }
                total += this.valueLength;
            } else if (lazyValue != null) {
				Object lock = null;
				if (parent != null) lock = parent.getFileLock();
				else lock = new Object();
				synchronized (lock) {
					total += lazyValue.writeTo(out);
				}
			} else if (valueBytes != null) {
				out.write(valueBytes);
				total += valueBytes.length;
			} else {
				for (int i=0; i<items.size(); i++) {
					ItemElement item = (ItemElement)items.elementAt(i);
					// Items are written with this element's byte order, whatever order they were
					// read with.
					item.setByteOrder(byteOrder);
					total += item.writeTo(out);
				}
			}
		} catch (Exception ex) {
			// Only the message of the failure is kept; bytes already written to out stay written.
			throw new ReadException(ex.getMessage());
		}

		return total;
	}

	@Override
	public void readValue(CaptureInputStream cu) throws LoadException {
		// Plain read: no up-front frame building, no stop after a frame, and no tree model or
		// visitor.
		readValue (cu, false, false, "", null, null, false);
	}

    /**
     * Reads the value that starts at offset plus the header size. File positions are computed from
     * bytesRead, which accumulates across calls. The deferred flag applies to one call only,
     * because it is cleared in the finally block.
     */
    public void readValue(CaptureInputStream cu, boolean upfront, boolean requestStop, String filePath, ImageTreeModel treeModel, ElementVisitor dataProcessor, boolean release) throws LoadException {
		ItemElement item = null;
		byte[] data = null;
        byte[] attrBuffer = null;
		long currentTotal = 0, nbread;
		boolean readmore = true;

		if (valueLength == 0) valueBytes = new byte[0];
		else {
            BufferPool cache = Messages.getCodecProvider();

			if (tag.equals("7FE0,0010")) isPixelData = true;

			long pos = offset;
			// Skip the element header to reach the first value byte: 12 bytes for explicit VR, 8
			// for implicit.
			if (TransferSyntax.isExplicitVr(byteOrder)) pos += 12;
			else pos += 8;

            boolean recalcThis = true;
            // Runs once, or twice when a defined-length pixel value turns out to start with an
            // item tag and is reparsed as undefined length.
            while (recalcThis) {
                recalcThis = false;

                try {
                    if (valueLength == 0xFFFFFFFFL) {
                        // Undefined length: read items until the sequence delimiter
                        readmore = true;
                        while (readmore) {
                            item = new ItemElement(this);
                            // Absolute file position of this item.
                            item.setOffset(pos + currentTotal + bytesRead);
                            item.setByteOrder(byteOrder);

                            // Fragments after the offset table are skipped for compressed upfront reading
                            if (isCompressed() && upfront && items.size() > 0) item.setReadMode(1);
                            else item.setReadMode(0);

                            // Let the item read what it wants; its length is assigned from the running offsets
                            item.readFrom(cu);

                            // The first item is taken as the Basic Offset Table. Its length is set
                            // to 0, and pendingOffset marks where the fragments begin.
                            if (items.size() == 0) {
                                // Base Offset Table item in Pixel Data
                                item.setLength(0);
                                currentTotal += item.getBytesRead();
                                pendingOffset = currentTotal + bytesRead;

                                // Frames are only built for the first pixel data element.
                                if (isPixelData && index == 0) {
                                    // Image count is determined here
                                    int icount = 1;
                                    if (this.parent != null) icount = this.parent.getNumberOfFrames();

                                    // Images for all frames are registered here, before any
                                    // fragment is read. emitFrame later finds them and only fills
                                    // in pixel data. Status 3 builds no images.
                                    if (!isDeferred() && isCompressed() && upfront) {
                                        // Generate one image per frame
                                        if (TransferSyntax.isMpeg(this.parent.getTransferSyntaxCode())) {
                                            // one single frame for the whole MPEG image
                                            if (this.parent.getStatus() != 3) {
                                                DicomImage image = new DicomImage(this.parent);
                                                image.setFrameIndex(0);
                                                image.setSource(treeModel);
                                                this.parent.addFileItem(image);
                                                if (dataProcessor != null && image != null) dataProcessor.handleReader(image);
                                            }
                                        } else {
                                          // each frame of JPEG, J2K, etc. to be processed separately
                                          if (this.parent.getStatus() != 3) {
                                              for (int k=0; k<icount; k++) {
                                                  DicomImage image = new DicomImage(this.parent);
                                                  image.setFrameIndex(k);
                                                  image.setSource(treeModel);
                                                  this.parent.addFileItem(image);
                                                  if (dataProcessor != null && image != null) dataProcessor.handleReader(image);
                                              }
                                          }
                                        }
                                    }

                                    // The table is used only when it holds exactly one 32-bit
                                    // little-endian entry per frame, e.g. entry bytes 10 00 00 00
                                    // give offset 16. Any other nonzero size leaves frameOffsets
                                    // null. An empty table with several frames gives an empty
                                    // array. In both cases assignNextFrame falls back to one frame
                                    // per item.
                                    if (item.getValueLength() == icount * 4) {
                                        // JPEG-style image offset table
                                        data = item.getValue();
                                        frameOffsets = new long[icount];
                                        for (int k=0; k<icount; k++) {
                                            frameOffsets[k] = ((long)data[k*4]) & 0xFFL | ((((long)data[k*4+1]) << 8) & 0xFF00L) | ((((long)data[k*4+2]) << 16) & 0xFF0000L) | ((((long)data[k*4+3]) << 24) & 0xFF000000L);
                                        }
                                    } else if (item.getValueLength() == 0) {
                                        // Base Offset Table missing
                                        if (icount == 1) {
                                            // A lone frame starts at the first fragment.
                                            frameOffsets = new long[1];
                                            frameOffsets[0] = 0;
                                        } else {
                                            // Cannot parse a compressed dataset without Base Offset Table and with more that one image
                                            frameOffsets = new long[0];
                                        }
                                    }
                                }
                            } else {
                                // For later items the length field holds the item's offset from
                                // the end of the offset table, the same origin the table entries
                                // use, and assignNextFrame matches frames on it. E.g. after a
                                // 16-byte table the first fragment gets 0, and if it reads 1008
                                // bytes the next one gets 1008.
                                item.setLength(currentTotal + bytesRead - pendingOffset);
                                currentTotal += item.getBytesRead();
                            }

                            // End of parsing loop management
                            items.addElement(item);

                            // The delimiter item is still kept in items.
                            if (item.isUndefinedLength()) {
                                // Sequence delimiter
                                readmore = false;
                                reachedEnd = true;
                            }
                            // With undefined length this bound is 0xFFFFFFFF, so normally the
                            // delimiter ends the loop.
                            if (currentTotal + bytesRead >= this.valueLength) {
                                // Declared length reached
                                readmore = false;
                                reachedEnd = true;
                            }

                            // assignNextFrame is evaluated before upfront, so frames are collected
                            // even when they are not emitted; keep this order. requestStop ends
                            // reading after the frame just emitted.
                            if (isPixelData && index == 0 && assignNextFrame() && upfront) {
                                // Rendre l'image aussitot qu'elle est connue
                                emitFrame(filePath, treeModel, dataProcessor, release);
                                if (requestStop) readmore = false;
                            }

                            // Abort is checked only between items, and it marks stopRequested for
                            // the caller.
                            if (readmore && cu.isAborted()) {
                                // Interruption des lectures du fichier
                                stopRequested = true;
                                readmore = false;
                            }
                        }

                        // bytesRead2 holds only this call's bytes, while bytesRead keeps the
                        // running total used for file positions.
                        bytesRead2 = currentTotal; // value read for the current image only in the case of pixel data
                        bytesRead += currentTotal;
                    } else {
                        // One chunk of encoded data
                        readmore = true;

                      if (isPixelData && index == 0 && upfront) {
                        // Sequential storage of each frame of pixel data in a list of SegmentBuffer objects

                        // Check the 4 first header bytes
                        // (this is necessary when files conflate both raw and encapsulated pixel data)
                        if (!isDeferred() && this.parent.getTransferSyntaxCode() != 0 && this.parent.getTransferSyntaxCode() != 1 && this.parent.getTransferSyntaxCode() != 2) {
                              byte[] array = new byte[4];
                              int offsetInImage = 0;
                              if (cu.read(array, offsetInImage, 4) != 4) throw new LoadException ("Unable to read the first 4 bytes of frame # " + frameIndex + " for data element " + tag);
                              if (array[0] == (byte)0xFE && array[1] == (byte)0xFF && array[2] == (byte)0x00 && array[3] == (byte)0xE0) {
                                  // Yes : item tag '(FFFE, E000)'.
                                  // Push the bytes back into the stream
                                  cu.setBuffer(array);
                                  valueLength = 0xFFFFFFFFL;  // Undefined length
                                  recalcThis = true;
                                  // continue still runs the finally block, so the deferred flag is
                                  // already cleared for the second pass.
                                  continue; // Parse again as encapsulated data
                              } else {
                                  cu.setBuffer(array);
                              }
                          }

                          // Split the image in segments and process each segment individually
                          int frameSize = (int)valueLength; // Size of one frame (we don't support frame fractions), in bytes
                          int nFrames = 1;

                          if (this.parent != null) {
                              nFrames = this.parent.getNumberOfFrames();
                              // Integer division: e.g. 1000001 bytes over 2 frames gives
                              // 500000-byte frames, and the 1-byte remainder is skipped after the
                              // last frame. A frame count of 0 throws ArithmeticException, which
                              // is reported as LoadException.
                              frameSize = (int)(valueLength / nFrames);

                                if (!isDeferred() && isCompressed() && this.parent.getStatus() != 3) {
                                    for (int k=0; k<nFrames; k++) {
                                        DicomImage image = new DicomImage(this.parent);
                                        image.setFrameIndex(k);
                                        image.setSource(treeModel);
                                        this.parent.addFileItem(image);
                                        if (dataProcessor != null && image != null) dataProcessor.handleReader(image);
                                    }
                                }
                          }

                            // A deferred call keeps numbering frames from where the previous call
                            // stopped.
                            if (!isDeferred()) frameIndex = 0;
                            while (currentTotal + bytesRead < this.valueLength && readmore) {
                                // A short skip or read throws rather than storing a partial frame.
                                if (isCompressed()) {
                                    // For compressed datasets, frames are skipped instead of being read
                                    nbread = (int)cu.skip(frameSize);
                                } else {
                                    if (cache != null) attrBuffer = cache.acquireBytes(frameSize);
                                    else attrBuffer = new byte[frameSize];
                                    nbread = cu.read(attrBuffer, 0, frameSize);
                                }

                              if (nbread == frameSize) {
                                    // Store each segment in a distinct segment descriptor for later reference
                                    SegmentBuffer seg = new SegmentBuffer();
                                    seg.setStartIndex(frameIndex);

                                    // Attention : ci-dessous l'indice contient le numéro d'image
                                    if (isCompressed()) {
                                        // Compressed frames keep only the file position and size.
                                        // Uncompressed frames also carry the bytes just read.
                                        seg.addSegment(this.parent.getFile(), pos + currentTotal + bytesRead, (int)nbread);
                                    } else {
                                        seg.addSegmentWithData(this.parent.getFile(), pos + currentTotal + bytesRead, (int)nbread, attrBuffer);
                                    }

                                    if (frames == null) frames = new java.util.Vector();
                                    frames.addElement(seg);

                                    currentTotal += nbread;
                                    if (upfront) {
                                        // Rendre l'image aussitot calculée
                                        emitFrame(filePath, treeModel, dataProcessor, release);
                                        if (requestStop) readmore = false;
                                    }

                                    // Skip trailing bytes shorter than a frame
                                    long remaining = this.valueLength - bytesRead - currentTotal;
                                    if (remaining > 0 && remaining < frameSize) {
                                        nbread = (int)cu.skip(remaining);
                                        if (nbread != remaining) throw new LoadException ("Unable to skip [" + remaining + "] bytes after frame # " + frameIndex + " for data element " + tag);
                                        currentTotal += nbread;
                                    }

                                    frameIndex++;
                                } else throw new LoadException ("Unable to read the whole data of frame # " + frameIndex + " for data element " + tag);

                              if (readmore && cu.isAborted()) {
                                    // Interruption des lectures du fichier
                                    stopRequested = true;
                                    readmore = false;
                                }
                            }

                            bytesRead2 = currentTotal; // value read for the current image only
                            bytesRead += currentTotal;
                      } else {
                        // default
                              if (valueLength > 1024 && this.parent != null && this.parent.getFile() != null) {
                              // Large values are loaded lazily
                                    lazyValue = new DataSource(parent.getFile(), pos, valueLength);
                                    // Register the lazy source with the parent
                                    if (parent != null) parent.addListener(lazyValue);
                                    currentTotal = cu.skip(valueLength);
                                    // A short skip drops the lazy source before throwing.
                                    if (currentTotal != valueLength) {
                                        lazyValue = null;
                                        throw new LoadException ("Unable to read the whole VALUE field for data element " + tag );
                                    }
                              } else {
                                    // Sinon chargement ordinaire
                                  if (cache != null) attrBuffer = cache.acquireBytes((int)valueLength);
                                  else attrBuffer = new byte[(int)valueLength];
                                    currentTotal = cu.read(attrBuffer, 0, (int)valueLength);

                                  if (currentTotal != valueLength) {
                                        valueBytes = null;
                                        throw new LoadException ("Unable to read the whole VALUE field for data element " + tag );
                                  } else {
                                    valueBytes = attrBuffer;
                                }
                            }

                          bytesRead2 = currentTotal; // value read for the current image only
                         bytesRead += currentTotal;
                       }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new LoadException(ex.getClass().getName() + ": " + ex.getMessage());
                } finally {
                    setDeferred(false);
                }
            }
		}
	}

	// Method assignNextFrame is called repeatedly while clearly-demarcated frames are discovered, and adds SegmentBuffer objects to the internal frames Vector
	private boolean assignNextFrame() {
		// Returns true and appends exactly one SegmentBuffer only when all items of the next frame
		// have been read. False means not yet or no more, and it may turn true after further items
		// arrive.
		if (items == null || items.size() == 0) return false; // Cannot parse empty/uninitialized segment array

		long offset = 0;
		long nextOffset = 0; // Offset of the NEXT frame, if available
		boolean noNext = false; // True if the current frame is the last entry in the offsets array

		int min = -1; // Min index of items in this frame
		int max = -1; // Max index of items in this frame

		// With a usable offset table, a frame starts at the item whose relative offset equals its
		// entry. It ends at the item that ends exactly at the next entry, or at the item just
		// before the one starting there.
		if (frameOffsets != null && frameOffsets.length > 0) {
			// Check if we have reached end of field
			if (frameIndex >= frameOffsets.length) return false;

			offset = frameOffsets[frameIndex];
			if (frameIndex+1 < frameOffsets.length) nextOffset = frameOffsets[frameIndex+1];
			else {
				noNext = true;
				nextOffset = -1;
			}

			ItemElement item = null;

			for (int i=1; i<items.size(); i++) { // Skip item #0 (offset table)
				item = (ItemElement)items.elementAt(i);
				// Check for beginning offset
				if (min == -1 && item.getLength() == offset) min = i;
				// Check for end offset
				if (min != -1 && !noNext && item.getLength() + item.getBytesRead() == nextOffset) {
					max = i;
					break; // finished
				}
				if (min != -1 && !noNext && item.getLength() == nextOffset) {
					max = i-1;
					break; // finished
				}
			}

			// Special case of extra items at end of pseudo-fragmented datasets
			if (max == -1 && reachedEnd) {
				// Finish off with the last item if possible
				max = items.size()-1;
				// The last frame has no next entry, so it is closed only after the delimiter or
				// the declared length is reached, ending at the last item that is not a delimiter.
				item = (ItemElement)items.elementAt(max);
				while (item.isUndefinedLength()) {
					max--;
					item = (ItemElement)items.elementAt(max);
				}
			}

			// Returning here leaves frameIndex unchanged, so the same frame is tried again after
			// the next item.
			if (min == -1 || max == -1) return false;

			if (min == max) {
				// Frame-per-item (the best case)
				item = (ItemElement)items.elementAt(min);

				SegmentBuffer seg = new SegmentBuffer();
				seg.setStartIndex(frameIndex);
				seg.setMinIndex(min);
				seg.setMaxIndex(max);

				if (isCompressed()) seg.addSegment(this.parent.getFile(), item.getValueOffset(), item.getValueLength());
				else seg.addSegmentWithData(this.parent.getFile(), item.getValueOffset(), item.getValueLength(), item.getValue());

				if (frames == null) frames = new java.util.Vector();
				frames.addElement(seg);

				frameIndex++;
				return true;
			} else {
				// Frame-per-items range

				int count = 0;
				for (int i=min; i<=max; i++) count += ((ItemElement)items.elementAt(i)).getValueLength(); // accumulates items' size in bytes

				SegmentBuffer seg = new SegmentBuffer();
				seg.setStartIndex(frameIndex);
				seg.setMinIndex(min);
				seg.setMaxIndex(max);

				for (int i=min; i<=max; i++) {
					item = (ItemElement)items.elementAt(i);
					if (isCompressed()) seg.addSegment(this.parent.getFile(), item.getValueOffset(), item.getValueLength());
					else seg.addSegmentWithData(this.parent.getFile(), item.getValueOffset(), item.getValueLength(), item.getValue());
				}

				if (frames == null) frames = new java.util.Vector();
				frames.addElement(seg);

				frameIndex++;
				return true;
			}
		} else if (frameIndex < items.size()) {
			// Frame-per-item (guess work at finding boundaries)
			int count = 0;
			ItemElement item = null;

			for (int i=0; i<items.size(); i++) {
				item = (ItemElement)items.elementAt(i);

				// Item #0 may not be the Basic Offset Table
				if (item.getValueLength() > 0 && !item.isUndefinedLength()) {
					// Without a table, frame k is the k-th item that has a positive length and is
					// not a delimiter, so an empty offset table in item 0 is not counted.
					if (frameIndex == count) {
						SegmentBuffer seg = new SegmentBuffer();
						seg.setStartIndex(frameIndex);
						seg.setMinIndex(i);
						seg.setMaxIndex(i);

						if (isCompressed()) seg.addSegment(this.parent.getFile(), item.getValueOffset(), item.getValueLength());
						else seg.addSegmentWithData(this.parent.getFile(), item.getValueOffset(), item.getValueLength(), item.getValue());

						if (frames == null) frames = new java.util.Vector();
						frames.addElement(seg);

						frameIndex++;
						return true;
					} else count++;
				}
			}
		}

		return false;
	}

    // Emits the image of the last assigned frame
  private void emitFrame(String filePath, ImageTreeModel model, ElementVisitor dataProcessor, boolean release) throws LoadException {
      // Works on the frame most recently appended to frames, so it must run right after one was
      // added.
      DicomImage image;
      int imindex = frames.size() - 1;

      // No images are built in mode 3
      if (this.parent.getStatus() == 3) return;

      // This check here prevents the creation of new objects on repeated calls
      boolean created = true;
      // An image registered up front for this frame is reused. handleReader is called only for
      // images made here, since up-front ones were passed to it when registered.
      image = this.parent.getFileItem(imindex);
      if (image == null) {
          created = false;
          image = new DicomImage(this.parent);
          image.setFrameIndex(imindex);
          image.setSource(model);
          this.parent.addFileItem(image);
      }

      image.setPixelData(getFrame(imindex));

      // Registry item assignment
      if (model.getSource() != null) {
          ItemRegistry registry = model.getSource().getStoreQueue();
          if (registry != null) image.setPresentation(registry.findItem(image));
      }

      image.loadImage();
      image.setMode(1);

      if (!isCompressed()) image.renderImage(false).getData();

      if (dataProcessor != null && image != null && !created) {
          dataProcessor.handleReader(image);
      }
      // writeReader runs for every emitted image, before its frame data is released.
      if (dataProcessor != null && image != null) {
          dataProcessor.writeReader(image);
      }

      // Releasing the frame data here
      if (release) detachFrame(imindex);

      // Advance the last position when there is no LUT and there are several frames
      if (image.getIndex() == 0 && this.parent.getFrameCount() > 1) this.parent.setFrameCount(this.parent.getFrameCount() + 10000);
  }

  public SegmentBuffer getFrame(int index) {
      // Returns null when no frames exist yet or the index is past the end.
      if (frames != null && index < frames.size()) {
          return (SegmentBuffer)frames.elementAt(index);
        } else {
            return null;
        }
    }

    // Manages the frees of a single segment descriptor, and corresponding DataSource items
    private void detachFrame(int index) {
        // Out-of-range indices are ignored.
        if (frames == null || (index < 0) || (index >= frames.size())) return;

        SegmentBuffer seg = (SegmentBuffer)frames.elementAt(index);
        seg.releaseData();
        if (items != null && items.size() > 0) {
            // Clears the fragments of the items recorded as this frame's range by assignNextFrame.
            for (int i=seg.getMinIndex(); i<=seg.getMaxIndex(); i++) ((ItemElement)items.elementAt(i)).setFragment((DataSource)null);
        }
    }

  private boolean isCompressed() {
      // Compressed frames are skipped and referenced by file position instead of being read. Each
      // transfer syntax family counts as compressed only while its ImplementationIdentity flag is
      // set; MPEG always does.
      int ts = this.parent.getTransferSyntaxCode();
      if (
        (TransferSyntax.isUncompressed(ts) && ((ImplementationIdentity.getInstance().isPrimaryOnly()))) ||
        (TransferSyntax.isRleLossless(ts) && ((ImplementationIdentity.getInstance().isSequenceEnabled()))) ||
        (TransferSyntax.isJpeg2000(ts) && ((ImplementationIdentity.getInstance().isStreamingEnabled()))) ||
        (TransferSyntax.isJpegPart2(ts) && ((ImplementationIdentity.getInstance().isExplicitVr()))) ||
        (TransferSyntax.isJpegHierarchical(ts) && ((ImplementationIdentity.getInstance().isBigEndian()))) ||
        (TransferSyntax.isJpegNonHierarchical(ts) && ((ImplementationIdentity.getInstance().isImplicitVr()))) ||
        TransferSyntax.isMpeg(ts)
      ) return true;
      return false;
  }

    public boolean isStopRequested() { return stopRequested; }
    public boolean isDeferred() { return deferred; }
    public void setStopRequested(boolean v) { stopRequested = v; }
    public void setDeferred(boolean v) { deferred = v; }
    // pixel frames still unread after a stopped or aborted read
    public boolean hasMoreFrames() { return isPixelData && (valueLength == 0xFFFFFFFFL ? !reachedEnd : bytesRead < valueLength); }
}
