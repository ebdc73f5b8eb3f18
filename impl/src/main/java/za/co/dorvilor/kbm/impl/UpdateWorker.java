/*
 * Checks a remote update location for newer versions of the installed za.co bundles and a
 * thin-client installer, and applies bundle updates in place. The base URL is built from the
 * sarsURL environment variable, and version.json and tc-version.json are fetched over HTTP and
 * read with Jackson. Each listed module is matched to an installed bundle by symbolic-name prefix
 * and suffix, then compared with Maven's ComparableVersion. updateAll downloads every newer
 * artifact to a local folder before touching any bundle, then stops the cached za.co bundles,
 * updates, deletes the files and starts the bundles again. The cached bundle list is built once
 * per instance and shared by the stop, start and restart paths.
 */
package za.co.dorvilor.kbm.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;

import za.co.dorvilor.kbm.impl.activator.KBMImplActivator;
import za.co.dorvilor.kbm.impl.beans.ModuleVersion;
import za.co.dorvilor.kbm.impl.beans.TCVersion;
import za.co.dorvilor.kbm.impl.beans.Version;
import za.co.dorvilor.kbm.impl.inf.AppUpdateInf;

public class UpdateWorker implements AppUpdateInf {

    /**
     * Prefix that marks a bundle as one this class manages; the lookups test it with startsWith or
     * contains on the symbolic name.
     */
    private final String ZA_CO = "za.co";
    /**
     * Local staging folder for downloaded artifacts; both download targets and the paths later
     * passed to Bundle.update are built by string concatenation onto it, so it must end with a
     * separator.
     */
    private static final String UPDATE_MANAGER_FOLDER = "C:\\EasyFileEmployer\\tempFiles\\updateManager\\";
    private static final String VERSION_FILENAME = "version.json";
    private static final String TC_VERSION_FILENAME = "tc-version.json";
    private static final Logger LOG = Logger.getLogger(UpdateWorker.class.getName());

    /**
     * Lazily filled cache of za.co bundles sorted by ascending bundle id, set once by
     * getEasyFileBundles and reused afterwards, so bundles installed later are not in it.
     */
    private List<Bundle> easyFileBundles;

    private final List<String> filesNotDownloaded = new ArrayList<>();

