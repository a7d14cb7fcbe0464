package com.eltetix.aster.adfs.client;

import com.eltetix.aster.adfs.NewSplitInfo;

import java.util.List;

//
// The way this works, is that it will return a newSplitInfo, and then the callee will be
// responsible for getting a SmoreObject and then doing some appropriate callbacks and whatnot for
// opening and fetching the stream.
//
public interface ADFSSplitsGetter {
  // The returned list of splits can be empty.
  List<NewSplitInfo> fetchMoreSplits (Long token)
      throws ADFSException, ReportAndRetryException, SessionInvalidatedException;
};
