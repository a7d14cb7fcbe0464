/*
 * Holds the message text for a failed SMORE operation, either as passed in or built from a status
 * code. The constructors that take a Result.Status or an RpcResponseHeader.RpcStatus pass it to
 * the matching getDetailedMessage overload. That overload appends a fixed description of the code
 * after a colon.
 */
package com.eltetix.aster.smore;

import com.eltetix.aster.net.RpcResponseHeader;

public class SmoreError {
    public SmoreError(String msg) {
        errorMessage_ = msg;
    }

    /**
     * The stored text is msg + ":" + description; for example, NODE_TIMEOUT with msg "write" gives
     * "write:Node Timeout".
     */
    public SmoreError(Result.Status code, String msg) {
        errorMessage_ = getDetailedMessage(code, msg);
    }

    public SmoreError(RpcResponseHeader.RpcStatus code, String msg) {
        errorMessage_ = getDetailedMessage(code, msg);
    }


    public String getMessage() {
        return errorMessage_;
    }

    public String toString() {
        return getMessage();
    }

    /**
     * Each listed status maps to a fixed phrase; any other value falls through to "Unknown error".
     * A null code makes the switch throw NullPointerException.
     */
    private String getDescription(Result.Status code) {

        switch (code) {

            case BAD_CONFIG:
                return "Old Cluster Configuration";
            case NODE_ERROR:
                return "Node Error";
            case NODE_TIMEOUT:
                return "Node Timeout";
            case NOT_PRIMARY:
                return "Node is not primary";
            case OVERWRITE_NOT_PERMITTED:
                return "Overwrite not permitted";
            case PRIMARY:
                return "Node is primary";
            case DELAY:
                return "Delay and retry";
            case PROTOCOL_ERROR:
                return "Protocol Error";
            case OBJECT_STORE_ERROR:
                return "Smore server object store error";
            case OBJECT_NOT_FOUND:
                return "Smore object not found";

            default:
                return "Unknown error";
        }
    }

    /**
     * Maps the four listed RPC statuses; every other status becomes "Unknown Error".
     */
    private String getDescription(RpcResponseHeader.RpcStatus code) {
        switch (code) {
            case AppError:
                return "RPC App Error";
            case MethodError:
                return "RPC Method Error";
            case Timeout:
                return "RPC Timeout";
            case TransportError:
                return "Transport Error";
            default:
                return "Unknown Error";
        }
    }

    /**
     * A null message is rendered as the text "null" by the string concatenation.
     */
    private String getDetailedMessage(Result.Status code, String message) {
        String errorCodeDesc = getDescription(code);
        String exceptionMsg = message + ":" + errorCodeDesc;
        return exceptionMsg;
    }

    private String getDetailedMessage(RpcResponseHeader.RpcStatus code, String message) {
        String errorCodeDesc = getDescription(code);
        String exceptionMsg = message + ":" + errorCodeDesc;
        return exceptionMsg;
    }

    /**
     * Set only by a constructor and never changed afterwards.
     */
    private String errorMessage_;

}