    /**
     * Returns a mixed type: a String describing the last error seen if anything failed, otherwise
     * a Boolean that is true when at least one module on the server is newer than its installed
     * bundle.
     */
    @Override
    public Object canUpdate() {
        BundleContext bundleContext = FrameworkUtil.getBundle(KBMImplActivator.class).getBundleContext();

        ObjectMapper objectMapper = new ObjectMapper();
        // Single-element array and AtomicReference act as mutable holders because the forEach
        // lambda below can only capture effectively final locals.
        final boolean[] isUpdate = {false};
        final AtomicReference<String> errors = new AtomicReference<>();

        String updatePath = getUpdatePath();

        LOG.info("updatePath: " + updatePath);

        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(new HttpGet(updatePath + VERSION_FILENAME))) {
            if (response.getStatusLine().getStatusCode() == 200) {
                Version version = objectMapper.readValue(EntityUtils.toString(response.getEntity()), Version.class);
                version.getModuleVersions().forEach(moduleVersion -> {
                    try {
                        // Picks the first installed bundle whose symbolic name starts with za.co
                        // and ends with the module's bundle name; modules with no matching bundle
                        // are skipped without error.
                        Optional<Bundle> optionalBundle = Arrays.stream(bundleContext.getBundles()).filter(b -> b.getSymbolicName().startsWith(ZA_CO) && b.getSymbolicName().endsWith(moduleVersion.getBundle())).findFirst();
                        if (optionalBundle.isPresent()) {
                            Bundle bundle = optionalBundle.get();
                            LOG.info("Bundle found: " + bundle);
                            // The server lists versions with a -SNAPSHOT suffix, while the bundle
                            // version uses a dot before the qualifier, so the suffix is rewritten
                            // before comparing, for example 1.4.0-SNAPSHOT becomes 1.4.0.SNAPSHOT.
                            String serverVersion = moduleVersion.getCurrent().replace("-SNAPSHOT", ".SNAPSHOT");
                            boolean isNewer = compareVersions(bundle.getVersion().toString(), serverVersion);

                            LOG.info("Compare Versions: server Version " + serverVersion + " > bundle Version " + bundle.getVersion().toString() + " : " + isNewer);

                            if (isNewer) {
                                isUpdate[0] = true;
                            }
                        }
                    } catch (Exception e1) {
                        // A failure for one module is recorded but does not stop the loop; each
                        // later failure overwrites the earlier message, so only the last is
                        // returned.
                        errors.set("Error loading bundle: " + moduleVersion.getBundle() + " Version: " + moduleVersion.getCurrent());
                        LOG.severe("---- Error loading bundle: " + moduleVersion.getBundle() + " Version: " + moduleVersion.getCurrent() + ". Error:" + e1.getLocalizedMessage());
                    }
                });
            } else {
                errors.set("Error retrieving versions file at : " + updatePath + VERSION_FILENAME + " Response Code: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
                LOG.warning("Error retrieving versions file at : " + updatePath + VERSION_FILENAME + " Response Code: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
            }
        } catch (Exception e) {
            errors.set("Error retrieving versions file at : " + updatePath + VERSION_FILENAME);
            LOG.severe("Error retrieving versions file at : " + updatePath + VERSION_FILENAME + ". Error:" + e.getLocalizedMessage());
        }

        // Any recorded error wins over a detected update, so the caller gets the message instead
        // of true.
        if (errors.get() != null && !errors.get().isEmpty()) {
            return errors.get();
        }

        return isUpdate[0];
    }

    /**
     * Downloads the thin-client installer when the server version is newer than currentVersion or
     * the server sets the force flag, and reports the outcome as a message string rather than
     * throwing.
     */
    @Override
    public String checkEasyFileThinClientVersions(String currentVersion)
    {
        TCVersion version =getThinClientVersion();
        try
        {
            if(compareVersions(currentVersion , version.getApplicationVersion()) || version.isForce())
            {
                // getThinClientVersion prefixed the installer name with the update path, so that
                // prefix is stripped again here because downloadUpdateFile adds it back itself.
                if(downloadUpdateFile(version.getInstaller().replace(getUpdatePath(), "")))
                {
                    LOG.info("Downloaded Latest Thin Client. Version "+version.getApplicationVersion());
                    return "Successfully Downloaded version: "+version.getApplicationVersion();
                }
                return "Error Downloading version: "+version.getApplicationVersion();
            }

            return "Your version is up to update";

        }
        catch(Exception e)
        {
            LOG.severe("Error Downloading Latest Thin Client");
            return "Error Downloading version: "+version.getApplicationVersion();
        }
    }

    private String getLatestThinClient()
    {
        TCVersion version = getThinClientVersion();
        return version.getInstaller();
    }

    @Override
    public Version getEasyFileAppVersion() {
        Version version = getVersion();
        if(version != null && (version.getErrors() == null || version.getErrors().isEmpty()))
        {
                version.setModuleVersions(new ArrayList<>());
        }
        return version;
    }

    /**
     * Fetches tc-version.json and returns it with the installer turned into a full URL by
     * prefixing the update path; on a non-200 status or any exception it returns an otherwise
     * empty TCVersion carrying only an error message.
     */
    @Override
    public TCVersion getThinClientVersion() {
        ObjectMapper objectMapper = new ObjectMapper();
        String updatePath = getUpdatePath();
        LOG.info("getThinClientVersion: updatePath: " + updatePath);

        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(new HttpGet(updatePath + TC_VERSION_FILENAME)))
        {
            LOG.info("Status Code = " + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200)
            {
                TCVersion version = objectMapper.readValue(EntityUtils.toString(response.getEntity()), TCVersion.class);
                // Example: update path ending in bundles/ and installer setup.exe gives an
                // installer value ending in bundles/setup.exe.
                version.setInstaller(updatePath + version.getInstaller());
                return version;
            }
            else
            {
                String errorMessage = "Error retrieving " + VERSION_FILENAME + ". " + "Response Code: " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase();
                LOG.warning(errorMessage);
                TCVersion version = new TCVersion();
                version.setError(errorMessage);
                return version;
            }
        }
        catch (Exception e)
        {
            LOG.severe( "Error retrieving " + TC_VERSION_FILENAME + ": " + e);
            TCVersion version = new TCVersion();
            version.setError("Error retrieving " + TC_VERSION_FILENAME + ": " + e);
            return version;
        }
    }

