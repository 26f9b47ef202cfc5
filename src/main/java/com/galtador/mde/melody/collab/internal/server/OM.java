/*
 * Holds the bundle handle, tracers and logger that the server classes share under the bundle id
 * org.eclipse.emf.cdo.server, plus an activator that exposes the bundle context. The tracers form
 * a tree under "debug", with one child for each server area. When started, the activator registers
 * a CDOCommandProvider with the bundle context and records itself; when stopped, it clears that
 * record. getBundleContext reads the recorded instance, so it must be called only between start
 * and stop.
 */
package com.galtador.mde.melody.collab.internal.server;

import org.eclipse.emf.cdo.internal.server.bundle.CDOCommandProvider;
import org.eclipse.net4j.util.om.OMBundle;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.OSGiActivator;
import org.eclipse.net4j.util.om.log.OMLogger;
import org.eclipse.net4j.util.om.trace.OMTracer;
import org.osgi.framework.BundleContext;

public abstract class OM {
	public static final String BUNDLE_ID = "org.eclipse.emf.cdo.server";

	public static final OMBundle BUNDLE = OMPlatform.INSTANCE.bundle(BUNDLE_ID, OM.class);

	public static final OMTracer DEBUG = BUNDLE.tracer("debug"); //$NON-NLS-1$

	public static final OMTracer DEBUG_PROTOCOL = DEBUG.tracer("protocol"); //$NON-NLS-1$

	public static final OMTracer DEBUG_REPOSITORY = DEBUG.tracer("repository"); //$NON-NLS-1$

	public static final OMTracer DEBUG_SESSION = DEBUG.tracer("session"); //$NON-NLS-1$

	public static final OMTracer DEBUG_TRANSACTION = DEBUG.tracer("transaction"); //$NON-NLS-1$

	public static final OMTracer DEBUG_REVISION = DEBUG.tracer("revision"); //$NON-NLS-1$

	public static final OMTracer DEBUG_RESOURCE = DEBUG.tracer("resource"); //$NON-NLS-1$

	public static final OMTracer DEBUG_STORE = DEBUG.tracer("store"); //$NON-NLS-1$

	public static final OMTracer DEBUG_TYPES = DEBUG.tracer("types"); //$NON-NLS-1$

	/**
	 * The application writes its startup, shutdown and extension error messages through this
	 * logger.
	 */
	public static final OMLogger LOG = BUNDLE.logger();

	public static final class Activator extends OSGiActivator {
		private static Activator __instance;

		public Activator() {
			super(BUNDLE);
		}

		@Override
		protected void doStart() throws Exception {
			new CDOCommandProvider(bundleContext);
			// The instance is recorded only after the command provider is created, so
			// getBundleContext sees it only once start has finished.
			__instance = this;
		}

		@Override
		protected void doStop() throws Exception {
			__instance = null;
		}

		public static BundleContext getBundleContext() {
			return __instance.bundleContext;
		}
	}
}
