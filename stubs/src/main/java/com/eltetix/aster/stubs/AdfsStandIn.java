// Stand-in for the ADFS namespace server of an Aster cluster (not part of this project): the AdfsService RPCs
// ADFSClient calls. It keeps the namespace (directories, files with their splits, symbolic links) in memory and
// hands out splits as fresh SMORE objects of the SMORE stand-in's group; file bytes never pass through it.
// Deleting a file deletes its objects.
package com.eltetix.aster.stubs;

import com.eltetix.aster.adfs.*;
import com.eltetix.aster.net.Rpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class AdfsStandIn extends AdfsService {
  static final long DEFAULT_BLOCK_SIZE = 64L << 20;

  public AdfsStandIn(SmoreStandIn smore) {
    smore_ = smore;
    entries_.put("/", dentry(DentryType.DIRECTORY, "root", 0755));
  }

  private static Dentry dentry(DentryType type, String owner, int perms) {
    Dentry d = new Dentry();
    d.typeIs(type);
    d.permissionsMutable().ownerIs(owner);
    d.permissionsMutable().groupIs(owner);
    d.permissionsMutable().permsIs(perms);
    d.creationTimeUsecIs(System.currentTimeMillis() * 1000);
    d.lastModificationTimeUsecIs(d.creationTimeUsec());
    d.accessTimeUsecIs(d.creationTimeUsec());
    return d;
  }

  private static String parent(String path) {
    int i = path.lastIndexOf('/');
    return 0 == i ? "/" : path.substring(0, i);
  }

  private static String basename(String path) {
    return "/".equals(path) ? path : path.substring(path.lastIndexOf('/') + 1);
  }

  private static boolean status(Result r, Result.Status s, String description) {
    r.statusIs(s);
    if (null != description) {
      r.descriptionIs(description);
    }
    return Result.Status.OK == s;
  }

  // OK if path exists, else PATH_NOT_FOUND.
  private boolean found(Result r, String path) {
    return entries_.containsKey(path) ? status(r, Result.Status.OK, null)
        : status(r, Result.Status.PATH_NOT_FOUND, path);
  }

  // OK if path may be created: absent, in an existing directory.
  private boolean creatable(Result r, String path) {
    Dentry dir = entries_.get(parent(path));
    if (null == dir || DentryType.DIRECTORY != dir.type() || "/".equals(path)) {
      return status(r, Result.Status.PATH_NOT_FOUND, parent(path));
    }
    return entries_.containsKey(path) ? status(r, Result.Status.PATH_EXISTS, path) : status(r, Result.Status.OK, null);
  }

  private String owner(String sessionId) {
    return sessions_.containsKey(sessionId) ? sessions_.get(sessionId) : "nobody";
  }

  private void newSplits(NewSplitMap map, int count) {
    for (int i = 0; i < count; ++i) {
      NewSplitInfo split = new NewSplitInfo();
      split.groupIdIs(JanusStandIn.SMORE_GROUP);
      split.objectIdIs("a" + System.currentTimeMillis() + "-" + (++lastObject_));
      map.splitsMutable().add(split);
    }
  }

  // The splits a writer reports replace the file's, and give its size.
  private void splits(long handle, FileSplitMap splits, Result r) throws Exception {
    Dentry d = entries_.get(handles_.get(handle));
    if (null == d || DentryType.REGULAR_FILE != d.type()) {
      status(r, Result.Status.INVALID_INPUT, "handle " + handle);
      return;
    }
    long size = 0;
    for (FileSplitInfo split : splits.splits()) {
      size += split.size();
    }
    d.fileMutable().splitMapMutable().cloneFrom(splits);
    d.fileMutable().sizeIs(size);
    d.lastModificationTimeUsecIs(System.currentTimeMillis() * 1000);
    status(r, Result.Status.OK, null);
  }

  @Override
  public synchronized void startSession(Rpc<StartSessionRequest, StartSessionResponse> rpc) throws Exception {
    StartSessionResponse res = new StartSessionResponse();
    res.sessionIdIs("s" + System.currentTimeMillis() + "-" + (++lastSession_));
    sessions_.put(res.sessionId(), rpc.request().authUser());
    status(res.resultMutable(), Result.Status.OK, null);
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void closeSession(Rpc<CloseSessionRequest, CloseSessionResponse> rpc) throws Exception {
    CloseSessionResponse res = new CloseSessionResponse();
    status(res.resultMutable(), null == sessions_.remove(rpc.request().sessionId())
        ? Result.Status.SESSIONID_NOT_FOUND : Result.Status.OK, null);
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void createFile(Rpc<CreateFileRequest, CreateFileResponse> rpc) throws Exception {
    CreateFileRequest req = rpc.request();
    CreateFileResponse res = new CreateFileResponse();
    if (creatable(res.resultMutable(), req.path())) {
      Dentry d = dentry(DentryType.REGULAR_FILE, owner(req.sessionId()), req.permissions());
      d.fileMutable().sizeIs(0);
      d.fileMutable().blockSizeIs(req.blockSizeExists() ? req.blockSize() : DEFAULT_BLOCK_SIZE);
      d.fileMutable().rfIs(req.rfExists() ? req.rf() : 1);
      entries_.put(req.path(), d);
      handles_.put(++lastHandle_, req.path());
      res.handleIs(lastHandle_);
      res.infoMutable().blockSizeIs(d.file().blockSize());
      newSplits(res.infoMutable().splitMapMutable(), 1);
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void getMoreSplits(Rpc<GetMoreSplitsRequest, GetMoreSplitsResponse> rpc) throws Exception {
    GetMoreSplitsResponse res = new GetMoreSplitsResponse();
    if (!handles_.containsKey(rpc.request().handle())) {
      status(res.resultMutable(), Result.Status.INVALID_INPUT, "handle " + rpc.request().handle());
    } else {
      newSplits(res.splitMapMutable(), 1);
      status(res.resultMutable(), Result.Status.OK, null);
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void flushFile(Rpc<FlushFileRequest, FlushFileResponse> rpc) throws Exception {
    FlushFileResponse res = new FlushFileResponse();
    splits(rpc.request().handle(), rpc.request().splitMap(), res.resultMutable());
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void closeFile(Rpc<CloseFileRequest, CloseFileResponse> rpc) throws Exception {
    CloseFileResponse res = new CloseFileResponse();
    if (rpc.request().splitMapExists()) {
      splits(rpc.request().handle(), rpc.request().splitMap(), res.resultMutable());
    } else {
      status(res.resultMutable(), handles_.containsKey(rpc.request().handle())
          ? Result.Status.OK : Result.Status.INVALID_INPUT, null);
    }
    handles_.remove(rpc.request().handle());
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void openFile(Rpc<OpenFileRequest, OpenFileResponse> rpc) throws Exception {
    OpenFileResponse res = new OpenFileResponse();
    String path = rpc.request().path();
    if (found(res.resultMutable(), path)) {
      Dentry d = entries_.get(path);
      if (DentryType.DIRECTORY == d.type()) {
        status(res.resultMutable(), Result.Status.OP_NOT_ALLOWED, path + " is a directory");
      } else {
        d.accessTimeUsecIs(System.currentTimeMillis() * 1000);
        handles_.put(++lastHandle_, path);
        res.handleIs(lastHandle_);
        res.dentryMutable().cloneFrom(d);
      }
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void listPath(Rpc<ListPathRequest, ListPathResponse> rpc) throws Exception {
    ListPathRequest req = rpc.request();
    ListPathResponse res = new ListPathResponse();
    String path = req.path();
    if (found(res.resultMutable(), path)) {
      res.pathsMutable();
      ArrayList<String> names = new ArrayList<String>();
      if (req.listContents() && DentryType.DIRECTORY == entries_.get(path).type()) {
        for (String p : entries_.keySet()) {
          if (!p.equals(path) && parent(p).equals(path)) {
            names.add(p);
          }
        }
      } else {
        names.add(path);
      }
      for (String p : names) {
        PathInfo info = new PathInfo();
        info.nameIs(basename(p));
        info.dentryMutable().cloneFrom(entries_.get(p));
        res.pathsMutable().entriesMutable().add(info);
      }
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void createDir(Rpc<CreateDirRequest, CreateDirResponse> rpc) throws Exception {
    CreateDirRequest req = rpc.request();
    CreateDirResponse res = new CreateDirResponse();
    if (creatable(res.resultMutable(), req.path())) {
      entries_.put(req.path(), dentry(DentryType.DIRECTORY, owner(req.sessionId()), req.permissions()));
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void createLink(Rpc<CreateLinkRequest, CreateLinkResponse> rpc) throws Exception {
    CreateLinkRequest req = rpc.request();
    CreateLinkResponse res = new CreateLinkResponse();
    if (creatable(res.resultMutable(), req.link())) {
      Dentry d = dentry(DentryType.SYMBOLIC_LINK, owner(req.sessionId()), req.permissions());
      d.linkMutable().targetIs(req.target());
      entries_.put(req.link(), d);
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void deletePath(Rpc<DeletePathRequest, DeletePathResponse> rpc) throws Exception {
    DeletePathResponse res = new DeletePathResponse();
    String path = rpc.request().path();
    if ("/".equals(path)) {
      status(res.resultMutable(), Result.Status.OP_NOT_ALLOWED, path);
    } else if (found(res.resultMutable(), path)) {
      String next = entries_.ceilingKey(path + "/");
      if (null != next && next.startsWith(path + "/")) {
        status(res.resultMutable(), Result.Status.DIR_NOT_EMPTY, path);
      } else if (entries_.get(path).fileExists() && entries_.get(path).file().splitMapExists()) {
        for (FileSplitInfo split : entries_.remove(path).file().splitMap().splits()) {
          smore_.delete(split.groupId(), split.objectId());
        }
      } else {
        entries_.remove(path);
      }
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void renamePath(Rpc<RenamePathRequest, RenamePathResponse> rpc) throws Exception {
    String src = rpc.request().srcPath();
    String dst = rpc.request().dstPath();
    RenamePathResponse res = new RenamePathResponse();
    if ("/".equals(src) || dst.startsWith(src + "/")) {
      status(res.resultMutable(), Result.Status.INVALID_INPUT, src + " -> " + dst);
    } else if (found(res.resultMutable(), src) && creatable(res.resultMutable(), dst)) {
      for (String p : new ArrayList<String>(entries_.keySet())) {
        if (p.equals(src) || p.startsWith(src + "/")) {
          entries_.put(dst + p.substring(src.length()), entries_.remove(p));
        }
      }
      for (java.util.Map.Entry<Long, String> h : handles_.entrySet()) {
        if (h.getValue().equals(src) || h.getValue().startsWith(src + "/")) {
          h.setValue(dst + h.getValue().substring(src.length()));
        }
      }
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void changeRF(Rpc<ChangeRFRequest, ChangeRFResponse> rpc) throws Exception {
    ChangeRFResponse res = new ChangeRFResponse();
    String path = rpc.request().path();
    if (found(res.resultMutable(), path)) {
      if (DentryType.REGULAR_FILE != entries_.get(path).type() || rpc.request().rf() < 1) {
        status(res.resultMutable(), Result.Status.INVALID_INPUT, path);
      } else {
        entries_.get(path).fileMutable().rfIs(rpc.request().rf());
      }
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  // A time the request leaves out stays as it is.
  @Override
  public synchronized void setTimes(Rpc<SetTimesRequest, SetTimesResponse> rpc) throws Exception {
    SetTimesRequest req = rpc.request();
    SetTimesResponse res = new SetTimesResponse();
    if (found(res.resultMutable(), req.path())) {
      if (req.accessTimeUsecExists()) {
        entries_.get(req.path()).accessTimeUsecIs(req.accessTimeUsec());
      }
      if (req.lastModificationTimeUsecExists()) {
        entries_.get(req.path()).lastModificationTimeUsecIs(req.lastModificationTimeUsec());
      }
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void setPermissions(Rpc<SetPermissionsRequest, SetPermissionsResponse> rpc)
      throws Exception {
    SetPermissionsResponse res = new SetPermissionsResponse();
    if (found(res.resultMutable(), rpc.request().path())) {
      entries_.get(rpc.request().path()).permissionsMutable().permsIs(rpc.request().perms());
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  @Override
  public synchronized void setOwnerGroup(Rpc<SetOwnerGroupRequest, SetOwnerGroupResponse> rpc) throws Exception {
    SetOwnerGroupRequest req = rpc.request();
    SetOwnerGroupResponse res = new SetOwnerGroupResponse();
    if (found(res.resultMutable(), req.path())) {
      Permissions p = entries_.get(req.path()).permissionsMutable();
      if (req.ownerExists()) {
        p.ownerIs(req.owner());
      }
      if (req.groupExists()) {
        p.groupIs(req.group());
      }
    }
    rpc.responseIs(res);
    rpc.sendResponse();
  }

  private final SmoreStandIn smore_;
  private final TreeMap<String, Dentry> entries_ = new TreeMap<String, Dentry>();
  private final HashMap<Long, String> handles_ = new HashMap<Long, String>();
  private final HashMap<String, String> sessions_ = new HashMap<String, String>();
  private long lastHandle_ = 0;
  private long lastSession_ = 0;
  private long lastObject_ = 0;
}
