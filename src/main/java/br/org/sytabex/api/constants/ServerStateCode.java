package br.org.sytabex.api.constants;

/**
 * Server states that the SytaBex API reports
 */
public enum ServerStateCode {
	RUNNING, FAILED
}
