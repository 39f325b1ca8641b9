package app.viewer;

import java.io.OutputStream;
import java.util.Vector;

/**
 * A sequence (SQ) element whose value is a list of SequenceItem. A new sequence starts with the
 * undefined length 0xFFFFFFFF.
 */
public class SequenceElement extends DicomElement {
    Vector items;

    public SequenceElement() {
        items = new Vector();
        vr = "SQ";
        valueLength = 0xFFFFFFFFL;
    }

    @Override
    public void normalizeValue() {
    }

    @Override
    public boolean setValueString(String s) {
        return false;
    }

    /**
     * Sums the items' total lengths, for example 20 + 30 = 50. An undefined length 0xFFFFFFFF
     * stays undefined.
     */
    public void updateLength() {
        long oldLength = valueLength;

        valueLength = 0;
        for (int i = 0; i < items.size(); i++) {
            SequenceItem item = (SequenceItem) items.elementAt(i);
            item.updateLength();
            valueLength += item.getTotalLength();
        }
        // an undefined length is kept
        if (oldLength == 0xFFFFFFFFL) {
            valueLength = oldLength;
        }
    }

    @Override
    public String getValue() {
        return "[sequence of elements]";
    }

    public Vector getItems() {
        return (items);
    }

    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    public SequenceItem getItem(int i) {
        return (SequenceItem) items.elementAt(i);
    }

    public void addItem(SequenceItem item) {
        // Each item is linked back to this sequence before it is stored.
        item.setPixelData(this);
        items.addElement(item);
    }

    @Override
    public long getTotalLength() {
        // 8 is the 4-byte tag plus the 4-byte length. Explicit VR adds "SQ" and two reserved
        // bytes. For example, explicit VR with items of 20 and 30 bytes and an added delimiter
        // gives 12 + 50 + 8 = 70.
        long length = 8;

        if (TransferSyntax.isExplicitVr(byteOrder)) {
            length += 4;
        }
        boolean delimited = false;
        for (int i = 0; i < items.size(); i++) {
            SequenceItem item = (SequenceItem) items.elementAt(i);
            item.setSyntax(byteOrder);
            length += item.getTotalLength();
            if (item.isDelimited()) {
                delimited = true;
            }
        }

        // The 8-byte sequence delimiter is counted only when the length is undefined and no item
        // is itself a delimiter. This must match writeTo.
        if (valueLength == 0xFFFFFFFFL && !delimited) {
            length += 8;
        }
        return length;
    }

    @Override
    public long writeTo(OutputStream stream) throws ReadException {
        long pos = 0;
        try {
            long w = writeTag(stream);
            pos += w;
            if (TransferSyntax.isExplicitVr(byteOrder)) {
                stream.write((byte) 'S');
                stream.write((byte) 'Q');
                pos += 2;
                stream.write(0);
                stream.write(0);
                pos += 2;
            }

            if (TransferSyntax.isNotDeflated(byteOrder)) {
                stream.write((int) valueLength & 0xFF);
                stream.write(((int) valueLength >> 8) & 0xFF);
                stream.write(((int) valueLength >> 16) & 0xFF);
                stream.write(((int) valueLength >> 24) & 0xFF);
            } else {
                stream.write(((int) valueLength >> 24) & 0xFF);
                stream.write(((int) valueLength >> 16) & 0xFF);
                stream.write(((int) valueLength >> 8) & 0xFF);
                stream.write((int) valueLength & 0xFF);
            }
            pos += 4;

            boolean delimited = false;
            for (int i = 0; i < items.size(); i++) {
                SequenceItem item = (SequenceItem) items.elementAt(i);
                // Each item takes this sequence's byte order before it is written.
                item.setSyntax(byteOrder);
                pos += item.write(stream);
                if (item.isDelimited()) {
                    delimited = true;
                }
            }

            // Writes the sequence delimiter FFFE,E0DD with a zero length, under the same condition
            // getTotalLength counts it.
            if (valueLength == 0xFFFFFFFFL && !delimited) {
                if (TransferSyntax.isNotDeflated(byteOrder)) {
                    stream.write(0xFE);
                    stream.write(0xFF);
                } else {
                    stream.write(0xFF);
                    stream.write(0xFE);
                }
                pos += 2;
                if (TransferSyntax.isNotDeflated(byteOrder)) {
                    stream.write(0xDD);
                    stream.write(0xE0);
                } else {
                    stream.write(0xE0);
                    stream.write(0xDD);
                }
                pos += 2;

                stream.write(0);
                stream.write(0);
                stream.write(0);
                stream.write(0);
                pos += 4;
            }

        } catch (Exception e) {
            throw new ReadException(e.getMessage());
        }
        return pos;
    }

    @Override
    public void readValue(CaptureInputStream input) throws LoadException {
        long idx = 0;
        long off = 0;

        // A zero length means an empty sequence, with no items to read.
        if (valueLength == 0) {
            return;
        }

        if (TransferSyntax.isExplicitVr(byteOrder)) {
            // The first item starts after the header: 12 bytes with explicit VR, 8 without.
            off = offset + 12;
        } else {
            off = offset + 8;
        }
        boolean b = true;
        while (b) {
            SequenceItem item = new SequenceItem(parent);
            item.setDepth(index + 1);
            item.setSyntax(byteOrder);
            item.setOffset(off);
            item.setCharset(specificCharset);
            item.read(input);
            idx += item.getPosition();
            off += item.getPosition();
            // A delimiter item ends the loop and is not stored, so writeTo adds its own delimiter
            // on output. A defined length also ends the loop once that many bytes are consumed.
            if (item.isDelimited()) {
                b = false;
            } else {
                addItem(item);
            }
            if (idx >= valueLength) {
                b = false;
            }
        }
        bytesRead = idx;
    }

    @Override
    public void appendDescription(StringBuilder builder, int depth) {
        super.appendDescription(builder, depth);
        for (int i = 0; i < items.size(); i++) {
            builder.append("\r\n");
            ((SequenceItem)items.get(i)).describe(builder, i, depth + 1);
        }
    }
}
