/*
 * Wraps a Tomcat installation, found at a given directory or at CATALINA_HOME, and starts or stops
 * it according to the os.name property. Both constructors store the path first. checkTomcatExists
 * then makes the path end with a separator and throws an Exception unless the expected launcher
 * file exists under bin. On Windows, start and stop run net start or net stop tomcat6 and echo the
 * output. On Linux they run the startup.sh or shutdown.sh script from bin.
 */
package br.org.sytabex.watchdog.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TomcatManager {

    /**
     * Read once per instance and matched by substring, so a system that contains neither Windows
     * nor Linux falls through every branch.
     */
    private String OS = System.getProperty("os.name");
    private String fileSeparator = System.getProperty("file.separator");

    private String tomcatPath;

    /**
     * Throws as soon as the CATALINA_HOME environment variable is unset, before any file check.
     */
    public TomcatManager() throws Exception{
        String CATALINA_HOME = System.getenv("CATALINA_HOME");
        if(CATALINA_HOME == null) throw new Exception("NO CATALINA_HOME DEFINED");

        this.tomcatPath = CATALINA_HOME;

        if(!this.checkTomcatExists()){
            throw new Exception("TOMCAT NOT FOUND");
        }
    }

    /**
     * tomcatPath must be non-null, because checkTomcatExists calls trim on it.
     */
    public TomcatManager( String tomcatPath ) throws Exception{
        this.tomcatPath = tomcatPath;

        if(!this.checkTomcatExists()){
            throw new Exception("TOMCAT NOT FOUND");
        }
    }

    /**
     * Makes tomcatPath end with a separator so that appending "bin" forms a valid path. Existence
     * is judged by bin/tomcat6.exe on Windows and by bin/startup.sh elsewhere.
     */
    private boolean checkTomcatExists() {
        if(!this.tomcatPath.trim().endsWith(File.separator)){
            this.tomcatPath = this.tomcatPath + File.separator;
        }
        File f = new File(this.tomcatPath + "bin" + fileSeparator
                + (OS.contains("Windows") ? "tomcat6.exe" : "startup.sh"));
        return f.exists();
    }

    /**
     * Always returns true, whatever the helper reports, and does nothing on a system matching
     * neither name.
     */
    public boolean start(){
        if(OS.contains("Windows")){
            this.startOnWindows();
        }else if(OS.contains("Linux")){
            this.startOnLinux();
        }
        return true;
    }

    public boolean stop(){
        if(OS.contains("Windows")){
            this.stopOnWindows();
        }else if(OS.contains("Linux")){
            this.stopOnLinux();
        }
        return true;
    }

    private boolean startOnWindows(){
        try{
            String command = "net start tomcat6";
            Process p = Runtime.getRuntime().exec(command);

            InputStream is = p.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            // Blocks until the command closes its output stream; any exception prints its stack
            // trace and yields false.
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
            is.close();

            return true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }
    private void startOnLinux(){
        // Relies on tomcatPath already ending with a separator, which both constructors ensure
        // through checkTomcatExists.
        String command = this.tomcatPath + "bin" + fileSeparator + "startup.sh";
        ProcessBuilder pb = new ProcessBuilder("konsole").command(command);
        try {
            pb.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean stopOnWindows(){
        try{
            String command = "net stop tomcat6";
            Process p = Runtime.getRuntime().exec(command);

            InputStream is = p.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
            is.close();

            return true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }
    private void stopOnLinux(){
        // Follows the same path rule as startOnLinux, with shutdown.sh in place of startup.sh.
        String command = this.tomcatPath + "bin" + fileSeparator + "shutdown.sh";
        ProcessBuilder pb = new ProcessBuilder("konsole").command(command);
        try {
            pb.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
