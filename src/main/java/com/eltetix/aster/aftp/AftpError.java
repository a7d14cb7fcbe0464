/*
 * Holds the error text for a failed AFTP operation. The text is either taken as given or built
 * from a caller's message, a colon and a fixed description. That description comes from an AFTP
 * return code or from an RPC status. The two getDescription overloads map each code to its
 * description, and the private getDetailedMessage helpers join that description to the message.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.RpcResponseHeader;

public class AftpError
{
    private String errorMessage_;
    public AftpError(String msg)
    {
        this.errorMessage_ = msg;
    }
    
    /**
     * Builds the message from the given message and the description of the code
     * @param code
     * @param msg 
     */
    public AftpError(ReturnCode code, String msg)
    {
        // Example: code AFTP_BAD_FH with msg "read" gives "read:Bad file handle".
        errorMessage_ = getDetailedMessage(code, msg);
    }
    
    /**
     * Builds the message from the given message and the description of the code
     * @param code
     * @param msg 
     */
    public AftpError(RpcResponseHeader.RpcStatus code, String msg)
    {
        errorMessage_ = getDetailedMessage(code, msg);
    }
    
    public String getMessage()
    {
        return errorMessage_;
    }
    
    /**
     * Returns the description of an AFTP return code
     * @param code
     * @return 
     */
    public static String getDescription(ReturnCode code){
        switch (code) {
			case AFTP_PERMISSION:
			    return "Permission error";
			case AFTP_BAD_SESSION:
			    return  "Client id not recognized or already in use";
			case AFTP_REQUEST_TOO_BIG:
			    return "Request size exceeds the limits";
			case AFTP_TRANSPORT:
			    return "Transport (RPC) error";
			case AFTP_VERSMISMATCH:
			    return "Version mismatch";
			case AFTP_SERVER_REBOOTED:
			    return "AFTP server rebooted";
			case AFTP_DUPLICATE_OP:
			    return "Duplicate Operation";
			case AFTP_DELAY:
			    return "Delay requested";
			case AFTP_DOES_NOT_EXIST:
			    return "Path does not exist";
			case AFTP_EXISTS:
			    return "Path already exists";
			case AFTP_UNKNOWN:
			    return "Unknown error";
			case AFTP_PROTOCOL:
			    return "Protocol Error";
			case AFTP_BAD_FH:
			    return "Bad file handle";
			case AFTP_EASY_COWBOY:
			    return "Resource error. Client should consume less resources";
			case AFTP_COMPRESSION:
			    return "Compression error";
			case AFTP_INCOMPLETE_WRITE:
			    return "Incomplete write not supported";
			case AFTP_BAD_PATH:
			    return "Bad path";
			case AFTP_NOT_SUPPORTED:
			    return "Unsupported operation";
			default:
			    // A return code not listed above trips this assertion when assertions are enabled;
			    // otherwise the code's own string form is returned as its description.
			    assert(false): "Unknown error " + code;
			    return new String(""+code);
			}
    }
    
     /**
     * Returns the description of an RPC status
     * @param code
     * @return 
     */
    public static String getDescription(RpcResponseHeader.RpcStatus code){
        // Unlike the return-code overload, any status not listed here quietly maps to "Unknown
        // Error" with no assertion.
        switch (code) {
			case AppError:
			    return "RPC App Error";
			case MethodError:
			    return "RPC Method Error";
			case Timeout:
			    return  "RPC Timeout";
			case TransportError:
			    return "Transport Error";
			default:
			    return "Unknown Error";
			}
    }
    
    private static String getDetailedMessage(ReturnCode code, String message){
        
        String errorCodeDesc = AftpError.getDescription(code);
        // A null message shows up as the text "null" before the colon, since string concatenation
        // renders null that way.
        String exceptionMsg = message +":" +errorCodeDesc;
        return exceptionMsg;
    }
    
    private static String getDetailedMessage(RpcResponseHeader.RpcStatus code, String message){
        
        String errorCodeDesc = AftpError.getDescription(code);
        String exceptionMsg = message +":" +errorCodeDesc;
        return exceptionMsg;
    }
    
}
