/*
 * Adds to the operation-done callback an ObjectInfo that a caller stores and later reads back.
 */
package com.eltetix.aster.smore;

public abstract class SmoreEndWriteCallback extends SmoreOpDoneCallback {
    public void objectInfoIs(ObjectInfo info) {
        info_ = info;
    }

    public ObjectInfo objectInfo() {
        return info_;
    }

    private ObjectInfo info_;
}
