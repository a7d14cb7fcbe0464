/*
 * Holds one process-wide request context id. context() returns the value last set by
 * substituteGlobalValue, or a root context created once when the class loads if none is set.
 */
package com.eltetix.aster.net;

public class AmbientRequestContext {

	public static boolean hasNondefaultContext() {
		return (ambientContext_ != null);
	}
	
	public static RequestContext.Id context() {
		if (ambientContext_ == null) {
			return defaultContext();
		} else {
			return ambientContext_;
		}
	}
	
	public static RequestContext.Id defaultContext() {
		return defaultContext_;
	}

	/**
	 * Returns the previous ambient value so a caller can restore it later; passing null makes
	 * context() fall back to the default.
	 */
	public static RequestContext.Id substituteGlobalValue(RequestContext.Id newValue) {
		RequestContext.Id oldValue = ambientContext_;
		ambientContext_ = newValue;
		return oldValue;
	}
	
	private static RequestContext.Id generateDefaultContext() {
		RequestContext.Id defaultContext = RequestContext.newRootContext();
		return defaultContext;
	}
	
	private static RequestContext.Id ambientContext_ = null;
	
	private static final RequestContext.Id defaultContext_ = generateDefaultContext();
	
}
