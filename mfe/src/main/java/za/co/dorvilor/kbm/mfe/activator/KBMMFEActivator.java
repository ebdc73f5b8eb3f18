/*
 * OSGi bundle activator whose only work is to print a timestamped line with the bundle's name and
 * version to standard output when the framework starts or stops the bundle.
 */
package za.co.dorvilor.kbm.mfe.activator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class KBMMFEActivator implements BundleActivator {

	/**
	 * SS prints the first two digits of the second's fraction, so hundredths.
	 */
	DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss:SS");

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// If the manifest lacks Bundle-Name, get returns null and the line shows "null".
		System.out.println(dtf.format(LocalDateTime.now()) + " - Starting bundle: "
				+ bundleContext.getBundle().getHeaders().get("Bundle-Name") + " Version : " + bundleContext.getBundle().getVersion());
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		System.out.println(dtf.format(LocalDateTime.now()) + " - Stopping bundle: "
				+ bundleContext.getBundle().getHeaders().get("Bundle-Name") + " Version : " + bundleContext.getBundle().getVersion());
	}

}
