package com.eltetix.aster.smore;

/**
 * Signals a smore operation that should be retried.
 */
public class SmoreRetryOperationException extends SmoreException
{
	/**
	 * Thrown when an operation may be attempted again. The message describes the failed attempt.
	 */
	public SmoreRetryOperationException(String msg) {
		super(msg);
	}
	
	public SmoreRetryOperationException(String msg, Throwable e) {
		super(msg, e);
	}

	public SmoreRetryOperationException(Throwable e)
	{
		super(e);
	}
}
