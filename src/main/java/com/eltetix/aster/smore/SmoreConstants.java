/*
 * Shared SMORE constants: the Janus service name, an RPC mode value, and buffer sizes of 1024
 * bytes and 524288 bytes (512 KiB) per request.
 */
package com.eltetix.aster.smore;

public class SmoreConstants {
	//Janus interface
	public static final String JANUS_SMORE_SERVICE = "Smore";
	
	public static final int RPC_ON_HTTP = 1;

	//Default read and write buffer sizes
	public static final int DEFAULT_SMALLEST_STREAM_BUFFER = 1 << 10;
	
	public static final int DATA_PER_REQUEST = 1 << 19;
	public static final int DEFAULT_STREAM_READ_BUFFER = DATA_PER_REQUEST;
	public static final int DEFAULT_STREAM_WRITE_BUFFER = DATA_PER_REQUEST;
}
