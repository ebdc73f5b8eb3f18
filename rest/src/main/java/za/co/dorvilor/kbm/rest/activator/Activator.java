/*
 * Logs a timestamped line to standard output when the OSGi framework starts or stops this bundle,
 * showing the bundle's Bundle-Name header and its version.
 */
package za.co.dorvilor.kbm.rest.activator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    /**
     * The "SS" field prints two fraction-of-second digits, so 10:15:30.456 comes out as
     * "10:15:30:45".
     */
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss:SS");

    @Override
    public void start(BundleContext bundleContext) {
        // If the manifest has no Bundle-Name header, get returns null and the string concatenation
        // prints "null".
        System.out.println(dtf.format(LocalDateTime.now()) + " - Starting bundle: " + bundleContext.getBundle().getHeaders().get("Bundle-Name") + " Version : " + bundleContext.getBundle().getVersion());

    }

    @Override
    public void stop(BundleContext bundleContext) {
        System.out.println(dtf.format(LocalDateTime.now()) + " - Stopping bundle: " + bundleContext.getBundle().getHeaders().get("Bundle-Name") + " Version : " + bundleContext.getBundle().getVersion());
    }
}
