package br.org.sytabex.api;

import br.org.sytabex.api.constants.ServerStateCode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Client of the SytaBex web-service API, which it calls with SOAP 1.1 requests
 */
public class ScadaBRAPI {
	private static final String GET_STATUS_REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soapenv:Body><getStatus/></soapenv:Body></soapenv:Envelope>";

	private String address;

	/**
	 * @param address
	 *            URL of the API endpoint
	 */
	public ScadaBRAPI(String address) {
		this.address = address;
	}

	/**
	 * Ask the server for its status
	 * 
	 * @return the server's reply
	 * @throws Exception
	 *             if the server cannot be reached, answers with an HTTP error
	 *             or sends no known server state
	 */
	public GetStatusResponse getStatus() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address)
				.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		connection.setRequestProperty("SOAPAction", "\"\"");
		OutputStream os = connection.getOutputStream();
		os.write(GET_STATUS_REQUEST.getBytes("UTF-8"));
		os.close();

		// getInputStream throws on an HTTP error status
		InputStream is = connection.getInputStream();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document reply = factory.newDocumentBuilder().parse(is);
		is.close();
		String state = reply.getElementsByTagNameNS("*", "serverState").item(0)
				.getTextContent().trim();
		return new GetStatusResponse(new ServerStatus(ServerStateCode.valueOf(state)));
	}
}
