package br.org.sytabex.api;

/**
 * Reply of the API's getStatus operation
 */
public class GetStatusResponse {
	private ServerStatus serverStatus;

	public GetStatusResponse(ServerStatus serverStatus) {
		this.serverStatus = serverStatus;
	}

	public ServerStatus getServerStatus() {
		return serverStatus;
	}
}
