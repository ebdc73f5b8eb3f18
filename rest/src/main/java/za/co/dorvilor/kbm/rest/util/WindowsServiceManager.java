/*
 * Restarts a Windows service by launching a VBScript through cmd.exe, whose job (per its name) is
 * to run with administrator rights, and logs the child process's output and exit code.
 * restartService is the entry point; it logs and rethrows failures from restartServiceAsAdmin,
 * which runs the script via executeCommand. executeCommand blocks until the child process exits.
 */
package za.co.dorvilor.kbm.rest.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsServiceManager {

    private static final Logger LOG = Logger.getLogger(WindowsServiceManager.class.getName());
    private static final String SERVICE_NAME = "EasyFileServer";
    /**
     * Absolute path to an nssm.exe inside the Karaf installation directory.
     */
    private static final String COMMAND = "C:\\EasyFileEmployer\\App\\EasyFileServer\\karaf\\win64\\nssm.exe";

    public static void restartService() throws IOException, InterruptedException {
        try {
            restartServiceAsAdmin();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            // Rethrowing the caught Exception still compiles against the declared throws clause,
            // because only IOException, InterruptedException or unchecked exceptions can reach
            // here.
            throw e;
        }
    }

    public static void restartServiceAsAdmin() throws IOException, InterruptedException {
        LOG.info("restartServiceAsAdmin");
        // The script path is relative, so it resolves against the JVM's working directory.
        // //nologo suppresses the cscript banner.
        executeCommand("cscript //nologo .\\bin\\runAsAdmin.vbs");
    }

    private static void stopService() throws IOException, InterruptedException {
        LOG.info("Stopping service: " + SERVICE_NAME);
        executeCommand("net stop " + SERVICE_NAME);
    }

    private static void startService() throws IOException, InterruptedException {
        LOG.info("Starting service: " + SERVICE_NAME);
        executeCommand("net start " + SERVICE_NAME);
    }

    /**
     * Reads standard output to end of stream, then standard error, then waits for exit. The exit
     * code is only logged, so a non-zero exit does not throw, and the method always returns null.
     */
    private static String executeCommand(String command) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/c", command);
        Process process = processBuilder.start();
        LOG.info("executeCommand: " + command);
        LOG.info("Process info: " + process.info());

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            LOG.info("in input stream");
            String line;
            while ((line = reader.readLine()) != null) {
                LOG.info(line);
            }
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            LOG.info("in error stream");
            String line;
            while ((line = reader.readLine()) != null) {
                LOG.warning(line);
            }
        }

        int exitCode = process.waitFor();
        LOG.info("Process waitfor: " + exitCode);

        return null;
    }

    /**
     * Allows running the restart outside OSGi; errors are printed rather than rethrown.
     */
    public static void main(String[] args) {
        try {
            restartService();
            System.out.println("Service restarted successfully.");
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
