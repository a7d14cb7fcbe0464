package com.eltetix.aster.net;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * RPC client that sends each request as an HTTP POST through a SyncHttpClient; isThreadSafe()
 * reports false even with the sync option on.
 */
public class SyncRpcClientOnHttp extends SyncRpcClient {
    public SyncRpcClientOnHttp(SyncHttpClient httpClient) {
        this.httpClient_ = httpClient;
    }

    public SyncRpcClientOnHttp(SyncHttpClient httpClient, final Boolean syncSendRpcAndRpcIdGen) {
        this.httpClient_ = httpClient;
        this.syncSendRpcAndRpcIdGen_ = syncSendRpcAndRpcIdGen;
    }

    /**
     * Returns if this SyncRpcClient is actually thread-safe or not.
     */
    public boolean isThreadSafe() {
        /**
         * Sending a request may be synchronized in this class when the option is enabled,
         * but it's still not thread-safe.
         */
        return false;
    }

    /**
     * Retry on interrupt or return to the caller. Passes the flag to the
     * underlying {@link SyncHttpClient}.
     */
    public void retryOnInterruptIs(boolean retryOnInterrupt) {
    	httpClient_.retryOnInterruptIs(retryOnInterrupt);
    }

    protected HttpResponse sendRpcRequestInternal(
            RpcService rpcService, ByteBuffer rpcRequestBuffer, Ref<SyncHttpClient.ErrorStatus> errStatus)
    		throws IOException {
        HttpRequest request = rpcHttpRequest(rpcService.name(), rpcRequestBuffer);
        if (isSyncSendRpcAndRpcIdGen()) {
            // With the option on, sends on this client go through httpClient_ one at a time,
            // holding this object's monitor.
            synchronized (this) {
                return httpClient_.sendRequest(request, errStatus);
            }
        } else {
            return httpClient_.sendRequest(request, errStatus);
        }
    }

    /**
     * Builds a POST whose body is the given buffer and whose Content-Type is
     * "application/x-asterrpc".
     */
    private HttpRequest rpcHttpRequest(String serviceName, ByteBuffer content) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.requestTypeIs(HttpRequest.RequestType.Post);
        // Service "Foo" gives the URI "/rpc/Foo/", with the trailing slash.
        httpRequest.uriIs("/rpc/" + serviceName + "/");
        httpRequest.bodyIs(content);
        httpRequest.addHeader("Content-Type", "application/x-asterrpc");
        return httpRequest;
    }

    /**
     * The HttpClient to which all I/O is delegated.
     */
    private final SyncHttpClient httpClient_;
}
