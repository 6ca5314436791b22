package br.org.sytabex.watchdog;

import br.org.sytabex.watchdog.utils.TomcatManager;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Watchdog main class
 */
public class Main {
    /**
     * Read by each WatchDog run; replaced by api.address when config.properties sets it.
     */
    public static String API_ADDRESS = "http://localhost:8080/SytaBex/services/API";
    public static String CATALINA_HOME = null;
    /**
     * Seconds between status checks; loadConfiguration rejects values below 30.
     */
    private static int period = 30;
    private static boolean fileLogging = false;
    /**
     * Consecutive restarts allowed before the watchdog exits; must be at least 1.
     */
    public static int restartRetries = 3;

    public static TomcatManager tomcat;
    private static Scheduler scheduler;
    public static Logger logger;

    /**
     * Main Method
     * 
     * @param args
     *            not used
     * 
     */
    public static void main(String[] args) {
	// Try to load Configuration
	try {
	    // Runs first because fileLogging, set here, decides how logging is configured.
	    loadConfiguration();
	} catch (Exception e) {
	    System.out.println("[ERROR] Configuration Error (config.properties)");
	    System.out.println(e.getMessage());
	    return;
	}

	// Try to Setup Logging System
	try {
	    configureLogging();
	} catch (Exception e) {
	    System.out.println("[ERROR] Logging System Error");
	    System.out.println(e.getMessage());
	    return;
	}

	// Check for Tomcat
	try {
	    // The job calls Main.tomcat, so it must exist before the scheduler starts.
	    checkAndGetTomcat();
	} catch (Exception e) {
	    System.out.println("[ERROR] Tomcat Instance Error");
	    System.out.println(e.getMessage());
	    return;
	}

	// Start the thread with the schedulated task
	try {
	    // Scheduled last because each run writes to Main.logger.
	    startScheduler();
	} catch (Exception e) {
	    System.out.println("[ERROR] Scheduler Error");
	    System.out.println(e.getMessage());
	    return;
	}

	// Everything is ok
	logger.info("SytaBex Watchdog Started");
	logger.info("Period: " + period);
    }

    /**
     * Load all properties from the configuration file to the local variables;
     * keeps the defaults if the file cannot be read
     * 
     * @throws Exception
     *             if the period or the retries value is invalid
     */
    private static void loadConfiguration() throws Exception {
	// Starting configuration properties
	File file = new File("config.properties");
	FileInputStream fis = null;
	Properties properties = new Properties();
	try {
	    // If the file is missing or unreadable, every default stays, including a null
	    // CATALINA_HOME.
	    fis = new FileInputStream(file);
	    properties.load(fis);
	    fis.close();
	} catch (Exception e) {
	    if (fis != null)
		try {
		    fis.close();
		} catch (Exception ignored) {
		}
	    System.out
		    .println("[WARNING] config.properties not found! Using default properties.");
	    return;
	}

	// Loading the properties
	String p;
	p = properties.getProperty("api.address");
	if (p != null)
	    API_ADDRESS = p;
	CATALINA_HOME = properties.getProperty("catalina.home");
	p = properties.getProperty("watchdog.period");
	if (p != null)
	    period = Integer.parseInt(p);
	if (period < 30)
	    throw new Exception("Invalid Period: must be >= 30");
	p = properties.getProperty("watchdog.retries");
	if (p != null)
	    restartRetries = Integer.parseInt(p);
	if (restartRetries < 1)
	    throw new Exception("Invalid retries value: must be > 0");

	p = properties.getProperty("watchdog.fileLogging");
	if (p != null) {
	    // Only "true" in any letter case turns file logging on; any other value turns it off.
	    if (p.toLowerCase().equals("true")) {
		fileLogging = true;
	    } else {
		fileLogging = false;
	    }
	}
    }

    /**
     * Setup the Logging System
     * 
     * @throws Exception
     */
    private static void configureLogging() throws Exception {
	logger = Logger.getLogger("br.org.sytabex.watchdog");
	if (fileLogging) {
	    // The file is named from the day the watchdog starts and keeps that name for the whole
	    // run.
	    String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
	    String fileName = "log-" + today + ".txt";
	    FileHandler fh = new FileHandler(fileName);
	    fh.setFormatter(new SimpleFormatter());
	    logger.addHandler(fh);
	}
    }

    /**
     * Get a tomcat instance, using CATALINA_HOME when it is set
     * 
     * @throws Exception
     *             if the tomcat instance cannot be created
     */
    private static void checkAndGetTomcat() throws Exception {
	// An absent or empty catalina.home falls back to the no-argument constructor.
	if (CATALINA_HOME == null || CATALINA_HOME.isEmpty()) {
	    tomcat = new TomcatManager();
	} else {
	    tomcat = new TomcatManager(CATALINA_HOME);
	}
    }

    /**
     * Start the Scheduler
     * 
     * @throws Exception
     *             if cannot start the Quartz Scheduler
     */
    private static void startScheduler() throws Exception {
	StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
	scheduler = schedulerFactory.getScheduler();

	// Info on what job will be called
	JobDetail jobDetail = new JobDetail("Watchdog", "Watchdog",
		WatchDog.class);

	// Information to when to call and how many intervals
	SimpleTrigger trigger = new SimpleTrigger("WatchdogTrigger", "Watchdog",
		SimpleTrigger.REPEAT_INDEFINITELY, period * 1000);

	// Sets up a scheduled task
	scheduler.scheduleJob(jobDetail, trigger);
	// Inicia o agendador
	scheduler.start();
    }

}
