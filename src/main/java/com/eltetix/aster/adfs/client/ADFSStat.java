package com.eltetix.aster.adfs.client;

import com.eltetix.aster.adfs.Dentry;
import com.eltetix.aster.adfs.DentryType;

//
// Class representing all the stuff shown in a 'ls'call.
//
public class ADFSStat {
  private ADFSFilepath           path_;
  private long                   size_;
  private DentryType             type_;
  private long                   timestamp_;
  private long                   mtime_;
  private long                   atime_;
  private long                   blockSize_;
  private short                  targetRf_;
  private short                  rf_;
  private String                 owner_;
  private String                 group_;
  private int                    perms_;

  public ADFSStat (ADFSFilepath fp, Dentry dentry, short srcRf) {
    path_           = fp;

    // Dirs dont have blocksize or a size.
    size_             = 0;
    blockSize_        = 0;

    type_             = dentry.type();

    if (type_ == DentryType.REGULAR_FILE) {
      size_             = dentry.file().size();
      blockSize_        = dentry.file().blockSize();
      targetRf_         = (short)dentry.file().rf();
    }

    // In miliseconds.
    timestamp_        = dentry.creationTimeUsec()/1000;

    // Modtime
    mtime_            =  dentry.lastModificationTimeUsecExists()?
                         dentry.lastModificationTimeUsec()/1000: -1;

    // Atime
    atime_            =  dentry.accessTimeUsecExists()? dentry.accessTimeUsec()/1000: -1;

    owner_            = dentry.permissions().owner();
    group_            = dentry.permissions().group();
    perms_            = dentry.permissions().perms();
    // The current RF comes from the caller, not the dentry.
    rf_               = srcRf;
  }

  // The block size; 0 for directories.
  public long blockSize () {
    return blockSize_;
  }

  // The file size; 0 for directories.
  public long size () {
    return size_;
  }
  
  // Return the dentry type for this file/dir.
  public DentryType type () {
    return type_;
  }

  // Creation time
  public long timestamp () {
    return timestamp_;
  }

  // Accesstime
  public long atime () {
    return atime_;
  }

  // modification time
  public long mtime () {
    return mtime_;
  }


  // return true if this stat is a directory,
  // false if a regular file.
  public boolean isDirectory () {
    return type() == DentryType.DIRECTORY;
  }

  // return the path for this entity.
  public ADFSFilepath path () {
      return path_;
  }
    
  // return the target RF for this entity. 
  public short targetRF () {
      return targetRf_;
  }
      
  // return the current RF for this entity. 
  public short rf() {
      return rf_;
  }

  // return the current owner for this entity. 
  public String owner() {
      return owner_;
  }

  // return the current group for this entity. 
  public String group() {
      return group_;
  }

  // return the current perms for this entity. 
  public int perms() {
      return perms_;
  }
}
