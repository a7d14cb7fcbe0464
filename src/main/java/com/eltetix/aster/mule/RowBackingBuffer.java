package com.eltetix.aster.mule;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * Backing buffer for raw row data from mule.
 * Stores the underlying ByteBuffer and offsets to
 * each row in the row-mode result.
 */
public class RowBackingBuffer {
    /**
     * Wraps one row's bytes; size() is the buffer's capacity, not its remaining bytes.
     */
    public static class RowData {
        public RowData(ByteBuffer row) {
            row_ = row;
        }

        public long size() { return row_.capacity(); }

        public ByteBuffer row() { return row_; }

        private ByteBuffer row_ = null;
    }

    /**
     * Copies rows into internal buffer.
     * @param rows Rows for the backing buffer.
     */
    public RowBackingBuffer(Vector<ByteBuffer> rows) {
        // Each row takes a 4-byte big-endian length prefix plus its bytes, so rows of 3 and 5
        // bytes need 4+3+4+5 = 16.
        int bufSize = 0;
        for (ByteBuffer row : rows) {
            bufSize += 4; // For the row size.
            bufSize += row.capacity();
        }

        ioBuffer_ = ByteBuffer.allocate(bufSize);
        ioBuffer_.order(ByteOrder.BIG_ENDIAN);

        for (ByteBuffer row : rows) {
            ioBuffer_.putInt(row.capacity());
            // Copies the row's remaining bytes and advances the row's position.
            ioBuffer_.put(row);
            rowOffsets_.add(new RowData(row));
        }
    }

    public RowBackingBuffer(Vector<String> rows, int size)
            throws UnsupportedEncodingException {

        int bufSize = 0;
        for (String row : rows) {
            bufSize += 4;  // for the row size
            // Counts UTF-8 bytes, not chars: "é" adds 2, so the prefix holds the byte length.
            bufSize += row.getBytes("UTF-8").length;
        }
        ioBuffer_ = ByteBuffer.allocate(bufSize);
        ioBuffer_.order(ByteOrder.BIG_ENDIAN);

        for (String row : rows) {
            byte[] buf = row.getBytes("UTF-8");
            ioBuffer_.putInt(buf.length);
            ioBuffer_.put(buf);

            ByteBuffer bb = ByteBuffer.wrap(buf);
            bb.order(ByteOrder.BIG_ENDIAN);
            rowOffsets_.add(new RowData(bb));
        }
    }

    /**
     * Uses rawRows as the backing buffer; each row is copied out of it.
     * @param rawRows Raw row data from mule.
     */
    public RowBackingBuffer(ByteBuffer rawRows) {
        ioBuffer_ = rawRows;
        findRowOffsets(ioBuffer_, rowOffsets_);
    }

    /**
     * Returns backing buffer.
     * @return Backing buffer.
     */
    public ByteBuffer data() {
        return ioBuffer_;
    }

    /**
     * Retrieves the row offsets.
     * @return Row offsets.
     */
    public Vector<RowData> rowOffsets() {
        return rowOffsets_;
    }

    /**
     * Returns number of rows.
     * @return Number of rows.
     */
    public long numRows() {
        return rowOffsets_.size();
    }

    /**
     * Splits length-prefixed rows out of an array-backed buffer. An empty buffer yields no rows; a
     * short prefix or bad length throws.
     */
    private static void findRowOffsets(ByteBuffer data, Vector<RowData> outOffsets) {
        byte[] buf = data.array();
        int offset = 0;
        while (offset < data.capacity()) {
            // Make sure there's enough room for row size.
            if (data.capacity() - offset < 4) {
                throw new IllegalArgumentException("Truncated row size at offset " + offset);
            }
            // Absolute read, so data's position is untouched and data's own byte order applies.
            int rowSize = data.getInt(offset);
            offset += 4;

            // Make sure that the row size isn't malformed
            if (rowSize < 0 || rowSize > data.capacity() - offset) {
                throw new IllegalArgumentException("Malformed row size " + rowSize + " at offset " + offset);
            }

            // Create a row from just the row data
            byte[] row = new byte[rowSize];
            // The bound check uses capacity - offset rather than offset + rowSize, so it cannot
            // overflow int. Each row is copied and does not share data's array.
            System.arraycopy(buf, offset, row, 0, rowSize);

            offset += rowSize;

            ByteBuffer bb = ByteBuffer.wrap(row);
            bb.order(ByteOrder.BIG_ENDIAN);
            outOffsets.add(new RowData(bb));
        }
    }

    private ByteBuffer ioBuffer_         = null;

    private Vector<RowData> rowOffsets_  = new Vector<RowData>();
}
