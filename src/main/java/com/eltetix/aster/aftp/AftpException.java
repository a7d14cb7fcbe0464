/*
 * Checked exception for AFTP errors, holding a message and optionally a cause.
 */
package com.eltetix.aster.aftp;

public class AftpException extends Exception
{
    public AftpException(String msg) { super(msg);}
    public AftpException(String msg, Throwable e) { super(msg,e);}
}
