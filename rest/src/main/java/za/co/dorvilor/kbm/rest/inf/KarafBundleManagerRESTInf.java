/*
 * Declares the endpoint methods that the REST resource implements, each returning a JAX-RS
 * Response; the paths and HTTP methods are set on the implementation.
 */
package za.co.dorvilor.kbm.rest.inf;

import javax.ws.rs.core.Response;

public interface KarafBundleManagerRESTInf {
    Response updateAll();

    Response get();

    Response getVersion();

    Response getEasyFileAppVersion();

    Response getThinClientVersion();

    Response canUpdate();

    Response restartBundles();

    Response checkEasyFileThinClientVersions(String currentVersion);

    Response getIHSServer();

    Response restartEasyFileServer();
}
