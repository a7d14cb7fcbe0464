/*
 * Holds the per-statement state of a connection: cursor and copy settings, execution state, result
 * metadata, identifiers, and a queue of cached row buffers. Cached rows are kept as
 * RowBackingBuffer entries in arrival order, and the head entry's rowsConsumed_ records how many
 * of its rows were already handed out. consumeCachedRows reads from the head onward and drops each
 * buffer once it is used up, and numCachedRows reports what is left. clearCachedResults empties
 * the cache and its metadata; resetState does that and also resets the statement's type and
 * execution settings.
 */
package com.eltetix.aster.mule;

import com.eltetix.aster.queen.ClientsFetchRet;
import com.eltetix.aster.queen.ResultEncodingType;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Vector;

public class StatementContext {
    public static class BackingBufferEntry {
        public BackingBufferEntry() {
            this(null);
        }

        public BackingBufferEntry(RowBackingBuffer backingBuffer) {
            backingBuffer_ = backingBuffer;
        }

        /**
         * Count of rows at the front of this buffer already returned by consumeCachedRows.
         */
        public long rowsConsumed_                = 0;
        public RowBackingBuffer backingBuffer_   = null;
    }

    public StatementContext(ConnectionContext ctx) {
        connCtxt_ = ctx;
    }

    public String cursor() { return cursorName_; }

    public void cursorIs(String cursorName) { cursorName_ = cursorName; }

    public boolean usingCursor() { return usingCursor_; }

    public void usingCursorIs(boolean val) { usingCursor_ = val; }

    public StatementType statementType() { return stmtType_; }

    public void statementTypeIs(StatementType val) { stmtType_ = val; }

    public String copyFileName() { return copyFileName_; }

    public void copyFileNameIs(String fileName) { copyFileName_ = fileName; }

    public StatementExecState execState() { return execState_; }

    public void execStateIs(StatementExecState state) { execState_ = state; }

    /**
     * Based on hashCode, which this class does not override, so two statements can share a key.
     */
    public long key() { return (long)hashCode(); }

    public void commandStatusIs(String status) { commandStatus_ = status; }

    public String commandStatus() { return commandStatus_; }

    public void rowDescIs(String rowDesc) { rowDesc_ = rowDesc; }

    public String rowDesc() { return rowDesc_; }

    public void encTypeIs(ResultEncodingType encType) { encType_ = encType; }

    public ResultEncodingType encType() { return encType_; }

    public ClientsFetchRet erroredFetch() { return erroredFetch_; }

    public ConnectionContext connectionContext() { return connCtxt_; }

    /**
     * Cached rows and result metadata are discarded before the failed fetch is recorded.
     */
    public void erroredFetchIs(ClientsFetchRet fetch) {
        clearCachedResults();
        erroredFetch_ = fetch;
    }

    /**
     * Example: buffers of 10 and 5 rows with 3 consumed from the first give 10 + 5 - 3 = 12.
     */
    public long numCachedRows() {
        long ret = 0;
        for (BackingBufferEntry entry : cachedResults_) {
            ret += entry.backingBuffer_.numRows();
        }

        if (!cachedResults_.isEmpty()) {
            ret -= cachedResults_.getFirst().rowsConsumed_;
        }

        assert(ret >= 0);
        return ret;
    }


