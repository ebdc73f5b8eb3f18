/*
 * Checks that the impl activator, started on a mocked bundle context, registers an UpdateWorker as
 * the AppUpdateInf service and that stopping it unregisters that same registration.
 */
package za.co.dorvilor.kbm.impl.activator;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;

import za.co.dorvilor.kbm.impl.UpdateWorker;
import za.co.dorvilor.kbm.impl.inf.AppUpdateInf;

class KBMImplActivatorTest {

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void startRegistersUpdateWorkerAndStopWithdrawsIt() {
        Bundle bundle = mock(Bundle.class);
        // The headers and version are stubbed so that the activator's reads of its own bundle
        // return an empty table and 1.0.0 rather than null.
        when(bundle.getHeaders()).thenReturn(new Hashtable<>());
        when(bundle.getVersion()).thenReturn(new Version(1, 0, 0));
        BundleContext context = mock(BundleContext.class);
        when(context.getBundle()).thenReturn(bundle);
        ServiceRegistration registration = mock(ServiceRegistration.class);
        ArgumentCaptor<AppUpdateInf> service = ArgumentCaptor.forClass(AppUpdateInf.class);
        // The captor keeps the service object handed to registerService. The stub returns the mock
        // registration, so verify at the end can check that stop unregistered it.
        when(context.registerService(eq(AppUpdateInf.class), service.capture(), any(Dictionary.class))).thenReturn(registration);

        KBMImplActivator activator = new KBMImplActivator();
        activator.start(context);
        assertInstanceOf(UpdateWorker.class, service.getValue());

        activator.stop(context);
        verify(registration).unregister();
    }
}
