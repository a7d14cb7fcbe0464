// Stand-in for the AFTP file server of an Aster node (not part of this project): the AftpService RPCs the
// aftp and smore clients call (startSession, endSession, nullOp, open, read, write, close, getAttr), on files
// under one local directory. Every reply, an error's too, carries its response with the header.
package com.eltetix.aster.stubs;

import com.eltetix.aster.aftp.*;
import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.net.RpcBase;
import com.eltetix.aster.net.RpcResponseHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;

public class AftpStandIn extends AftpService {
  static final int MAX_IO_BYTES = 1 << 20;
  static final int MAX_SLOTS = 64;

  public AftpStandIn(File dir) {
    dir_ = dir;
  }

  // A path of a request, resolved under the directory; null if it leads out of it.
  File resolve(String path) throws IOException {
    File f = new File(dir_, path).getCanonicalFile();
    return f.toPath().startsWith(dir_.toPath()) ? f : null;
  }

  private boolean header(RpcBase rpc, RequestHeader req, ResponseHeader resp, boolean needSession)
      throws Exception {
    resp.instanceIs(instance_);
    resp.versionIs(req.version());
    resp.maxSlotsIs(MAX_SLOTS);
    if (needSession && !sessions_.contains(req.clientId())) {
      return fail(rpc, ReturnCode.AFTP_BAD_SESSION, "unknown client id " + req.clientId());
    }
    return true;
  }

  private static boolean fail(RpcBase rpc, ReturnCode rc, String reason) throws Exception {
    rpc.responseStatusIs(RpcResponseHeader.RpcStatus.AppError);
    rpc.responseAppStatusIs(rc.ordinal());
    rpc.responseErrorReasonIs(reason);
    rpc.sendResponse();
    return false;
  }

  @Override
  public synchronized void startSession(Rpc<StartSessionReq, StartSessionRes> rpc) throws Exception {
    StartSessionRes res = new StartSessionRes();
    rpc.responseIs(res);
    header(rpc, rpc.request().header(), res.headerMutable(), false);
    res.clientIdIs(++lastClientId_);
    sessions_.add(lastClientId_);
    res.maxReadSizeBytesIs(MAX_IO_BYTES);
    res.maxWriteSizeBytesIs(MAX_IO_BYTES);
    rpc.sendResponse();
  }

  @Override
  public synchronized void endSession(Rpc<EndSessionReq, EndSessionRes> rpc) throws Exception {
    EndSessionRes res = new EndSessionRes();
    rpc.responseIs(res);
    header(rpc, rpc.request().header(), res.headerMutable(), false);
    sessions_.remove(rpc.request().header().clientId());
    rpc.sendResponse();
  }

  @Override
  public synchronized void nullOp(Rpc<NullOpReq, NullOpRes> rpc) throws Exception {
    NullOpRes res = new NullOpRes();
    rpc.responseIs(res);
    header(rpc, rpc.request().header(), res.headerMutable(), false);
    rpc.sendResponse();
  }

  @Override
  public synchronized void open(Rpc<OpenReq, OpenRes> rpc) throws Exception {
    OpenReq req = rpc.request();
    OpenRes res = new OpenRes();
    rpc.responseIs(res);
    if (!header(rpc, req.header(), res.headerMutable(), true)) {
      return;
    }
    File f = resolve(req.path());
    if (null == f) {
      fail(rpc, ReturnCode.AFTP_BAD_PATH, req.path());
      return;
    }
    boolean create = req.createHowExists() && req.createHow().create();
    if (f.exists() && create && req.createHow().exclusive()) {
      fail(rpc, ReturnCode.AFTP_EXISTS, req.path());
      return;
    }
    if (!f.exists() && !create) {
      fail(rpc, ReturnCode.AFTP_DOES_NOT_EXIST, req.path());
      return;
    }
    f.getParentFile().mkdirs();
    RandomAccessFile raf;
    try {
      raf = new RandomAccessFile(f, Mode.AFTP_RO == req.mode() ? "r" : "rw");
      if (create && req.createHow().trunc()) {
        raf.setLength(0);
      }
    } catch (IOException e) {
      fail(rpc, f.isDirectory() ? ReturnCode.AFTP_BAD_PATH : ReturnCode.AFTP_PERMISSION, e.getMessage());
      return;
    }
    files_.put(++lastFh_, raf);
    res.fhIs(lastFh_);
    rpc.sendResponse();
  }

