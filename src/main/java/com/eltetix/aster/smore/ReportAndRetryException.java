/*
 * Exception carrying a Result, with a message built from its status and optional description; the
 * string constructor leaves result() null.
 */
package com.eltetix.aster.smore;

public class ReportAndRetryException extends Exception {
	private Result result_;
	
	public ReportAndRetryException(Result result) {
		super(result.status().toString() + " " + 
		      ((result.descriptionExists()) ? ":" + result.description() : "")); 
		result_ = result;
	}
	
	public ReportAndRetryException(String msg) {
		super(msg);
	}
	
	public Result result() {
		return result_;
	}
}