    /**
     * Fetches version.json and returns it normalised for display; failures are reported through
     * the returned object's error list instead of exceptions.
     */
    @Override
    public Version getVersion() {
        // Fills the bundle cache on the first call so the stop and start order is captured before
        // any update changes the framework.
        if (easyFileBundles == null) {
            //Get ordered bundles on first load
            getEasyFileBundles();
        }

        ObjectMapper objectMapper = new ObjectMapper();
        Version version = new Version();
        String updatePath = getUpdatePath();
        LOG.info("getVersion: updatePath: " + updatePath);

        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(new HttpGet(updatePath + VERSION_FILENAME))) {
            LOG.info("Status Code = " + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200) {
                version = objectMapper.readValue(EntityUtils.toString(response.getEntity()), Version.class);
                // canUpdate fetches version.json a second time; because it returns an error String
                // on failure, Boolean.TRUE.equals turns that case into false.
                version.setUpdateAvailable(Boolean.TRUE.equals(canUpdate()));
                // Dots are stripped from the build version, so 1.2.3 becomes 123.
                version.setBuildVersion(version.getBuildVersion().replace(".", ""));
                // Module versions are rewritten to the .SNAPSHOT form so they compare directly
                // with installed bundle versions.
                version.getModuleVersions().forEach(mv -> mv.setCurrent(mv.getCurrent().replace("-SNAPSHOT", ".SNAPSHOT")));
            } else {
                LOG.warning("Error retrieving " + VERSION_FILENAME + " " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
                version.getErrors().add("Error retrieving " + VERSION_FILENAME);
            }
        } catch (HttpHostConnectException e) {
            LOG.severe("Error retrieving " + VERSION_FILENAME + ": " + e);
            version.getErrors().add("Error. Update Manager disabled. Cannot retrieve update information!");
        } catch (Exception e) {
            LOG.severe("Error retrieving " + VERSION_FILENAME + ": " + e);
            version.getErrors().add("Error retrieving " + VERSION_FILENAME);
        }
        return version;
    }