    /**
     * Consumes cached rows and returns the actual rows.
     * This function is careful to retrieve the rows in order of
     * ascending row number.
     *
     * @param numRows   Number of rows to consume.
     * @param outRows   Vector to populate with cached row data.
     * @param outBuffers   Vector to populate with cached RowBackingBuffers.
     */
    public void consumeCachedRows(long numRows, Vector<ByteBuffer> outRows, Vector<RowBackingBuffer> outBuffers) {
        // Callers must ask for no more rows than numCachedRows reports. The asserts check this
        // only when assertions are enabled; without them, an empty cache makes getFirst throw.
        assert numRows >= 0;
        while (numRows > 0) {
            assert(!cachedResults_.isEmpty());

            // Example: the head holds 10 rows with 3 consumed and 8 are requested. The 7 remaining
            // are not more than 8, so the else branch takes rows 3 to 9, removes the buffer and
            // leaves 1. The next buffer of 5 then gives its row 0, and its rowsConsumed_ becomes
            // 1.
            long rowsConsumed = cachedResults_.getFirst().rowsConsumed_;
            RowBackingBuffer rbb = cachedResults_.getFirst().backingBuffer_;
            long rowsInCurrentBuffer = rbb.numRows() - rowsConsumed;
            assert(rowsInCurrentBuffer >= 0);
            // Every buffer read from is added, including one that stays partly unread and remains
            // in the cache.
            outBuffers.add(rbb);
            
            // If the rows in the current buffer will satisfy the current command,
            // consume those rows but do not clear out the buffer.
            if (numRows < rowsInCurrentBuffer) {
                // Only consume from [rowsConsumed, rowsConsumed + numRows)
                for (long i = 0; i < numRows; ++i) {
                    outRows.add(rbb.rowOffsets().get((int)(i + rowsConsumed)).row());
                }

                cachedResults_.getFirst().rowsConsumed_ += numRows;

                // Don't remove any buffers.
                numRows = 0;
                break;
            } else {
                // Take all remaining rows of the current buffer.
                for (long i = 0; i < rowsInCurrentBuffer; ++i) {
                    // Also reached when numRows equals the remaining count, so a buffer drained
                    // exactly is removed rather than kept with every row consumed.
                    outRows.add(rbb.rowOffsets().get((int)(i + rowsConsumed)).row());
                }

                // We consumed all remaining rows from the buffer.
                numRows -= rowsInCurrentBuffer;
                // Clear out the current buffer.
                cachedResults_.removeFirst();

                // Stops once the cache is empty, even if numRows is still positive when assertions
                // are off.
                if (cachedResults_.isEmpty()) {
                    // Don't remove anymore buffers if there are none left.
                    assert(numRows == 0);
                    break;
                }
            }
        }
    }

    public void addCachedResult(RowBackingBuffer buffer) {
        cachedResults_.add(new BackingBufferEntry(buffer));
    }

    public boolean endOfDataReached() {
        return endOfDataReached_;
    }

    /**
     * Asserts the flag was not already set; clearCachedResults resets it, so a later result set
     * can set it again.
     */
    public void setEndOfDataReached() {
        assert(!endOfDataReached_);
        endOfDataReached_ = true;
    }

    /**
     * cursorName_, the connection, the statement id and the process id are left as they are.
     */
    public void resetState() {
        clearCachedResults();
        erroredFetch_ = null;
        execState_ = StatementExecState.STMT_STATE_INIT;
        usingCursor_ = false;
        stmtType_ = StatementType.STMT_TYPE_UNKNOWN;
        copyFileName_ = "";
    }

    public void clearCachedResults() {
        cachedResults_.clear();
        endOfDataReached_ = false;
        rowDesc_ = null;
        commandStatus_ = null;
        // Restores the same encoding default the field starts with.
        encType_ = ResultEncodingType.PG_TEXT;
    }

    public long getStatementId() {
    	return statementId_;
    }
    
    public void statementIdIs(long statementId) {
    	statementId_ = statementId;
    }
    
	public long getQueenProcessId() {
		return queenProcessId_;
	}

	public void queenProcessIdIs(long queenProcessId) {
		this.queenProcessId_ = queenProcessId;
	}
    
    private ConnectionContext connCtxt_                                = null;

    private LinkedList<BackingBufferEntry> cachedResults_              = new LinkedList<BackingBufferEntry>();
    private boolean endOfDataReached_                                  = false;

    private StatementExecState execState_                              = StatementExecState.STMT_STATE_INIT;
    private ClientsFetchRet erroredFetch_                              = null;
    private String rowDesc_                                            = null;
    private String commandStatus_                                      = null;
    private ResultEncodingType encType_                                = ResultEncodingType.PG_TEXT;
    private String cursorName_                                         = null;
    private boolean usingCursor_                                       = false;
    private StatementType stmtType_                                    = StatementType.STMT_TYPE_UNKNOWN;
    private String copyFileName_                                       = "";
    
    private long statementId_                                          = 0;
    private long queenProcessId_                                       = 0;
}
