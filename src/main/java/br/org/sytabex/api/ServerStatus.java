/*
 * Wraps the server state that ScadaBRAPI.getStatus parses from a reply; set at construction, then
 * only read.
 */
package br.org.sytabex.api;

import br.org.sytabex.api.constants.ServerStateCode;

/**
 * Status of the SytaBex server
 */
public class ServerStatus {
	private ServerStateCode serverState;

	public ServerStatus(ServerStateCode serverState) {
		this.serverState = serverState;
	}

	public ServerStateCode getServerState() {
		return serverState;
	}
}
