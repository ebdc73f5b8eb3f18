/*
 * OSGi bundle activator that logs a timestamped start or stop line with the bundle's name header
 * and version, and exposes an UpdateWorker as the AppUpdateInf service for as long as the bundle
 * is active.
 */
package za.co.dorvilor.kbm.impl.activator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

import za.co.dorvilor.kbm.impl.UpdateWorker;
import za.co.dorvilor.kbm.impl.inf.AppUpdateInf;

public class KBMImplActivator implements BundleActivator
{
	/**
	 * Pattern yields date, then hours, minutes and seconds, then two fraction-of-second digits,
	 * all colon-separated within the time.
	 */
	DateTimeFormatter	dtf					= DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss:SS");
	private ServiceRegistration<?>	updateServiceRegistration;

	@SuppressWarnings("unchecked")
	@Override
	public void start(BundleContext bundleContext)
	{
		System.out.println(
				dtf.format(LocalDateTime.now()) + " - Starting bundle: "
				        + bundleContext.getBundle().getHeaders().get(Constants.BUNDLE_NAME)
				        + " Version : " + bundleContext.getBundle().getVersion());

		// Registered with an empty property table, so consumers find the service by interface
		// alone; the handle is kept so stop can withdraw it.
		this.updateServiceRegistration =
		bundleContext.registerService(AppUpdateInf.class, new UpdateWorker(), new Hashtable());
	}

	@Override
	public void stop(BundleContext bundleContext)
	{
		System.out.println(
				dtf.format(LocalDateTime.now()) + " - Stopping bundle: "
				        + bundleContext.getBundle().getHeaders().get(Constants.BUNDLE_NAME)
				        + " Version : " + bundleContext.getBundle().getVersion());
		// Relies on start having stored the registration; withdrawing it removes the service from
		// the registry.
		this.updateServiceRegistration.unregister();
	}

}