    /**
     * Returns a map holding either an errors entry, or a versions entry plus a bundlesUpdated
     * count; each value is its payload wrapped in a one-element list.
     */
    @Override
    public Map<String, List<Object>> updateAll() {
        //Download all files that needs updating
        //Stop all required bundles
        //Update Bundles that needs updating
        //Start Bundles
        //Clean up downloaded files
        Map<String, List<Object>> updateBundle = new HashMap<>();
        List<ModuleVersion> moduleVersions = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Entries come back in descending bundle id order, and that order is kept by the loops
        // below.
        Map<ModuleVersion, Bundle> versionsToUpdate = getVersionsToUpdate();
        // Maps each module's bundle name to the local path of its downloaded artifact, used later
        // to feed Bundle.update.
        Map<String, String> downloaded = new HashMap<>();
        for (ModuleVersion version : versionsToUpdate.keySet()) {
            String fileName = getFileNameForModuleVersion(version);
            if (downloadUpdateFile(fileName)) {
                downloaded.put(version.getBundle(), UPDATE_MANAGER_FOLDER + fileName);
                LOG.info("Downloaded " + fileName);
            } else {
                errors.add("Error downloading file: " + getUpdatePath() + fileName);
            }
        }
        int bundlesUpdated = 0;
        // Bundles are only stopped and updated when every download succeeded, so a failed download
        // leaves the running framework untouched.
        if (errors.isEmpty()) {
            // Stops all cached za.co bundles, not just those being updated, highest id first.
            stopBundles();
            for (Map.Entry<ModuleVersion, Bundle> entry : versionsToUpdate.entrySet()) {
                ModuleVersion version = entry.getKey();
                Bundle bundle = entry.getValue();

                String bundleUrl = downloaded.get(version.getBundle());
                try {
                    if (isBundleStopped(bundle)) {
                        LOG.info("Stopping bundle: " + bundle.getSymbolicName());
                        bundle.stop();
                    }
                } catch (BundleException e) {
                    errors.add("Error stopping bundle: " + version.getBundle() + " Version " + version.getCurrent());
                    LOG.severe("---- Error stopping bundle: " + version.getBundle() + " Version " + version.getCurrent() + ". Error:" + e.getLocalizedMessage());
                }

                try {
                    LOG.info("Updating bundle: " + version.getBundle());
                    // Replaces the bundle's content with the downloaded file; the 2000 ms pause
                    // after each update gives the framework time before the next bundle is
                    // handled.
                    bundle.update(Files.newInputStream(Paths.get(bundleUrl)));
                    TimeUnit.MILLISECONDS.sleep(2000);

                } catch (BundleException | InterruptedException | IOException e) {
                    errors.add("Error updating bundle: " + version.getBundle() + " Version: " + version.getCurrent());
                    LOG.severe("---- Error updating bundle: " + version.getBundle() + " Version: " + version.getCurrent() + ". Error:" + e.getLocalizedMessage());
                }
                LOG.info("Adding " + version + " to moduleVersion:");
                // The module is recorded and counted even when its update failed; any such failure
                // still makes the final result an errors entry instead.
                moduleVersions.add(version);
                bundlesUpdated++;
                // The staged artifact is deleted right after its bundle is processed, whether or
                // not the update succeeded.
                LOG.info("Deleted :" + bundleUrl + " returned " + deleteArtifact(bundleUrl));
            }
            // Starts all cached bundles in ascending id order, the reverse of the stop order.
            startBundles();
        }
        LOG.info("errors size: " + errors.size());
        if(!errors.isEmpty())
        {
            // The whole error list is wrapped as a single element, so callers read errors.get(0)
            // as a List of strings.
            updateBundle.put("errors", Collections.singletonList(errors));
        }
        else
        {
            updateBundle.put("versions", Collections.singletonList(moduleVersions));
            updateBundle.put("bundlesUpdated", List.of(bundlesUpdated));
        }
        return updateBundle;
    }

    /**
     * Treats RESOLVED and INSTALLED as stopped; a null bundle counts as not stopped.
     */
    private boolean isBundleStopped(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        int state = bundle.getState();
        return state == Bundle.RESOLVED || state == Bundle.INSTALLED;
    }

    /**
     * Any state other than ACTIVE, including STARTING, counts as not started; a null bundle counts
     * as not started.
     */
    private boolean isBundleNotStarted(Bundle bundle) {
        if (bundle == null) {
            return true;
        }
        int state = bundle.getState();
        return state != Bundle.ACTIVE;
    }

    /**
     * Stops bundles from highest to lowest bundle id, the reverse of installation order, so
     * bundles installed later are stopped before those installed earlier; a failure for one bundle
     * is logged and the rest still stop.
     */
    private void stopBundles() {
        getEasyFileBundles().stream().sorted(Comparator.comparing(Bundle::getBundleId).reversed()).toList().forEach((Bundle bundle) -> {
            try {
                LOG.info("Stopping bundle: " + bundle.getSymbolicName());
                bundle.stop();
            } catch (BundleException e) {
                LOG.severe("---- Error stopping bundle: " + bundle.getSymbolicName() + ". Error:" + e.getMessage());
            }
        });
    }

