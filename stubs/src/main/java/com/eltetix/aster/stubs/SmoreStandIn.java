// Stand-in for the SMORE object store server of an Aster node (not part of this project): the SmoreService RPCs
// the smore clients call (beginWriteObject, endWriteObject, accessObject, deleteObject, listObjects, stat).
// Each object is the file <dir>/<group>/<objectId> (written as <objectId>.part until endWriteObject); its bytes
// travel through the AFTP stand-in, or through the file itself when the client runs on this host.
package com.eltetix.aster.stubs;

import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.smore.*;

import java.io.File;
import java.util.HashMap;

public class SmoreStandIn extends SmoreService {
  static final String PART = ".part";

  public SmoreStandIn(File dir, int aftpPort, JanusStandIn janus) {
    dir_ = dir;
    aftpPort_ = aftpPort;
    janus_ = janus;
  }

  // The directory of a group; null if the group is unknown or its name leads out of the directory.
  private File groupDir(String groupId) throws Exception {
    File d = new File(dir_, groupId).getCanonicalFile();
    return janus_.groupExists(JanusStandIn.SMORE, groupId) && dir_.equals(d.getParentFile()) ? d : null;
  }

  // The file of an object; null if the group is unknown or the names lead out of its directory.
  private File objectFile(String groupId, String objectId, String suffix) throws Exception {
    File d = groupDir(groupId);
    File f = null == d ? null : new File(d, objectId + suffix).getCanonicalFile();
    return null != f && d.equals(f.getParentFile()) ? f : null;
  }

  private static void status(Result r, Result.Status s, String description) {
    r.statusIs(s);
    if (null != description) {
      r.descriptionIs(description);
    }
  }

  // Where the bytes of an object are: over AFTP (path relative to the directory) and as a local file.
  private void locate(ObjectInfo info, File f, Long size) {
    ObjectLocation loc = info.locationMutable();
    AftpLocation aftp = loc.aftpLocationMutable();
    aftp.nodeInfoMutable().ipIs(StorageServer.HOST);
    aftp.nodeInfoMutable().portIs((short) aftpPort_);
    aftp.fileLocationMutable().pathIs(dir_.toPath().relativize(f.toPath()).toString());
    aftp.fileLocationMutable().offsetBytesIs(0);
    loc.fileLocationMutable().pathIs(f.getPath());
    loc.fileLocationMutable().offsetBytesIs(0);
    if (null != size) {
      aftp.fileLocationMutable().sizeBytesIs(size);
      loc.fileLocationMutable().sizeBytesIs(size);
    }
  }

