/*
 * Exposes a JAX-RS resource, rooted at "/" with CORS open to all origins, whose GET endpoints
 * mostly look up the AppUpdateInf OSGi service through getAppUpdateInf and turn its results into
 * responses. Most endpoints catch any exception and answer 500 with the exception as the entity,
 * and results that carry errors are mapped to 500 too. The get endpoint reads bundles straight
 * from the framework. getIHSServer maps an environment variable to a value from a classpath
 * properties file via readPropertiesIntoMap. restartEasyFileServer delegates to
 * WindowsServiceManager.
 */
package za.co.dorvilor.kbm.rest.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.rs.security.cors.CrossOriginResourceSharing;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import za.co.dorvilor.kbm.impl.activator.KBMImplActivator;
import za.co.dorvilor.kbm.impl.beans.TCVersion;
import za.co.dorvilor.kbm.impl.beans.Version;
import za.co.dorvilor.kbm.impl.inf.AppUpdateInf;
import za.co.dorvilor.kbm.rest.SimplifiedBundleBean;
import za.co.dorvilor.kbm.rest.inf.KarafBundleManagerRESTInf;
import za.co.dorvilor.kbm.rest.util.WindowsServiceManager;

@CrossOriginResourceSharing(
        allowAllOrigins = true
)
@Path("/")
public class KarafBundleManagerRESTImpl implements KarafBundleManagerRESTInf {

    /**
     * Manifest header whose value is copied into each SimplifiedBundleBean by get().
     */
    final String UPDATE_PATH = "UpdatePath";
    /**
     * Substring matched against bundle symbolic names to pick out the application's own bundles.
     */
    final String ZA_CO = "za.co";
    /**
     * Classpath resource name, resolved by this class's class loader in readPropertiesIntoMap.
     */
    private static final String APP_PROPERTIES_PATH = "env.properties";
    private static final Logger LOG = Logger.getLogger(KarafBundleManagerRESTImpl.class.getName());

    @Override
    @Path("/updateAll")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAll() {
        try {

            AppUpdateInf appUpdateInf = getAppUpdateInf();

            Map<String, List<Object>> result = appUpdateInf.updateAll();

            return Response.ok().entity(result).build();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            // Failures from the service call or the lookup end up here, so a missing AppUpdateInf
            // service also yields a 500.
            return Response.serverError().entity(e).build();
        }

    }

    /**
     * Uses the bundle context of the bundle holding KBMImplActivator, not this class's bundle, and
     * returns whichever AppUpdateInf service the framework ranks first. If none is registered the
     * reference is null, and the resulting failure surfaces in the calling endpoint's catch block.
     */
    private static AppUpdateInf getAppUpdateInf() {
        BundleContext bundleContext = FrameworkUtil.getBundle(KBMImplActivator.class).getBundleContext();

        ServiceReference<AppUpdateInf> sr = bundleContext.getServiceReference(AppUpdateInf.class);
        return bundleContext.getService(sr);
    }

    @Override
    @Path("/get")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get() {
        try {
            BundleContext bundleContext = FrameworkUtil.getBundle(KBMImplActivator.class).getBundleContext();
            // Collecting to a Set drops duplicates, and the list built from it is then sorted by
            // name so the response order is stable.
            Set<Bundle> bundles = Arrays.stream(bundleContext.getBundles())
                    .filter(bundle -> bundle.getSymbolicName().contains(ZA_CO))
                    .collect(Collectors.toSet());
            List<SimplifiedBundleBean> simplifiedBundleBeans = new ArrayList<>();
            // The UpdatePath header value is null for bundles whose manifest lacks it.
            bundles.forEach(bundle -> simplifiedBundleBeans.add(new SimplifiedBundleBean(bundle.getSymbolicName(), bundle.getVersion().toString(), bundle.getHeaders().get(UPDATE_PATH))));
            simplifiedBundleBeans.sort(Comparator.comparing(SimplifiedBundleBean::getName));
            LOG.info("get retrieved " + simplifiedBundleBeans.size());
            return Response.ok().entity(simplifiedBundleBeans).build();
        } catch (Exception e) {
            return Response.serverError().entity(e).build();
        }

    }

