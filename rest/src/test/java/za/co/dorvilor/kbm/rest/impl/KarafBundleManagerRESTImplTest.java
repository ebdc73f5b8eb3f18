/*
 * Runs the REST resource against the UpdateWorker that the real KBMImplActivator registers on a
 * mocked bundle context. A local HttpServer plays the update server. Each test fills the served
 * map with file bodies, calls one resource method, and checks the Response entity and the calls
 * made on the mocked bundles. The sarsURL environment variable must be set to a localhost URL with
 * an explicit port. Downloads go to a fixed Windows folder, and the restart test runs cscript, so
 * the whole class expects a Windows host.
 */
package za.co.dorvilor.kbm.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

import com.sun.net.httpserver.HttpServer;

import za.co.dorvilor.kbm.impl.activator.KBMImplActivator;
import za.co.dorvilor.kbm.impl.beans.ModuleVersion;
import za.co.dorvilor.kbm.impl.beans.TCVersion;
import za.co.dorvilor.kbm.impl.inf.AppUpdateInf;
import za.co.dorvilor.kbm.rest.SimplifiedBundleBean;
import za.co.dorvilor.kbm.rest.util.WindowsServiceManager;

/**
 * Runs the REST resource against the UpdateWorker that the impl activator registers, with a local
 * HTTP server in place of the update server.
 */
class KarafBundleManagerRESTImplTest {

    /**
     * The folder the resource downloads installers and jars into. Tests delete files there so that
     * their existence checks reflect only the current call.
     */
    static final String UPDATE_MANAGER_FOLDER = "C:\\EasyFileEmployer\\tempFiles\\updateManager\\";
    /**
     * Derived from sarsURL by putting bundles/ in place of SubmissionChannel/call, so a sarsURL
     * ending in /SubmissionChannel/call gives a base ending in /bundles/. An unset variable makes
     * class initialization throw.
     */
    static final String UPDATE_PATH = System.getenv("sarsURL").replace("SubmissionChannel/call", "bundles/");

    /**
     * Maps a file name under /bundles/ to its body. A name that is absent answers 404, so
     * served.clear() turns every file into a missing one.
     */
    final Map<String, byte[]> served = new HashMap<>();
    /**
     * JUnit makes a new test instance per test by default, so each test gets a fresh resource and
     * served map.
     */
    final KarafBundleManagerRESTImpl resource = new KarafBundleManagerRESTImpl();
    HttpServer server;
    MockedStatic<FrameworkUtil> frameworkUtil;
    Bundle impl;
    Bundle mfe;
    Bundle rest;
    Bundle other;