  @Override
  public synchronized void beginWriteObject(Rpc<BeginWriteObjectRequest, BeginWriteObjectResponse> rpc)
      throws Exception {
    BeginWriteObjectRequest req = rpc.request();
    BeginWriteObjectResponse res = new BeginWriteObjectResponse();
    String objectId = req.objectIdExists() ? req.objectId() : "o" + System.currentTimeMillis() + "-" + (++lastId_);
    File f = objectFile(req.affinityGroupId(), objectId, PART);
    res.creationTokenIs(++lastToken_);
    res.objectInfoMutable().objectIdIs(objectId);
    if (null == f) {
      status(res.resultMutable(), Result.Status.GROUP_NOT_FOUND, req.affinityGroupId() + "/" + objectId);
    } else {
      f.getParentFile().mkdirs();
      f.delete();
      f.createNewFile();
      pending_.put(lastToken_, f);
      res.objectInfoMutable().versionIs(0);
      locate(res.objectInfoMutable(), f, null);
      status(res.resultMutable(), Result.Status.OK, null);
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void endWriteObject(Rpc<EndWriteObjectRequest, EndWriteObjectResponse> rpc)
      throws Exception {
    EndWriteObjectRequest req = rpc.request();
    EndWriteObjectResponse res = new EndWriteObjectResponse();
    File part = pending_.remove(req.creationToken());
    if (null == part) {
      res.objectInfoMutable().objectIdIs("");
      status(res.resultMutable(), Result.Status.OBJECT_NOT_FOUND, "token " + req.creationToken());
    } else {
      String name = part.getName();
      File f = new File(part.getParentFile(), name.substring(0, name.length() - PART.length()));
      res.objectInfoMutable().objectIdIs(f.getName());
      if (part.length() != req.sizeBytes()) {
        part.delete();
        status(res.resultMutable(), Result.Status.OBJECT_STORE_ERROR,
            "wrote " + part.length() + " bytes, client sent " + req.sizeBytes());
      } else {
        f.delete();
        part.renameTo(f);
        if (req.crc32Exists()) {
          crc_.put(f, req.crc32());
        }
        res.objectInfoMutable().versionIs(0);
        locate(res.objectInfoMutable(), f, f.length());
        status(res.resultMutable(), Result.Status.OK, null);
      }
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  // Fills info for the object in f, or answers OBJECT_NOT_FOUND; returns whether it exists.
  private boolean find(Result r, ObjectInfo info, String groupId, String objectId) throws Exception {
    File f = objectFile(groupId, objectId, "");
    info.objectIdIs(objectId);
    if (null == f || !f.isFile()) {
      status(r, null == f ? Result.Status.GROUP_NOT_FOUND : Result.Status.OBJECT_NOT_FOUND,
          groupId + "/" + objectId);
      return false;
    }
    info.versionIs(0);
    locate(info, f, f.length());
    if (crc_.containsKey(f)) {
      info.crc32Is(crc_.get(f));
    }
    status(r, Result.Status.OK, null);
    return true;
  }

  @Override
  public synchronized void accessObject(Rpc<AccessObjectRequest, AccessObjectResponse> rpc) throws Exception {
    AccessObjectResponse res = new AccessObjectResponse();
    find(res.resultMutable(), res.objectInfoMutable(), rpc.request().affinityGroupId(), rpc.request().objectId());
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  // Deletes an object; for the ADFS stand-in, when a file goes.
  public synchronized void delete(String groupId, String objectId) throws Exception {
    File f = objectFile(groupId, objectId, "");
    if (null != f) {
      crc_.remove(f);
      f.delete();
    }
  }

  @Override
  public synchronized void deleteObject(Rpc<DeleteObjectRequest, DeleteObjectResponse> rpc) throws Exception {
    DeleteObjectRequest req = rpc.request();
    DeleteObjectResponse res = new DeleteObjectResponse();
    res.versionIs(0);
    if (find(res.resultMutable(), new ObjectInfo(), req.affinityGroupId(), req.objectId())) {
      delete(req.affinityGroupId(), req.objectId());
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void listObjects(Rpc<ListObjectsRequest, ListObjectsResponse> rpc) throws Exception {
    ListObjectsResponse res = new ListObjectsResponse();
    String groupId = rpc.request().affinityGroupId();
    if (null == groupDir(groupId)) {
      status(res.resultMutable(), Result.Status.GROUP_NOT_FOUND, groupId);
    } else {
      String[] names = groupDir(groupId).list();
      for (String name : null == names ? new String[0] : names) {
        ObjectInfo info = new ObjectInfo();
        if (!name.endsWith(PART) && find(new Result(), info, groupId, name)) {
          res.objectInfosMutable().add(info);
        }
      }
      status(res.resultMutable(), Result.Status.OK, null);
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void stat(Rpc<StatRequest, StatResponse> rpc) throws Exception {
    StatResponse res = new StatResponse();
    String groupId = rpc.request().affinityGroupId();
    int count = 0;
    long bytes = 0;
    File[] files = null == groupDir(groupId) ? null : groupDir(groupId).listFiles();
    for (File f : null == files ? new File[0] : files) {
      if (!f.getName().endsWith(PART)) {
        ++count;
        bytes += f.length();
      }
    }
    res.statInfoMutable().numOfObjectsIs(count);
    res.statInfoMutable().sizeBytesIs(bytes);
    res.statInfoMutable().totalBlocksIs(dir_.getTotalSpace() / 4096);
    res.statInfoMutable().freeBlocksIs(dir_.getUsableSpace() / 4096);
    status(res.resultMutable(), null == groupDir(groupId) ? Result.Status.GROUP_NOT_FOUND : Result.Status.OK, null);
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  private final File dir_;
  private final int aftpPort_;
  private final JanusStandIn janus_;
  private long lastId_ = 0;
  private long lastToken_ = 0;
  private final HashMap<Long, File> pending_ = new HashMap<Long, File>();
  private final HashMap<File, Long> crc_ = new HashMap<File, Long>();
}