    @Override
    @Path("/getVersion")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVersion() {
        try {

            AppUpdateInf appUpdateInf = getAppUpdateInf();

            Version version = appUpdateInf.getVersion();

            // Three outcomes: an empty error list gives 200 with the module versions, a non-empty
            // list gives 500 with the errors, and a null version or null error list gives 500 with
            // a fixed message.
            if (version != null && version.getErrors() != null && version.getErrors().isEmpty()) {
                LOG.info("getVersion retrieved: " + version.getModuleVersions().size() + " module versions");
                return Response.ok().entity(version.getModuleVersions()).build();
            } else if (version != null && version.getErrors() != null && !version.getErrors().isEmpty()) {
                return Response.serverError().entity(version.getErrors()).build();
            } else {
                return Response.serverError().entity("Could not retrieve versions.").build();
            }
        } catch (Exception e) {
            return Response.serverError().entity(e).build();
        }
    }

    @Override
    @Path("/canUpdate")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response canUpdate() {
        try {
            AppUpdateInf appUpdateInf = getAppUpdateInf();
            Object canUpdate = appUpdateInf.canUpdate();
            return Response.ok().entity(canUpdate).build();
        } catch (Exception e) {
            return Response.serverError().entity(e).build();
        }
    }

    @Override
    @Path("/getEasyFileAppVersion")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEasyFileAppVersion() {
        try {
            AppUpdateInf appUpdateInf = getAppUpdateInf();
            Version easyFileAppVersion = appUpdateInf.getEasyFileAppVersion();
            LOG.info("EasyFileAppVersion: " + easyFileAppVersion);

            // Only a non-empty error list is a failure. A null version, or one with null errors,
            // still returns 200.
            if (easyFileAppVersion != null && easyFileAppVersion.getErrors() != null && !easyFileAppVersion.getErrors().isEmpty()) {
                return Response.serverError().entity(easyFileAppVersion.getErrors()).build();
            } else {
                return Response.ok().entity(easyFileAppVersion).build();
            }
        } catch (Exception e) {
            return Response.serverError().entity(e).build();
        }
    }

    @Override
    @Path("/getThinClientVersion")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getThinClientVersion() {
        try {
            AppUpdateInf appUpdateInf = getAppUpdateInf();

            TCVersion version = appUpdateInf.getThinClientVersion();
            LOG.info("Thin Client Application Version: " + version);
            // TCVersion carries a single error string rather than a list, so a non-empty string
            // means failure.
            if (version != null && version.getError() != null && !version.getError().isEmpty()) {
                return Response.serverError().entity(version.getError()).build();
            } else {
                return Response.ok().entity(version).build();
            }
        } catch (Exception e) {
            LOG.severe("Error getting thin client version. Error: " + e.getMessage());
            return Response.serverError().entity(e).build();
        }
    }

    @Override
    @Path("checkEasyFileThinClientVersions/{currentVersion}")
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public Response checkEasyFileThinClientVersions(@PathParam("currentVersion") String currentVersion) {
        try {
            AppUpdateInf appUpdateInf = getAppUpdateInf();

            String checkUpdate = appUpdateInf.checkEasyFileThinClientVersions(currentVersion);
            LOG.info("checkEasyFileThinClientVersions: " + checkUpdate);
            // Failure is detected only by this substring in the returned text. A null result
            // throws here and is turned into a 500 by the catch.
            if (checkUpdate.contains("Error Downloading version")) {
                return Response.serverError().entity(checkUpdate).build();
            } else {
                return Response.ok().entity(checkUpdate).build();
            }
        } catch (Exception e) {
            LOG.severe("Error checking thin client version. Error: " + e.getMessage());
            return Response.serverError().entity(e).build();
        }

    }