    /**
     * Starts bundles from lowest to highest id and, after each start call, polls every 500 ms
     * until the bundle is ACTIVE before moving to the next, so each bundle is running before any
     * installed after it starts.
     */
    private void startBundles() {
        getEasyFileBundles().stream().sorted(Comparator.comparing(Bundle::getBundleId)).toList().forEach((Bundle bundle) -> {
            try {
                LOG.info("Starting bundle: " + bundle.getSymbolicName());
                bundle.start();
                while (isBundleNotStarted(bundle)) {
                    TimeUnit.MILLISECONDS.sleep(500);
                    LOG.info("Bundle still starting: " + bundle.getSymbolicName());
                }
            } catch (BundleException | InterruptedException e) {
                LOG.severe("---- Error starting bundle: " + bundle.getSymbolicName() + ". Error:" + e.getMessage());
            }
        });
    }

    private String restartBundle(String bundleName) {
        Optional<Bundle> bundleOptional = getEasyFileBundles().stream().filter(b -> b.getSymbolicName().contains(ZA_CO) && b.getSymbolicName().contains(bundleName)).findFirst();
        if (bundleOptional.isPresent()) {
            Bundle bundle = bundleOptional.get();
            try {
                LOG.info("Stopping bundle: " + bundle.getSymbolicName());
                bundle.stop();
                while (!isBundleStopped(bundle)) {
                    TimeUnit.MILLISECONDS.sleep(1000);
                }
            } catch (BundleException | InterruptedException e) {
                LOG.severe("---- Error stopping bundle: " + bundle.getSymbolicName() + ". Error:" + e.getMessage());
                return "Error stopping bundle: " + bundle.getSymbolicName() + ". Error:" + e.getMessage();
            }

            try {
                LOG.info("Starting bundle: " + bundle.getSymbolicName());
                bundle.start();
                while (isBundleNotStarted(bundle)) {
                    TimeUnit.MILLISECONDS.sleep(1000);
                }
            } catch (BundleException | InterruptedException e) {
                LOG.severe("---- Error starting bundle: " + bundle.getSymbolicName() + ". Error:" + e.getMessage());
                return "Error starting bundle: " + bundle.getSymbolicName() + ". Error:" + e.getMessage();

            }
        }
        return null;
    }

    /**
     * Full restart of every cached za.co bundle, reusing the same reverse-then-forward id ordering
     * as updateAll.
     */
    @Override
    public void restartBundles() {
        stopBundles();

        startBundles();
    }

