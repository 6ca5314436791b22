/*
 * Stand-in for the SytaBex server, which these machines lack: a plain web-service endpoint on
 * localhost:8080/SytaBex/services/API that answers the SOAP getStatus request with its own
 * server state. The state is RUNNING, or the first argument when one is given.
 * Run with: java stubs/SytaBexServer.java [STATE]; stubs/tomcat/bin/startup.sh runs it so.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

public class SytaBexServer {
	public static void main(String[] args) throws Exception {
		String state = args.length > 0 ? args[0] : "RUNNING";
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/SytaBex/services/API", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soapenv:Body><getStatusResponse><serverStatus><serverState>" + state
					+ "</serverState></serverStatus></getStatusResponse></soapenv:Body></soapenv:Envelope>")
					.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			// Only getStatus is served; any other request gets an HTTP error
			exchange.sendResponseHeaders(request.contains("getStatus") ? 200 : 500, reply.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(reply);
			}
		});
		server.start();
	}
}
