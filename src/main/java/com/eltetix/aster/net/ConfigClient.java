package com.eltetix.aster.net;

import java.nio.ByteBuffer;

public class ConfigClient {
	/**
	 * If SYSMAN_IP is unset, server_ is null and every getConfigFromFile call fails with "server
	 * not defined".
	 */
	public ConfigClient() throws Exception {
		server_ = System.getenv("SYSMAN_IP");
		port_ = 80;
	}

	public ConfigClient(String server, int port) {
		server_ = server;
		port_ = port;
	}

	public String getConfigFromFile(String fileName) throws Exception {
		return getConfigFromFile(fileName, "US-ASCII");
	}

	public String getConfigFromFile(String fileName, String charsetName)
			throws Exception {
		String fileData = "";
		try {
			if (server_ == null || server_.length() <= 0) {
				throw new Exception("server not defined");
			}

			if (fileName == null || fileName.length() <= 0) {
				throw new IllegalArgumentException("fileName can not be empty");
			}

			/* Create the SyncHttpClient instance with specified server and port */
			SyncHttpClient syncHttpClient_ = new SyncHttpClient(server_, port_);

			/* Create the HTTP client request object with specified request details */
			HttpRequest request = new HttpRequest();
			request.uriIs("/configs/" + fileName);
			request.requestTypeIs(HttpRequest.RequestType.Get);

			/* Perform SendRequest [try MAX_RETRY times if connection to server refused] */
			Ref<SyncHttpClient.ErrorStatus> refErr = new Ref<SyncHttpClient.ErrorStatus>(SyncHttpClient.ErrorStatus.Completed);
			boolean needRetry = false;
			int retry = 0;
			HttpResponse response;
			// Only a null response with ConnRefused is retried, after a one-second sleep each
			// time. That allows at most MAX_RETRY + 1 = 11 attempts, about 10 seconds of waiting.
			do {
				/* Sleep for 1 second before retry */
				if (needRetry) {
					Thread.sleep(1000); // 1 second
					retry++;
					needRetry = false;
				}
				response = syncHttpClient_.sendRequest(request, refErr);
				if (response == null && refErr != null
						&& refErr.val().equals(SyncHttpClient.ErrorStatus.ConnRefused)) {
					needRetry = true;
				}
			} while(needRetry && (retry < MAX_RETRY)) ;

			/* Check if HTTP response is null or status code is not RequestOk */
			if (response == null) {
				throw new Exception("Failed to request " + fileName +
					" from server " + server_);
			}

			if (retry > 0) {
				System.out.println("Config file request succeeded after " + retry + " attempts");
			}
			HttpResponse.ResponseCode responseCode = response.responseCode();
			if (HttpResponse.ResponseCode.RequestOk != responseCode) {
				throw new Exception("Server " + server_ + " returned error (" +
					responseCode + ") while requesting " + fileName);
			}

			/* Store the body in fileData */
			ByteBuffer buf = response.body();
			// A response without a body yields an empty string, not an error.
			if (buf != null) {
				fileData = new String(buf.array(), charsetName);
			}

			return fileData;
		} catch (Exception e) {
			// Every failure, including the argument checks above, is rethrown as a plain Exception
			// that carries only the message.
			throw new Exception("Failed to get config from file " + fileName +
					" Reason : " + e.getMessage());
		}
	}

	private String server_;
	private int port_;
	/* Max number of retry in case connection is refused */
	private static final int MAX_RETRY = 10;
}