    @BeforeEach
    @SuppressWarnings("unchecked")
    void startUpdateServerAndImplBundle() throws IOException {
        // Binds to the port of UPDATE_PATH. The URL must carry an explicit port, because
        // URI.getPort gives -1 without one.
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(UPDATE_PATH).getPort()), 0);
        server.createContext("/bundles/", exchange -> {
            // The key is the request path after /bundles/; for example /bundles/version.json looks
            // up version.json. Requests reach this handler only when the path of UPDATE_PATH is
            // /bundles/.
            byte[] body = served.get(exchange.getRequestURI().getPath().substring("/bundles/".length()));
            // A length of -1 sends a 404 with no body. Otherwise the exact byte count is announced
            // before writing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();

        // Ids 10, 12, 11 and 5 give each bundle its own UpdatePath of bundles/<id>. The cxf bundle
        // lies outside za.co, so filtering tests can check that it is left out.
        impl = bundle("za.co.dorvilor.kbm-impl", 10);
        mfe = bundle("za.co.dorvilor.kbm-mfe", 12);
        rest = bundle("za.co.dorvilor.kbm-rest", 11);
        other = bundle("org.apache.cxf.cxf-core", 5);
        BundleContext context = mock(BundleContext.class);
        when(impl.getBundleContext()).thenReturn(context);
        when(context.getBundle()).thenReturn(impl);
        // The bundles are listed out of name order so that the get test proves the resource sorts
        // them.
        when(context.getBundles()).thenReturn(new Bundle[] {other, rest, mfe, impl});
        frameworkUtil = mockStatic(FrameworkUtil.class);
        // Any FrameworkUtil.getBundle lookup of KBMImplActivator yields impl, whose context is the
        // mock above. The static mock stays active until closed in stop().
        frameworkUtil.when(() -> FrameworkUtil.getBundle(KBMImplActivator.class)).thenReturn(impl);

        // start must run before the verify so that the captor holds the UpdateWorker it
        // registered. The reference and getService stubs then hand that same worker to anyone who
        // looks up AppUpdateInf.
        ArgumentCaptor<AppUpdateInf> service = ArgumentCaptor.forClass(AppUpdateInf.class);
        new KBMImplActivator().start(context);
        verify(context).registerService(eq(AppUpdateInf.class), service.capture(), any(Dictionary.class));
        ServiceReference<AppUpdateInf> reference = mock(ServiceReference.class);
        when(context.getServiceReference(AppUpdateInf.class)).thenReturn(reference);
        when(context.getService(reference)).thenReturn(service.getValue());
    }

    @AfterEach
    void stop() {
        // Closing the static mock lets the next test register it again on the same thread, which
        // Mockito would otherwise refuse. Stopping the server frees the port for the next test.
        frameworkUtil.close();
        server.stop(0);
    }

    /**
     * Every mock bundle is ACTIVE at version 1.0.0, so versions on the update server compare
     * against 1.0.0.
     */
    Bundle bundle(String symbolicName, long id) {
        Bundle bundle = mock(Bundle.class);
        when(bundle.getSymbolicName()).thenReturn(symbolicName);
        when(bundle.getBundleId()).thenReturn(id);
        when(bundle.getVersion()).thenReturn(Version.parseVersion("1.0.0"));
        when(bundle.getState()).thenReturn(Bundle.ACTIVE);
        when(bundle.getHeaders()).thenReturn(new Hashtable<>(Map.of("UpdatePath", "bundles/" + id)));
        return bundle;
    }

    void serve(String file, String text) {
        served.put(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Three module entries. kbm-impl equals its installed 1.0.0. kbm-mfe carries the given
     * version. kbm-unknown at 9.0.0 matches no installed bundle, so with 1.0.0 given for kbm-mfe
     * nothing is newer.
     */
    void serveVersions(String mfeVersion) {
        serve("version.json", "{\"appVersion\": \"1.2.3\", \"buildVersion\": \"1.2.3\", \"moduleVersions\": ["
                + "{\"bundle\": \"kbm-impl\", \"type\": \".jar\", \"current\": \"1.0.0\"},"
                + "{\"bundle\": \"kbm-mfe\", \"type\": \".jar\", \"current\": \"" + mfeVersion + "\"},"
                + "{\"bundle\": \"kbm-unknown\", \"type\": \".jar\", \"current\": \"9.0.0\"}]}");
    }

    @Test
    @SuppressWarnings("unchecked")
    void getListsTheZaCoBundlesSortedByName() {
        // Only the three za.co bundles come back, ordered by symbolic name. Index 1 is kbm-mfe
        // with id 12, hence bundles/12.
        List<SimplifiedBundleBean> bundles = (List<SimplifiedBundleBean>) resource.get().getEntity();

        assertEquals(List.of("za.co.dorvilor.kbm-impl", "za.co.dorvilor.kbm-mfe", "za.co.dorvilor.kbm-rest"),
                bundles.stream().map(SimplifiedBundleBean::getName).toList());
        assertEquals("1.0.0", bundles.get(1).getVersion());
        assertEquals("bundles/12", bundles.get(1).getUpdatePath());
    }

    @Test
    @SuppressWarnings("unchecked")
    void getVersionAnswersTheServersModuleVersions() {
        serveVersions("1.1.0-SNAPSHOT");

        Response response = resource.getVersion();

        assertEquals(200, response.getStatus());
        List<ModuleVersion> versions = (List<ModuleVersion>) response.getEntity();
        // The list keeps the file's order and includes kbm-unknown even though no installed bundle
        // matches it.
        assertEquals(List.of("kbm-impl", "kbm-mfe", "kbm-unknown"), versions.stream().map(ModuleVersion::getBundle).toList());
        // The answer holds 1.1.0.SNAPSHOT where the file had 1.1.0-SNAPSHOT, so the hyphen before
        // the qualifier comes back as a dot.
        assertEquals("1.1.0.SNAPSHOT", versions.get(1).getCurrent());

        // An entry that canUpdate cannot match leaves the other versions readable.
        serve("version.json", "{\"buildVersion\": \"1\", \"moduleVersions\": [{\"type\": \".jar\", \"current\": \"1.0.0\"}]}");
        assertEquals(200, resource.getVersion().getStatus());
    }

    @Test
    void getVersionAnswersTheErrorWhenTheFileCannotBeRead() {
        // Nothing is served yet, so version.json answers 404, which maps to a 500 with the
        // retrieval message.
        Response missing = resource.getVersion();
        assertEquals(500, missing.getStatus());
        assertEquals(List.of("Error retrieving version.json"), missing.getEntity());

        // With the server down the connection itself fails, and that gives a different 500 message
        // from the 404 case.
        server.stop(0);
        Response unreachable = resource.getVersion();
        assertEquals(500, unreachable.getStatus());
        assertEquals(List.of("Error. Update Manager disabled. Cannot retrieve update information!"), unreachable.getEntity());
    }

    @Test
    void canUpdateTellsWhetherTheServerHasANewerBundle() {
        // kbm-mfe at 1.0.1 beats the installed 1.0.0, so the answer is true. At 1.0.0 it is false
        // even though kbm-unknown lists 9.0.0, because an entry with no installed bundle does not
        // count.
        serveVersions("1.0.1");
        assertEquals(true, resource.canUpdate().getEntity());

        serveVersions("1.0.0");
        assertEquals(false, resource.canUpdate().getEntity());

        served.clear();
        // When version.json is missing, the entry is the error text with the full URL and the HTTP
        // status line, not a boolean.
        assertEquals("Error retrieving versions file at : " + UPDATE_PATH + "version.json Response Code: 404 - Not Found",
                resource.canUpdate().getEntity());
    }

    @Test
    void getEasyFileAppVersionAnswersTheHeaderWithoutModules() {
        serveVersions("1.0.1");

        Response response = resource.getEasyFileAppVersion();

        assertEquals(200, response.getStatus());
        za.co.dorvilor.kbm.impl.beans.Version version = (za.co.dorvilor.kbm.impl.beans.Version) response.getEntity();
        assertEquals("1.2.3", version.getAppVersion());
        // The file's buildVersion 1.2.3 comes back as 123, so the dots are removed.
        // isUpdateAvailable is true because kbm-mfe at 1.0.1 is newer than 1.0.0.
        assertEquals("123", version.getBuildVersion());
        assertEquals(true, version.isUpdateAvailable());
        // The module entries are dropped from this answer, leaving only the header fields.
        assertEquals(List.of(), version.getModuleVersions());


        served.clear();
        assertEquals(500, resource.getEasyFileAppVersion().getStatus());
    }

    @Test
    void getThinClientVersionAnswersTheInstallerAsAFullUrl() {
        serve("tc-version.json", "{\"applicationVersion\": \"2.1.0\", \"installer\": \"setup.exe\"}");
        Response response = resource.getThinClientVersion();
        assertEquals(200, response.getStatus());
        // The installer file name is answered as UPDATE_PATH plus that name.
        assertEquals(UPDATE_PATH + "setup.exe", ((TCVersion) response.getEntity()).getInstaller());

        served.clear();
        Response missing = resource.getThinClientVersion();
        assertEquals(500, missing.getStatus());
        assertEquals("Error retrieving version.json. Response Code: 404 - Not Found", missing.getEntity());
    }

    @Test
    void getIHSServerAnswersTheServerOfTheEnvironmentInSarsURL() {
        // The answer is the host part of sarsURL, which here must be localhost.
        assertEquals("localhost", resource.getIHSServer().getEntity());
    }

    @Test
    void checkEasyFileThinClientVersionsDownloadsANewerOrForcedInstaller() throws IOException {
        serve("ThinClientSetup-2.1.0.exe", "installer");
        serve("tc-version.json", "{\"applicationVersion\": \"2.1.0\", \"installer\": \"ThinClientSetup-2.1.0.exe\"}");
        Path installer = Paths.get(UPDATE_MANAGER_FOLDER + "ThinClientSetup-2.1.0.exe");
        Files.deleteIfExists(installer);

        // Installed 2.1.0 equals the server's 2.1.0 and force is absent, so nothing is downloaded.
        assertEquals("Your version is up to update", resource.checkEasyFileThinClientVersions("2.1.0").getEntity());
        assertFalse(Files.exists(installer));

        // Installed 2.0.0 is older, so the installer is fetched and written with the served body.
        Response response = resource.checkEasyFileThinClientVersions("2.0.0");
        assertEquals(200, response.getStatus());
        assertEquals("Successfully Downloaded version: 2.1.0", response.getEntity());
        assertEquals("installer", Files.readString(installer));

        Files.delete(installer);
        // With force set to true, the same 2.1.0 is downloaded again.
        serve("tc-version.json", "{\"applicationVersion\": \"2.1.0\", \"installer\": \"ThinClientSetup-2.1.0.exe\", \"force\": true}");
        assertEquals("Successfully Downloaded version: 2.1.0", resource.checkEasyFileThinClientVersions("2.1.0").getEntity());
        Files.delete(installer);
    }

    @Test
    void checkEasyFileThinClientVersionsAnswersTheErrorWhenTheVersionCannotBeRead() {
        // With no tc-version.json the version is never read, so the message ends in null.
        Response response = resource.checkEasyFileThinClientVersions("2.0.0");

        assertEquals(500, response.getStatus());
        assertEquals("Error Downloading version: null", response.getEntity());

        serve("tc-version.json", "{\"applicationVersion\": \"2.1.0\", \"installer\": \"ThinClientSetup-2.1.0.exe\"}");
        // The version is read as 2.1.0, but its installer is not served, so the download fails and
        // the message names that version.
        Response notDownloaded = resource.checkEasyFileThinClientVersions("2.0.0");
        assertEquals(500, notDownloaded.getStatus());
        assertEquals("Error Downloading version: 2.1.0", notDownloaded.getEntity());
    }

    @Test
    @SuppressWarnings("unchecked")
    void updateAllUpdatesTheOutOfDateBundleFromTheDownloadedJar() throws Exception {
        // The jar name comes from the kbm-mfe entry as bundle-current plus type: kbm-mfe, 1.0.1
        // and .jar give kbm-mfe-1.0.1.jar.
        serveVersions("1.0.1");
        serve("kbm-mfe-1.0.1.jar", "new jar");
        List<String> read = new ArrayList<>();
        // The stream is read and closed inside the answer, so the test sees the bytes passed to
        // update and the downloaded file can be deleted afterwards.
        doAnswer(call -> {
            try (InputStream in = call.getArgument(0)) {
                return read.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }).when(mfe).update(any(InputStream.class));

        Map<String, List<Object>> result = (Map<String, List<Object>>) resource.updateAll().getEntity();

        assertEquals(List.of("new jar"), read);
        // bundlesUpdated holds the count 1, because only kbm-mfe was newer. The first versions
        // list names kbm-mfe.
        assertEquals(List.of(1), result.get("bundlesUpdated"));
        assertEquals("kbm-mfe", ((List<ModuleVersion>) result.get("versions").get(0)).get(0).getBundle());
        // kbm-mfe must be stopped before update and started after it. impl is restarted but never
        // updated, since its 1.0.0 is current. The cxf bundle is not touched, and the jar is gone
        // from the download folder afterwards.
        InOrder order = inOrder(mfe);
        order.verify(mfe).stop();
        order.verify(mfe).update(any(InputStream.class));
        order.verify(mfe).start();
        verify(impl).stop();
        verify(impl).start();
        verify(impl, never()).update(any(InputStream.class));
        verify(other, never()).stop();
        assertFalse(Files.exists(Paths.get(UPDATE_MANAGER_FOLDER + "kbm-mfe-1.0.1.jar")));
    }

    @Test
    void updateAllReportsTheJarsThatCannotBeDownloaded() throws Exception {
        serveVersions("1.0.1");

        // The jar for kbm-mfe is not served, so the download fails.
        Response response = resource.updateAll();

        assertEquals(Map.of("errors", List.of(List.of("Error downloading file: " + UPDATE_PATH + "kbm-mfe-1.0.1.jar"))),
                response.getEntity());
        // kbm-mfe is never stopped, so a failed download leaves the bundles running.
        verify(mfe, never()).stop();
    }

    @Test
    void updateAllStartsTheBundlesAgainWhenADownloadedJarCannotBeRead() throws Exception {
        // kbm-mfe twice: the second update finds its jar already deleted by the first.
        serve("version.json", "{\"buildVersion\": \"1\", \"moduleVersions\": ["
                + "{\"bundle\": \"kbm-mfe\", \"type\": \".jar\", \"current\": \"1.0.1\"},"
                + "{\"bundle\": \"kbm-mfe\", \"type\": \".jar\", \"current\": \"1.0.1\"}]}");
        serve("kbm-mfe-1.0.1.jar", "new jar");

        Response response = resource.updateAll();

        // The error comes from the second kbm-mfe update, yet the bundles are still started again,
        // as the start checks below show.
        assertEquals(Map.of("errors", List.of(List.of("Error updating bundle: kbm-mfe Version: 1.0.1"))), response.getEntity());
        verify(mfe).start();
        verify(rest).start();
    }

    @Test
    void restartBundlesStopsAndStartsTheZaCoBundles() throws Exception {
        // The entry is Success. Each za.co bundle is stopped and then started, while the cxf
        // bundle is left alone.
        assertEquals("Success", resource.restartBundles().getEntity());

        for (Bundle bundle : List.of(impl, mfe, rest)) {
            InOrder order = inOrder(bundle);
            order.verify(bundle).stop();
            order.verify(bundle).start();
        }
        verify(other, never()).stop();
    }

    @Test
    void restartEasyFileServerRunsRunAsAdminThroughTheShell() throws IOException {
        // The script is copied from the assembly module, two folders above the working directory,
        // into bin under the working directory, where the logged command looks for it.
        Path script = Paths.get("bin", "runAsAdmin.vbs");
        Files.createDirectories(script.getParent());
        Files.copy(Paths.get("../../assembly/src/main/resources/assembly/bin/runAsAdmin.vbs"), script,
                StandardCopyOption.REPLACE_EXISTING);
        List<String> logged = new ArrayList<>();
        // Collects the message of every record logged through the WindowsServiceManager logger.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger log = Logger.getLogger(WindowsServiceManager.class.getName());
        log.addHandler(handler);
        try {
            assertEquals("Restarted", resource.restartEasyFileServer().getEntity());
        } finally {
            // The handler is removed even when the assertion fails, so it does not keep collecting
            // in later tests.
            log.removeHandler(handler);
        }
        // The logs must show the cscript command line and a process exit value of 0.
        // logged::toString prints what was caught when either check fails.
        assertTrue(logged.contains("executeCommand: cscript //nologo .\\bin\\runAsAdmin.vbs"), logged::toString);
        assertTrue(logged.contains("Process waitfor: 0"), logged::toString);
    }
}