    /**
     * Builds the set of modules whose server version is newer than the installed bundle, paired
     * with that bundle, ordered by descending bundle id.
     */
    private Map<ModuleVersion, Bundle> getVersionsToUpdate() {
        Map<ModuleVersion, Bundle> versionsToUpdate = new HashMap<>();
        BundleContext bundleContext = FrameworkUtil.getBundle(KBMImplActivator.class).getBundleContext();

        Version version = getVersion();
        // When getVersion reported errors, no modules are considered and an empty map is returned.
        if(version != null && (version.getErrors() == null || version.getErrors().isEmpty())) {
            version.getModuleVersions().forEach(mv -> {
                try {
                    Optional<Bundle> optionalBundle = Arrays.stream(bundleContext.getBundles()).filter(b -> b.getSymbolicName().startsWith(ZA_CO) && b.getSymbolicName().endsWith(mv.getBundle())).findFirst();
                    if (optionalBundle.isPresent()) {
                        Bundle bundle = optionalBundle.get();
                        LOG.info("Bundle found: " + bundle);
                        boolean isNewer = compareVersions(bundle.getVersion().toString(), mv.getCurrent().replace("-SNAPSHOT", ".SNAPSHOT"));
                        if (isNewer) {
                            versionsToUpdate.put(mv, bundle);
                        }
                    }
                } catch (Exception ex) {
                    LOG.severe("---- Error finding bundle: " + mv.getBundle() + " Version: " + mv.getCurrent() + ". Error:" + ex.getLocalizedMessage());
                }
            });
        }
        // Collecting into a LinkedHashMap keeps the sorted order; a plain HashMap would lose it.
        // Example: bundles with ids 12, 40 and 7 come out as 40, 12, 7.
        return versionsToUpdate.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.comparing(Bundle::getBundleId, Comparator.reverseOrder())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * Derives the artifact base URL from the sarsURL environment variable by replacing
     * SubmissionChannel/call with bundles/, so a value ending in SubmissionChannel/call becomes
     * one ending in bundles/. The variable must be set, since replace is called on it directly.
     */
    private String getUpdatePath() {
        String sarsUrl = System.getenv("sarsURL");
        sarsUrl = sarsUrl.replace("SubmissionChannel/call", "bundles/");
        return sarsUrl;
    }

    private void addVersionError(Version version, String error) {
        if (version.getErrors() == null) {
            version.setErrors(new ArrayList<>());
        }
        version.getErrors().add(error);
    }

    /**
     * Builds the za.co bundle list once, sorted by ascending bundle id, and returns the cached
     * list on every later call.
     */
    private List<Bundle> getEasyFileBundles() {
        if (easyFileBundles == null) {
            BundleContext bundleContext = FrameworkUtil.getBundle(KBMImplActivator.class).getBundleContext();
            easyFileBundles = Arrays.stream(bundleContext.getBundles()).filter(b -> b.getSymbolicName().contains(ZA_CO)).sorted(Comparator.comparing(Bundle::getBundleId)).collect(Collectors.toList());
            LOG.info("Retrieved EasyFile Bundles order");
        }
        return easyFileBundles;
    }

    private List<Long> getAllBundleIds(){
        BundleContext bundleContext = FrameworkUtil.getBundle(KBMImplActivator.class).getBundleContext();
        return Arrays.stream(bundleContext.getBundles()).filter(b -> b.getSymbolicName().contains(ZA_CO)).map(Bundle::getBundleId).collect(Collectors.toList());
    }

    /**
     * True only when the server version is strictly greater under Maven ordering: bundle 1.2.0
     * against server 1.3.0 gives true, while equal versions or an older server give false.
     */
    private boolean compareVersions(String bundleVersion, String serverVersion) {
        ComparableVersion bundle = new ComparableVersion(bundleVersion);
        ComparableVersion server = new ComparableVersion(serverVersion);
        return server.compareTo(bundle) > 0;
    }

    /**
     * Rebuilds the server-side artifact name: the bundle name, a dash, the version with .SNAPSHOT
     * turned back into -SNAPSHOT, then getType() appended as is; bundle core at 1.4.0.SNAPSHOT
     * gives core-1.4.0-SNAPSHOT followed by the type.
     */
    private String getFileNameForModuleVersion(ModuleVersion version) {
        return version.getBundle() + "-" + version.getCurrent().replace(".SNAPSHOT", "-SNAPSHOT") + version.getType();
    }

    /**
     * Copies the file at update path plus fileName into the staging folder under the same name,
     * returning false if the folder cannot be made or any I/O step fails.
     */
    private boolean downloadUpdateFile(String fileName) {
        if (createDownloadFolderIfNotExist()) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(UPDATE_MANAGER_FOLDER + fileName);
                 ReadableByteChannel readableByteChannel = Channels.newChannel(new URL(getUpdatePath() + fileName).openStream())) {

                FileChannel fileChannel = fileOutputStream.getChannel();
                // The source channel wraps a blocking stream, so transferFrom keeps copying until
                // the stream ends; Long.MAX_VALUE only sets no practical size limit.
                fileChannel.transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
                return true;
            } catch (IOException e) {
                LOG.severe("Malformed: " + e.getMessage());
                return false;
            }

        }
        return false;
    }

    /**
     * Deletes a staged file and reports success as a boolean; failures are logged, not thrown.
     */
    private boolean deleteArtifact(String fileName) {
        try {
            Files.delete(Paths.get(fileName));
            return true;
        } catch (IOException e) {
            LOG.severe("Unable to delete " + fileName);
        }
        return false;
    }

    /**
     * mkdir creates only the last folder level, so it returns false when a parent is missing, and
     * then no download is attempted.
     */
    private boolean createDownloadFolderIfNotExist() {
        File directory = new File(UPDATE_MANAGER_FOLDER);
        if (!directory.exists())
            return directory.mkdir();
        return true;
    }
}
