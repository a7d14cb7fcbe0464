package com.eltetix.aster.smore;

import com.eltetix.aster.net.Function;

import java.io.IOException;

/**
 * Base class for callbacks that handle the completion of a smore file
 * operation.
 */
public abstract class SmoreOpDoneCallback implements Function.IFunc0<Void>
{
	public abstract Void invoke () throws IOException, Exception;

	/**
	 * Passing null clears the error, so hasError() returns false again.
	 */
	public void errorIs (SmoreError err)
	{
		err_ = err;
	}

	/**
	 * A null error means the operation succeeded.
	 */
	public boolean hasError ()
	{
		return (null != err_);
	}

	public SmoreError error ()
	{
		return err_;
	}

	protected SmoreError err_;
}
