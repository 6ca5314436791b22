/*
 * Checks the watchdog two ways: Main runs as a separate Java process in a temporary working
 * folder, and its output is read until an expected line appears, while WatchDog.execute runs in
 * this process against a local HTTP server. setUp builds a Tomcat home holding bin/startup.sh and
 * starts the server before each test, and tearDown stops it. The in-process tests set Main's
 * static fields (logger, API address, Tomcat manager, retries) directly and read what is logged
 * through an added handler. The server answers with the state field, so a test changes the answer
 * between checks by assigning it.
 */
package br.org.sytabex.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.org.sytabex.watchdog.utils.TomcatManager;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the watchdog's jobs: Main in its own process and working folder, WatchDog
 * against an API server on localhost
 */
public class WatchDogTest {
	/**
	 * The rule deletes the work and tomcat folders after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File work;
	private File tomcatHome;
	/**
	 * Replaced by each startServer call, which binds a new port, so apiAddress must be read again
	 * afterwards.
	 */
	private HttpServer server;
	/** State the API server answers */
	private String state = "RUNNING";

	@Before
	public void setUp() throws Exception {
		work = folder.newFolder("work");
		tomcatHome = folder.newFolder("tomcat");
		// The work folder lacks bin/startup.sh, and missingTomcatStops expects it to be reported
		// as TOMCAT NOT FOUND.
		new File(tomcatHome, "bin").mkdir();
		new File(tomcatHome, "bin/startup.sh").createNewFile();
		startServer();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test(timeout = 30000)
	public void startsOnValidConfiguration() throws Exception {
		writeConfig("catalina.home=" + tomcatHome + "\nwatchdog.period=45\napi.address="
				+ apiAddress());
		// runMain stops reading at the line holding "Period: 45", so the banner must be printed by
		// then.
		String out = runMain(null, "Period: 45");
		assertTrue(out, out.contains("SytaBex Watchdog Started"));
	}

	@Test(timeout = 30000)
	public void missingConfigurationKeepsDefaultsAndUsesCatalinaHomeVariable() throws Exception {
		// No config.properties is written here, so Main must take the Tomcat home from
		// CATALINA_HOME and the default period of 30.
		String out = runMain(tomcatHome.getPath(), "Period: 30");
		assertTrue(out, out.contains("[WARNING] config.properties not found!"));
		assertTrue(out, out.contains("SytaBex Watchdog Started"));
	}

	@Test(timeout = 30000)
	public void invalidPeriodOrRetriesStop() throws Exception {
		String error = "[ERROR] Configuration Error (config.properties)";
		// Each call overwrites config.properties and starts a new process; a period of 29 must be
		// rejected, while the default 30 is accepted.
		assertStops("watchdog.period=29", error, "Invalid Period");
		assertStops("watchdog.retries=0", error, "Invalid retries value");
	}

	@Test(timeout = 30000)
	public void missingTomcatStops() throws Exception {
		String error = "[ERROR] Tomcat Instance Error";
		assertStops("catalina.home=" + work, error, "TOMCAT NOT FOUND");
		// An empty catalina.home, with CATALINA_HOME removed by runMain, must give the
		// missing-definition reason.
		assertStops("catalina.home=", error, "NO CATALINA_HOME DEFINED");
	}

	@Test(timeout = 30000)
	public void fileLoggingWritesTheDaysLogFile() throws Exception {
		writeConfig("catalina.home=" + tomcatHome + "\nwatchdog.fileLogging=True\napi.address="
				+ apiAddress());
		runMain(null, "Period: 30");
		String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		String log = new String(Files.readAllBytes(new File(work, "log-" + today + ".txt").toPath()));
		assertTrue(log, log.contains("SytaBex Watchdog Started"));
	}

	@Test
	public void runningServerIsUp() throws Exception {
		List<String> logged = captureLog();
		// API_ADDRESS is static, so the value stays set for the tests that run after this one.
		Main.API_ADDRESS = apiAddress();
		new WatchDog().execute(null);
		assertEquals("[SytaBex is Up and Running]", logged.toString());
	}

	@Test(timeout = 60000)
	public void failedChecksRestartTomcatUntilRunning() throws Exception {
		// Each script appends its own name to bin/marks, which records how many times and in what
		// order the scripts ran.
		for (String script : new String[] { "shutdown", "startup" }) {
			File file = new File(tomcatHome, "bin/" + script + ".sh");
			Files.write(file.toPath(), ("#!/bin/sh\necho " + script + " >> \"$(dirname \"$0\")/marks\"\n")
					.getBytes());
			file.setExecutable(true);
		}
		List<String> logged = captureLog();
		Main.tomcat = new TomcatManager(tomcatHome.getPath());
		Main.restartRetries = 3;
		Main.API_ADDRESS = apiAddress();
		state = "FAILED";
		// Trace: FAILED gives restart 1; the closed port gives restart 2; RUNNING resets the
		// count; FAILED again gives restart 1, so three shutdown and startup pairs are expected.
		new WatchDog().execute(null);
		// Nothing answers on a closed port
		server.stop(0);
		new WatchDog().execute(null);
		// The new server listens on another port, which is why the address is set again.
		startServer();
		state = "RUNNING";
		Main.API_ADDRESS = apiAddress();
		new WatchDog().execute(null);
		state = "FAILED";
		new WatchDog().execute(null);
		assertEquals("[SytaBex Failed, Restarting Tomcat [1], SytaBex Failed, Restarting Tomcat [2], "
				+ "SytaBex is Up and Running, SytaBex Failed, Restarting Tomcat [1]]", logged.toString());
		String marks = new String(Files.readAllBytes(new File(tomcatHome, "bin/marks").toPath()));
		assertEquals("shutdown\nstartup\nshutdown\nstartup\nshutdown\nstartup\n", marks);
	}

	/**
	 * Start an API server on a free port that answers getStatus with the current state
	 */
	private void startServer() throws Exception {
		// Port 0 lets the system choose a free port.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The reply has no namespaces; getStatus still finds serverState because it matches any
		// namespace. The request body is not read.
		server.createContext("/API", exchange -> {
			byte[] reply = ("<Envelope><Body><getStatusResponse><serverStatus><serverState>"
					+ state + "</serverState></serverStatus></getStatusResponse></Body></Envelope>")
					.getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	/**
	 * Capture the messages that the watchdog logs from now on
	 */
	private List<String> captureLog() {
		final List<String> logged = new ArrayList<String>();
		// Logger.getLogger returns the same named logger on each call, so handlers added by
		// earlier tests stay attached, each filling only its own list.
		Main.logger = Logger.getLogger("br.org.sytabex.watchdog");
		Main.logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return logged;
	}

	private void writeConfig(String properties) throws Exception {
		Files.write(new File(work, "config.properties").toPath(), properties.getBytes());
	}

	/**
	 * Run Main, with CATALINA_HOME unset, on the given config.properties and check that it
	 * prints the error and its reason
	 */
	private void assertStops(String properties, String error, String reason) throws Exception {
		writeConfig(properties);
		String out = runMain(null, reason);
		assertTrue(out, out.contains(error) && out.contains(reason));
	}

	/**
	 * Run Main in the working folder, with CATALINA_HOME set to catalinaHome or unset,
	 * until it prints a line holding until or ends
	 *
	 * @return what it printed
	 */
	private String runMain(String catalinaHome, String until) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), Main.class.getName());
		// CATALINA_HOME is removed from the inherited environment so that the child sees only what
		// the test passes; stderr is merged into the output that is read.
		builder.directory(work).redirectErrorStream(true).environment().remove("CATALINA_HOME");
		if (catalinaHome != null)
			builder.environment().put("CATALINA_HOME", catalinaHome);
		Process process = builder.start();
		StringBuilder out = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			// The check comes before each read, so reading stops right after the line holding
			// until, or at end of output; the test timeout ends a run in which neither comes.
			while (!out.toString().contains(until) && (line = reader.readLine()) != null)
				out.append(line).append('\n');
		} finally {
			// Main keeps running as the watchdog, so the process is ended once its output has been
			// read.
			process.destroy();
		}
		return out.toString();
	}

	private String apiAddress() {
		return "http://localhost:" + server.getAddress().getPort() + "/API";
	}
}
