package com.eltetix.aster.net;

import java.util.Random;

public class RequestContext {
  public static class Id {
    public Id(long value) {
      // With assertions enabled, values below MinimumIdValue are rejected.
      assert value >= MinimumIdValue;
      value_ = value;
    }

    public boolean equals(Id rhs) {
      return value_.equals(rhs.value_);
    }

    // Canonical method for identifying request contexts (the long64 value).
    public long value64() {
      return value_;
    }

    public String toString() {
      return value_.toString();
    }

    public static Id fromValue64(long value) {
      assert value >= MinimumIdValue;
      return new Id(value);
    }

    private final Long value_;
  };

  public static Id newRootContext() {
    Id contextId = new Id(newRequestContextIdValue());
    return contextId;
  }

  // Create a context for a computation affected by affectingContext
  public static Id newAffectedContext(Id affectingContext) {
    Id contextId = new Id(newRequestContextIdValue());
    return contextId;
  }

  // Registers that affectedContext is affected by affectingContext.
  // Currently records nothing.
  public static void contextIsAffectedByContext(
      Id affectedContext, Id affectingContext) {
    // Currently returns without recording anything, whether or not the ids are equal.
    if (affectedContext.equals(affectingContext)) {
      return;
    }
  }

  /**
   * Only the lower bound is checked.
   */
  public static boolean isValidId(long rcid) {
    return rcid >= MinimumIdValue;
  }

  // Choose a random id.
  private static long newRequestContextIdValue() {
    final Random generator = new Random();
    // nextDouble is in [0,1) and scales the span above MinimumIdValue. For example, 0.5 gives
    // about 1,000,000 + 4.61e18.
    long rcid= MinimumIdValue +
            (long)(generator.nextDouble() * (Long.MAX_VALUE - MinimumIdValue));
    return rcid;
  }

  // All valid request context ids are at least this value.
  // Works for guarding against obviously bogus request contexts.
  private static final long MinimumIdValue = 1000000;
}
