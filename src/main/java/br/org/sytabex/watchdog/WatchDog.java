/*
 * Quartz job that checks the SytaBex status through the API on each trigger and, unless it reports
 * RUNNING, stops and restarts Tomcat through the shared Main.tomcat. Main must set logger, tomcat
 * and restartRetries before the scheduler fires this job.
 */
package br.org.sytabex.watchdog;

import br.org.sytabex.api.APILocator;
import br.org.sytabex.api.ScadaBRAPI;
import br.org.sytabex.api.constants.ServerStateCode;

import java.util.logging.Level;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * WatchDog.java
 */
public class WatchDog implements Job {
	/**
	 * Static so the count survives between runs, since each execution may use a new instance; any
	 * RUNNING result resets it.
	 */
	private static int restartCount = 0;

	public WatchDog() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.quartz.Job#execute(org.quartz.JobExecutionContext)
	 */
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		// Check the status of SytaBex
		ServerStateCode status;
		try {
			// Any exception here, including a null anywhere in the status chain, becomes FAILED
			// and triggers a restart.
			ScadaBRAPI api = new APILocator(Main.API_ADDRESS).getAPI();
			status = api.getStatus().getServerStatus().getServerState();
		} catch (Exception e) {
			// Any error when calling the API counts as a failure.
			status = ServerStateCode.FAILED;
		}

		// If status is ok
		if (status.equals(ServerStateCode.RUNNING)) {
			restartCount = 0;
			Main.logger.log(Level.INFO, "SytaBex is Up and Running");
		} else {
			Main.logger.log(Level.SEVERE, "SytaBex Failed");
			try {
				restartTomcat();
			} catch (Exception e) {
				Main.logger.log(Level.SEVERE, "Tomcat Restart Failed");
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Restart Tomcat
	 */
	private static void restartTomcat() throws Exception {
		// With restartRetries 3, consecutive failures one to three each restart Tomcat, and the
		// fourth exits instead.
		if (restartCount >= Main.restartRetries) {
			Main.logger.log(Level.SEVERE, "SytaBex could not be restarted!");
			System.exit(0);
		}

		restartCount++;

		Main.logger.log(Level.SEVERE, "Restarting Tomcat [" + restartCount
				+ "]");
		Main.tomcat.stop();
		// Wait 3 seconds before re-start
		Thread.sleep(3000);
		Main.tomcat.start();
		// Wait 5 seconds
		Thread.sleep(5000);
	}
}
