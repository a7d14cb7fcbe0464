package com.eltetix.aster.adfs.client;

import java.io.FileNotFoundException;

//
// The interface that a stream will use when its caller wants to finish off
// stuff.
//
interface ADFSStreamFinisher {
  /**
   * Called after all split streams have closed, while stream.splits() is still non-null and
   * complete.
   */
  void onStreamClose (ADFSOutputStream stream)
    throws ADFSException, ReportAndRetryException, SessionInvalidatedException, FileNotFoundException;

  void onStreamFlush (ADFSOutputStream stream)
    throws ADFSException, ReportAndRetryException, SessionInvalidatedException, FileNotFoundException;

  void onStreamClose (ADFSInputStream stream);
}
