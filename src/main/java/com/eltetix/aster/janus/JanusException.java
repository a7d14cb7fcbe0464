/*
 * Checked exception for failed Janus operations, with optional message and cause.
 */
package com.eltetix.aster.janus;

public class JanusException extends Exception {
	public JanusException()
	{
		super();
	}
	public JanusException(String s)
	{
		super(s);
	} 
	public JanusException(String s,Throwable t) {
		super(s,t);
	}
	
}
