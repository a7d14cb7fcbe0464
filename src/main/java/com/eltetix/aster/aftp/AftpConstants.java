/*
 * Bit flags for file opens, combined by bitwise or; OPEN_NONE sets none.
 */
package com.eltetix.aster.aftp;

public class AftpConstants 
{
    public static int OPEN_NONE = 0 ;
    public static int OPEN_CREATE = 0x1 ;
    public static int OPEN_TRUNCATE = 0x2 ;
    public static int OPEN_EXCLUSIVE = 0x4 ; 
    
}
