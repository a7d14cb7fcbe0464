package com.eltetix.aster.smore;

import com.eltetix.aster.net.EventDriver;

import java.util.List;

/**
 * Delegates each operation to SmoreClient using this group's id, which is null until groupIdIs is
 * called.
 */
public class SmoreGroup {

    public SmoreGroup(EventDriver ed, SmoreClient sc) throws Exception {
        ed_ = ed;
        smoreClient_ = sc;
    }

    public String groupId() {
        return groupId_;
    }

    public void groupIdIs(String groupId) {
        groupId_ = groupId;
    }

    /**
     * Returns the objects in this group.
     *
     * @param latestVersionOnly whether to list only the latest version of each object
     */
    public List<SmoreObject> listObjects(boolean latestVersionOnly)
        throws Exception {

        return smoreClient_.listObjects(groupId_, latestVersionOnly);
    }


    /**
     * Deletes the specified SMORE object from this group.
     *
     * @param object the object to delete
     */
    public void deleteObject(SmoreObject object) throws Exception {
        // The object's group id is overwritten with this group's before deletion, so the delete is
        // aimed at this group.
        object.groupIdIs(groupId_);
        smoreClient_.deleteObject(object.smoreObjectInfo());
    }

    /**
     * @return statistics for this group
     */
    public SmoreStatInfo stat() throws Exception {
        return smoreClient_.statGroup(groupId_);
    }

    private EventDriver ed_;
    private SmoreClient smoreClient_;
    private String groupId_;

}