    @Override
    @Path("restartBundles")
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public Response restartBundles() {
        try {
            AppUpdateInf appUpdateInf = getAppUpdateInf();
            appUpdateInf.restartBundles();
            LOG.info("Restart Bundles Completed");
            return Response.ok().entity("Success").build();
        } catch (Exception e) {
            return Response.serverError().entity(e).build();
        }
    }

    @Override
    @Path("getIHSServer")
    @Produces({MediaType.APPLICATION_JSON})
    @GET
    public Response getIHSServer() {
        // Unlike the other endpoints this one has no catch block, so an unchecked exception
        // propagates to the JAX-RS runtime.
        String environmentUri = System.getenv("sarsURL");
        System.out.println("Active environment: " + environmentUri);
        Optional<Map<String, String>> envs = readPropertiesIntoMap(APP_PROPERTIES_PATH);
        // With no usable properties or no sarsURL variable, the raw variable value, possibly null,
        // is returned as-is.
        if (envs.isEmpty() || environmentUri == null) {
            return Response.ok(environmentUri).build();
        }
        // Picks the value of the first property key that occurs inside the URI. For example, with
        // environmentUri "svc-qa-01" and key "qa", that key's value is returned. Because the map
        // is a HashMap, which key wins when several match is not defined, and when none match the
        // body is null.
        String environment = envs.get().entrySet().stream()
                .filter(env -> environmentUri.contains(env.getKey()))
                .findFirst()
                .map(Map.Entry::getValue)
                .orElse(null);
        System.out.println("Active IHS Server: " + environment);
        return Response.ok(environment).build();
    }

    @Override
    @Path("restartEasyFileServer")
    @GET
    public Response restartEasyFileServer() {
        LOG.info("Restarting EasyFileServer");
        try {
            WindowsServiceManager.restartService();
            LOG.info("EasyFileServer restarted successfully");
            return Response.ok("Restarted").build();
        } catch (IOException | InterruptedException e) {
            LOG.severe("Error Restarting EasyFileServer");
            return Response.serverError().entity(e).build();
        }
    }

    /**
     * Loads a classpath properties resource into a String map. A blank path, a missing resource, a
     * resource with no entries and an IOException all yield an empty Optional, so callers cannot
     * tell these cases apart.
     */
    public Optional<Map<String, String>> readPropertiesIntoMap(String propertiesPath) {
        if (isBlank(propertiesPath)) {
            return Optional.empty();
        }

        // getResourceAsStream returns null when the resource is absent; that case is handled below
        // by leaving the Properties empty instead of failing.
        try (InputStream propertiesStream = this.getClass().getClassLoader().getResourceAsStream(propertiesPath)) {
            Properties properties = new Properties();

            if (propertiesStream != null) {
                properties.load(propertiesStream);
            }

            // Keys and values are stringified with String.valueOf; on a key collision the later
            // value is kept.
            Map<String, String> envMap = properties.entrySet().stream()
                    .collect(Collectors.toMap(
                            entry -> String.valueOf(entry.getKey()),
                            entry -> String.valueOf(entry.getValue()),
                            (key, value) -> value,
                            HashMap::new));

            return envMap.isEmpty() ? Optional.empty() : Optional.of(envMap);

        } catch (IOException e) {
            System.err.println("An IOException occurred: " + e.getMessage());
            LOG.warning("An IOException occurred: " + e.getMessage());

            return Optional.empty();
        }
    }

    /**
     * True for null, empty, or whitespace-only strings.
     */
    public static boolean isBlank(String value) {
        return (value == null || value.isBlank());
    }

    /**
     * Returns the ids of the same "za.co" bundles that get() lists, in the framework's bundle
     * order.
     */
    private List<Long> getAllBundleIds() {
        BundleContext bundleContext = FrameworkUtil.getBundle(KBMImplActivator.class).getBundleContext();

        return Arrays.stream(bundleContext.getBundles())
                .filter(bundle -> bundle.getSymbolicName().contains(ZA_CO))
                .map(Bundle::getBundleId)
                .collect(Collectors.toList());
    }

}
