/*
 * Sends Janus RPCs over an HTTP-backed RpcClient to one server address. Each operation fills a
 * request, allocates an Rpc from a JanusSvc client stub, applies the shared timeout, sends the
 * call, and passes the RPC status and result to processResponse. processResponse turns a transport
 * failure or a non-OK result into JanusException, and a BAD_CONFIG result into BadConfigException,
 * which JanusClient handles by refreshing its config and trying again. close releases the
 * HttpClient, and the other operations assert that it is still open.
 */
package com.eltetix.aster.janus;

import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.net.HttpClient;
import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.net.RpcClient;
import com.eltetix.aster.net.RpcClientOnHttp;
import com.eltetix.aster.net.RpcResponseHeader;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class JanusOpAgent {
  
  private HttpClient httpClient_;
  private RpcClient rpcClient_;
  /**
   * Per-call timeout in milliseconds, taken from the system property
   * com.eltetix.aster.janus.rpcTimeoutSecs, which is given in seconds; the default of 30 becomes
   * 30000.
   */
  private int timeoutMSecs_;

  private static Logger Log = Logger.getLogger(JanusOpAgent.class);

  public JanusOpAgent(EventDriver ed, String janusServerIp, short janusServerPort) 
    throws UnknownHostException {
    httpClient_ = new HttpClient(ed,janusServerIp, janusServerPort);
    rpcClient_ = new RpcClientOnHttp(httpClient_);
    timeoutMSecs_ = 1000*Integer.getInteger("com.eltetix.aster.janus.rpcTimeoutSecs",30);
  }

/*
 * Add group to cluster
 */
public void addGroup(String groupId, ConfigInfo configInfo,String serviceName)
throws JanusException {

	int retry=0;
	Rpc<AddGroupRequest,AddGroupResponse> rpc = null;
	try {
		AddGroupRequest request = new AddGroupRequest();
		AddGroupResponse response = null;

		request.serviceNameIs(serviceName);
		GroupInfo groupInfo = request.groupInfoMutable();
		groupInfo.idIs(groupId);
		groupInfo.goalReplicationFactorIs(JanusConstants.DEFAULT_RF);
		
		// Make request
		JanusSvc janusService = JanusSvc.clientStub(rpcClient_);
		rpc = janusService.addGroupAllocateRpc();
		// Carries the caller's cached config version; when the result comes back BAD_CONFIG,
		// JanusClient refreshes its config and calls again with the newer version.
		request.lastKnownConfigVersionIs(
				configInfo.lastKnownConfigVersion());
		rpc.timeoutMsecsIs(timeoutMSecs_);
		rpc.requestIs(request);
		
		janusService.addGroup(rpc);
	} catch (Exception e) {
		throw new JanusException("addGroup failure:",e);
	}
	assert (null != rpc);
	AddGroupResponse response = rpc.response();

	processResponse(rpc, null == response ? null : response.result());
}
/*
 * Fetch latest config from janus
 */
public ConfigInfo fetchLatestConfig(String serviceName) throws JanusException {
	assert(!isClosed()): "This client was already closed";
	ConfigRequest request = new ConfigRequest();
	ConfigResponse response = new ConfigResponse();
	Rpc<ConfigRequest,ConfigResponse> rpc = null;
	request.serviceNameIs(serviceName);

	// Make request
	JanusSvc janusService = JanusSvc.clientStub(rpcClient_);
	try {

		rpc = janusService.configAllocateRpc();
		rpc.timeoutMsecsIs(timeoutMSecs_);
		rpc.requestIs(request);

		janusService.config(rpc);
		response = rpc.response();
	} catch (Exception e) {
		throw new JanusException("fetchLatestConfig failure:",e);
	}
	assert (null!=rpc);
	processResponse(rpc, null == response ? null : response.result());
	// The config is read only after processResponse has accepted both the RPC status and the
	// result status.
	return response.configInfo();
}

/**
 * Setting the field to null makes a second call do nothing and marks the agent as closed for the
 * isClosed assertions.
 */
public void close() throws IOException {
	if (null != httpClient_) {
		httpClient_.close();
		httpClient_ = null;
	}
}
private boolean isClosed() {
	return null == httpClient_;
}
/**
 * Returns true so it can sit inside an assert; the warning appears only when assertions are
 * enabled.
 */
private boolean finalizeAssertion() {
	if (!isClosed()) {
		final String msg = "This object was not explicitly closed";
		Log.warn(msg);
	}
	return true;
}
@Override
protected void finalize() throws Throwable {
	assert finalizeAssertion();
	close();
}
/*
 * List all registered services
 */
public Vector<String> listServices(ConfigInfo configInfo) throws JanusException {
	assert(!isClosed()): "This client was already closed";
	ListServicesRequest request = new ListServicesRequest();
	ListServicesResponse response = new ListServicesResponse();

	// Make request
	JanusSvc janusService = JanusSvc.clientStub(rpcClient_);
	Rpc<ListServicesRequest,ListServicesResponse> rpc;
	try {

		rpc = janusService.listServicesAllocateRpc();
		rpc.timeoutMsecsIs(timeoutMSecs_);
		rpc.requestIs(request);

		janusService.listServices(rpc);
		
	} catch (Exception e) {
		throw new JanusException("listServices failure:", e);
	}
	response = rpc.response();
	processResponse(rpc, null == response ? null : response.result());
	return response.names();
}
/**
 * Reports a node's group information to janus
 * cloneFrom's nodeinfo in 
 * see NodeInfo::cloneFrom());
 * @throws JanusException
 */
public void reportNode(ConfigInfo configInfo, String svcName, ConfigNodeInfo nodeInfo,String groupId) 
throws JanusException {
	assert(!isClosed()): "This client was already closed";
	ReportNodeRequest request = new ReportNodeRequest();
	ReportNodeResponse response = new ReportNodeResponse();

	// Make request
	JanusSvc janusService = JanusSvc.clientStub(rpcClient_);
	Rpc<ReportNodeRequest,ReportNodeResponse> rpc;
	try {
		request.serviceNameIs(svcName);
		// The request carries the config version, so a stale version can come back as BAD_CONFIG,
		// which the retry loop in JanusClient handles.
		request.lastKnownConfigVersionIs(
				configInfo.lastKnownConfigVersion());
		request.nodeInfoMutable().cloneFrom(nodeInfo);
		request.groupIdIs(groupId);
		rpc = janusService.reportNodeAllocateRpc();
		rpc.timeoutMsecsIs(timeoutMSecs_);
		rpc.requestIs(request);

		janusService.reportNode(rpc);

	} catch (Exception e) {
		throw new JanusException("reportNode failure:",e);
	}
	response = rpc.response();

	processResponse(rpc, null == response ? null : response.result());
}
/**
 * The checks run in order: a non-Ok RPC status raises JanusException with the error reason before
 * the result is examined; then BAD_CONFIG raises BadConfigException; then any other non-OK status
 * raises JanusException naming that status.
 */
private void processResponse(Rpc rpc,Result result)  
throws JanusException, BadConfigException {

	if(RpcResponseHeader.RpcStatus.Ok != rpc.responseStatus())
		throw new JanusException("RPC Error: " + 
				rpc.responseErrorReason());

	if(result.status() == Result.Status.BAD_CONFIG)
		throw new BadConfigException();

	if (result.status() != Result.Status.OK) {
		throw new JanusException("Error process Janus request "+ 
				result.status());
	}


}
}