  @Override
  public synchronized void write(Rpc<WriteReq, WriteRes> rpc) throws Exception {
    WriteReq req = rpc.request();
    WriteRes res = new WriteRes();
    rpc.responseIs(res);
    if (!header(rpc, req.header(), res.headerMutable(), true)) {
      return;
    }
    RandomAccessFile raf = files_.get(req.fh());
    if (null == raf) {
      fail(rpc, ReturnCode.AFTP_BAD_FH, "fh " + req.fh());
      return;
    }
    byte[] data = null == rpc.requestPayload() ? new byte[0] : rpc.requestPayload().toByteArray();
    raf.seek(req.offsetBytes());
    try {
      raf.write(data, 0, Math.min(data.length, req.sizeBytes()));
    } catch (IOException e) {
      fail(rpc, ReturnCode.AFTP_PERMISSION, e.getMessage());  // a handle opened read-only
      return;
    }
    res.sizeBytesIs(Math.min(data.length, req.sizeBytes()));
    rpc.sendResponse();
  }

  @Override
  public synchronized void read(Rpc<ReadReq, ReadRes> rpc) throws Exception {
    ReadReq req = rpc.request();
    ReadRes res = new ReadRes();
    rpc.responseIs(res);
    if (!header(rpc, req.header(), res.headerMutable(), true)) {
      return;
    }
    RandomAccessFile raf = files_.get(req.fh());
    if (null == raf) {
      fail(rpc, ReturnCode.AFTP_BAD_FH, "fh " + req.fh());
      return;
    }
    long left = raf.length() - req.offsetBytes();
    if (left <= 0) {
      res.eofIs(true);
    } else {
      byte[] data = new byte[(int) Math.min(left, Math.min(req.sizeBytes(), MAX_IO_BYTES))];
      raf.seek(req.offsetBytes());
      raf.readFully(data);
      ByteArrayOutputStream payload = new ByteArrayOutputStream(data.length);
      payload.write(data);
      res.sizeBytesIs(data.length);
      rpc.responsePayloadIs(payload);
    }
    rpc.sendResponse();
  }

  @Override
  public synchronized void close(Rpc<CloseReq, CloseRes> rpc) throws Exception {
    CloseRes res = new CloseRes();
    rpc.responseIs(res);
    if (!header(rpc, rpc.request().header(), res.headerMutable(), true)) {
      return;
    }
    RandomAccessFile raf = files_.remove(rpc.request().fh());
    if (null == raf) {
      fail(rpc, ReturnCode.AFTP_BAD_FH, "fh " + rpc.request().fh());
      return;
    }
    if (rpc.request().syncExists() && rpc.request().sync()) {
      raf.getFD().sync();
    }
    raf.close();
    rpc.sendResponse();
  }

  @Override
  public synchronized void getAttr(Rpc<GetAttrReq, GetAttrRes> rpc) throws Exception {
    GetAttrReq req = rpc.request();
    GetAttrRes res = new GetAttrRes();
    rpc.responseIs(res);
    header(rpc, req.header(), res.headerMutable(), false);
    File f = resolve(req.path());
    if (null == f) {
      fail(rpc, ReturnCode.AFTP_BAD_PATH, req.path());
      return;
    }
    res.pathIs(req.path());
    res.existsIs(f.exists());
    if (f.exists()) {
      res.sizeBytesIs(f.length());
      res.typeIs(f.isDirectory() ? FileType.DIR : FileType.FILE);
      res.mtimeSecsIs(f.lastModified() / 1000);
      res.modeIs((f.canRead() ? 0444 : 0) | (f.canWrite() ? 0200 : 0));
    }
    rpc.sendResponse();
  }

  private final File dir_;
  private final int instance_ = (int) (System.currentTimeMillis() / 1000);
  private long lastClientId_ = 0;
  private long lastFh_ = 0;
  private final HashSet<Long> sessions_ = new HashSet<Long>();
  private final HashMap<Long, RandomAccessFile> files_ = new HashMap<Long, RandomAccessFile>();
}
