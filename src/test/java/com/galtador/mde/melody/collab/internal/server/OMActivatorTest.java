/*
 * Starts an Equinox framework on a temporary storage folder and calls OM.Activator's start and
 * stop directly with its bundle context. While the activator is started, a CommandProvider service
 * must be registered and be CDO's command provider. OM.Activator.getBundleContext must return the
 * context given to start.
 */
package com.galtador.mde.melody.collab.internal.server;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.eclipse.emf.cdo.internal.server.bundle.CDOCommandProvider;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

public class OMActivatorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void registersCDOConsoleCommandsWhileStarted() throws Exception {
		Framework framework = new EquinoxFactory().newFramework(
				Collections.singletonMap("org.osgi.framework.storage", folder.getRoot().getPath()));
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			OM.Activator activator = new OM.Activator();
			activator.start(context);
			// getServiceReference gives one registered CommandProvider, and its service is checked
			// to be CDO's.
			assertTrue(context.getService(context.getServiceReference(CommandProvider.class)) instanceof CDOCommandProvider);
			assertSame(context, OM.Activator.getBundleContext());
			activator.stop(context);
		} finally {
			framework.stop();
		}
	}
}
