package br.org.sytabex.api;

/**
 * Locates the SytaBex web-service API at an address
 */
public class APILocator {
	private String address;

	/**
	 * @param address
	 *            URL of the API endpoint
	 */
	public APILocator(String address) {
		this.address = address;
	}

	/**
	 * @return a client of the API at this locator's address
	 */
	public ScadaBRAPI getAPI() {
		return new ScadaBRAPI(address);
	}
}
