package com.eltetix.aster.adfs.client;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Representation of a filepath for ADFS
 *
 * Relative paths are not supported
 *
 */
public class ADFSFilepath {
  /**
   * Construct a filepath
   *
   * @throws ADFSException if path is not absolute
   */
  public ADFSFilepath(final String path) throws ADFSException {
    this(path, false);
  }

  @Override
  public String toString() {
    return path_;
  }

  /**
   * @return a normalized path
   */
  private static String normalize(String path) throws IOException {
    final String original = path;

    if (Log.isTraceEnabled())
      Log.trace("Normalize: original=" + path);
    // we take explicit control over removing the //'s as we don't want the OS
    // to decide if // is the same as /, which is true on some OS's
    path = path.replaceAll("/+", FILE_SEP);
    if (Log.isTraceEnabled())
      Log.trace("Normalize: after removing /'s=" + path);
    // Canonicalization resolves "." and "..", drops a trailing separator and resolves symbolic
    // links present locally, e.g. "/a/./b/../c/" becomes "/a/c".
    path = new File(path).getCanonicalPath();
    if (Log.isTraceEnabled())
      Log.trace("Normalize: after canonical=" + path);

    // windows conversion
    if (convertFromWindows_) {
      // On Windows the canonical path carries a drive prefix and backslashes, so "C:\a\b" becomes
      // "/a/b".
      if (path.charAt(1) == ':')
        path = path.substring(2);
      path = path.replace(File.separator, FILE_SEP);
      if (Log.isTraceEnabled())
        Log.trace("Normalize: after windows->unix conversion=" + path);
    }

    if (Log.isDebugEnabled())
      Log.debug("normalized path '" + original + "' to '" + path + "'");
    assert isRoot(path) || !FILE_SEP.equals(path.charAt(path.length() - 1));
    return path;
  }

  /**
   * Append a 'path element' to an existing filepath
   *
   * @throws ADFSException if the resulting path cannot be normalized
   */
  public ADFSFilepath append(String leaf) throws ADFSException {
    // The leaf is normalized together with the rest, so ".." climbs, e.g. "/a" with ".." gives
    // "/".
    return new ADFSFilepath(path_ + FILE_SEP + leaf);
  }

  /**
   * Get the parent FilePath object
   *
   * @return null if this is a root
   */
  public ADFSFilepath parent() throws ADFSException {
    if (this.isRoot())
      return null;

    String normalizedParent = null;
    try {
      normalizedParent = normalize(new File(path_).getParent());
    }
    catch (IOException e) {
      Log.warn("Failed to normalize parent of: " + path_);
      throw new ADFSException("Internal error");
    }
    assert null != normalizedParent;
    // Passing true skips the absolute check, because the parent of an absolute path is itself
    // absolute.
    return new ADFSFilepath(normalizedParent, true/* already normalized */);
  }

  /**
   * Get the basename of the filepath
   *
   * @return "" for root
   * @return "foo" for /blah/foo
   */
  public String basename() {
    if (this.isRoot())
      return new String("");

    // "/blah/foo" splits into "", "blah" and "foo"; a normalized path has no trailing separator,
    // so the last element is the basename.
    String[] splits = path_.split(FILE_SEP);
    assert splits.length > 0;
    return splits[splits.length - 1];
  }

  /**
   * Is this a root path?
   */
  private static boolean isRoot(String p) {
    return FILE_SEP.equals(p);
  }

  public boolean isRoot() {
    return isRoot(path_);
  }

  public String path() {
    return path_;
  }

  /**
   * Internal constructor that bypasses normalization (in the default case) and
   * the validation
   *
   * @param path path to use
   * @param checkDebug if so, the path is taken as already normalized and we
   * assert that it is
   */
  private ADFSFilepath(final String path, boolean checkDebug)
      throws ADFSException {
    // With true the path is stored unchanged; normalization runs only inside the assert, so with
    // assertions disabled nothing is checked.
    if (checkDebug) {
      path_ = path;
      try {
        assert path_.equals(normalize(path_)) : "Internal constructor called with non-normalized path: "
            + path;
      }
      catch (IOException e) {
        throw new AssertionError(
            "Internal constructor called with non-normalized path: " + path);
      }
    }
    else {
      // Relative input is rejected before normalizing, since getCanonicalPath would otherwise
      // resolve it against the working directory.
      if (!path.startsWith(FILE_SEP))
        throw new ADFSException("Path '" + path
            + "' is not absolute. It must start with " + FILE_SEP);
      try {
        path_ = normalize(path);
      }
      catch (IOException e) {
        Log.warn("Normalization failure: ", e);
        throw new ADFSException("Failed to normalize " + path);
      }
    }
    assert null != path_ && path_.startsWith(FILE_SEP);
  }

  private String path_;
  public static final String FILE_SEP = "/";
  private static final Logger Log = Logger.getLogger(ADFSFilepath.class);
  private final static boolean convertFromWindows_ = File.separator.equals("\\");
  static {
    if (convertFromWindows_)
      Log.debug("Conversions from windows paths are enabled");
  }
}
