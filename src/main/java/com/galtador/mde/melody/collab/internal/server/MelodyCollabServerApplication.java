/*
 * Runs the collaboration server as an OSGi application. On start it configures the CDO
 * repositories listed in cdo-server.xml, opens in-JVM connections and brings up a separate Net4j
 * TCP container for remote administration. Registered repository extensions are prepared before
 * each repository is configured and extended once all repositories are configured. Application
 * extensions start last, with the same config file. The repositories array, extension list and
 * admin container are shared between start and stop, and doStop releases them in order:
 * extensions, repositories, then the admin container.
 */
package com.galtador.mde.melody.collab.internal.server;

import com.galtador.mde.melody.collab.adm.server.protocol.RemoteAdminServerProtocol;
import com.galtador.mde.melody.collab.server.messages.CollabServerMessages;
import com.galtador.mde.melody.collab.server.repository.IRepositoryExtension;

import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository.AdminRepositoryConfigurator;
import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository.CDOServerConfigFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.spi.server.IAppExtension;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.jvm.JVMUtil;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.OSGiApplication;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class MelodyCollabServerApplication extends OSGiApplication {
	/** The extension point ID. */
	public static final String ID = "org.eclipse.emf.cdo.server.app";

	/** The name of the system property for the server browser port. */
	public static final String PROP_BROWSER_PORT = "org.eclipse.emf.cdo.server.browser.port";

	/** Plug-in ID */
	public static final String PLUGIN_ID = "com.galtador.mde.melody.collab.server";

	private static final String CDO_SERVER_BROWSERS_PRODUCT_GROUP = "org.eclipse.emf.cdo.server.browsers";

	private static final String DEFAULT = "default";

	private static final String STOP_SERVER_JOB_NAME = "Stop the server";
	private static final String CDO_SERVER_XML = "cdo-server.xml";
	/** Server initialization message. */
	private static final String CDO_SERVER_APPLICATION_1 = "CDOServerApplication.1";
	/** Server shutdown message. */
	private static final String CDO_SERVER_APPLICATION_2 = "CDOServerApplication.2";
	/** Empty repositories message. */
	private static final String CDO_SERVER_APPLICATION_3 = "CDOServerApplication.3";
	/** Missing configuration file message. */
	private static final String CDO_SERVER_APPLICATION_5 = "CDOServerApplication.5";
	/** JVM connection initialization message. */
	private static final String CDO_SERVER_APPLICATION_6 = "CDOServerApplication.6";
	/** Extensions stop message */
	private static final String CDO_SERVER_APPLICATION_7 = "CDOServerApplication.7";
	/** Admin server stop message */
	private static final String CDO_SERVER_APPLICATION_8 = "CDOServerApplication.8";
	/** Initializing repositories message. */
	private static final String CDO_SERVER_APPLICATION_9 = "CDOServerApplication.9";
	/** Server ended message. */
	private static final String CDO_SERVER_APPLICATION_10 = "CDOServerApplication.10";
	/** Error while stopping server message. */
	private static final String CDO_SERVER_APPLICATION_11 = "CDOServerApplication.11";

	private static final String COLLAB_SERVER_OPENID_REPOSITORY_FILTER_MATCH_CLAIM = "fr.brarivan.dsl.viewpoint.collab.server.openid.repositoryFilterMatchClaim";
	private static final String COLLAB_SERVER_OPENID_REPOSITORY_FILTER_MATCH_CLAIM_T4C_DEFAULT = "t4c_repository";

	private static final String COLLAB_CLOSE_SERVER_AFTER_INITIALIZATION = "com.galtador.mde.capella.team.close.server.after.initialization";

	private static final String EXECUTABLE_EXTENSION_CLASS = "class";
	private static final String REPOSITORY_EXTENSION_ELEMENT = "repositoryExtension";

	/**
	 * Filled only when cdo-server.xml exists; otherwise it stays null, which doStop checks for.
	 */
	protected IRepository[] repositories;

	/**
	 * Holds only application extensions whose start call succeeded; doStop stops them in the order
	 * they were added.
	 */
	protected List<IAppExtension> extensions = new ArrayList<IAppExtension>();

	/**
	 * Admin server container, separate from the shared plug-in container; the shutdown hook reads
	 * its active state to decide whether shutdown work is still needed.
	 */
	protected IManagedContainer managedContainer;

	private static final String APP_EXTENSION_ELT_NAME = "appExtension";

	public MelodyCollabServerApplication() {
		super(MelodyCollabServerApplication.ID);
	}

	@Override
	protected void doStart() throws Exception {
		super.doStart();
		// This is the shared plug-in container that carries the repositories and JVM acceptor, not
		// the admin container.
		IManagedContainer container = getContainer();
		// The hook does nothing until doStartAdminServer has activated managedContainer, so
		// registering it first has no effect if startup fails earlier.
		addShutdownHook();

		// A default is written only when the property is absent, so a value passed on the command
		// line is kept.
		if (System.getProperty("fr.brarivan.dsl.viewpoint.collab.common.commit.description.max.length") == null) { //$NON-NLS-1$
			System.setProperty("fr.brarivan.dsl.viewpoint.collab.common.commit.description.max.length", "-1"); //$NON-NLS-1$ //$NON-NLS-2$ 
		}

		// Set Activator Custom Repository Filter Match Claim value to t4c_repository
		fr.brarivan.dsl.viewpoint.collab.server.openid.internal.OM.Activator.getDefault()
				.setCustomDefaultRepositoryFilterMatchClaim(COLLAB_SERVER_OPENID_REPOSITORY_FILTER_MATCH_CLAIM_T4C_DEFAULT);

		OM.LOG.info(CollabServerMessages.getString(CDO_SERVER_APPLICATION_1));
		LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.operation.app") //$NON-NLS-1$
				.info(CollabServerMessages.getString(CDO_SERVER_APPLICATION_1));
		// When getConfigFile yields null, no repositories or application extensions are started
		// and nothing is logged. A named file that does not exist only produces a warning, and
		// startup continues.
		File configFile = OMPlatform.INSTANCE.getConfigFile(CDO_SERVER_XML);
		if (configFile != null) {
			if (configFile.exists()) {
				doStartRepositories(container, configFile);
			} else {
				String message = CollabServerMessages.getString(CDO_SERVER_APPLICATION_5) + configFile.getAbsolutePath();
				OM.LOG.warn(message);
				LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.operation.app") //$NON-NLS-1$
						.warn(message);
			}
		}

		OM.LOG.info(CollabServerMessages.getString(CDO_SERVER_APPLICATION_6));
		LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.operation.app") //$NON-NLS-1$
				.info(CollabServerMessages.getString(CDO_SERVER_APPLICATION_6));
		// Everything runs through on virtual TCP so we have to support
		// in-JVM connections even if the TCP connection fails (like
		// when running this server besides a client instance).
		enableJVMConnections(container);

		// Start the administration server
		doStartAdminServer();

		// Boolean.getBoolean is true only when the system property is set to "true", ignoring
		// case.
		boolean closeServerAfterInitialization = Boolean.getBoolean(COLLAB_CLOSE_SERVER_AFTER_INITIALIZATION);
		if (closeServerAfterInitialization) {
			// Job to close the server once it is running
			Job job = Job.create(STOP_SERVER_JOB_NAME, monitor -> {
				try {
					// The job loops without pausing until the application reports it is running,
					// then stops it. With this property set, the server shuts down right after
					// initialization.
					while (!MelodyCollabServerApplication.this.isRunning()) {
						// Do nothing, just wait
					}
					MelodyCollabServerApplication.this.stop();
				} catch (Exception e) {
					// A failure is logged and the server stays up.
					OM.LOG.error(e);
				}
			});
			job.schedule();
		}
	}

	private void doStartRepositories(IManagedContainer container, File configFile) throws ParserConfigurationException,
			SAXException, IOException, CoreException {
		OM.LOG.info(CollabServerMessages.getString(CDO_SERVER_APPLICATION_9) + configFile.getAbsolutePath());
		MelodyRepositoryConfigurator repositoryConfigurator = new MelodyRepositoryConfigurator(container);
		repositories = repositoryConfigurator.getRepositories(configFile);
		// Each repository has its repository extensions prepared before the configurator
		// configures it.
		for (IRepository repository : repositories) {
			prepareRepositoryExtensions(repository, configFile);
			repositoryConfigurator.configure(container, repository);
		}

		if (repositories == null || repositories.length == 0) {
			OM.LOG.warn(CollabServerMessages.getString(CDO_SERVER_APPLICATION_3) + configFile.getAbsolutePath());
		}

		// The repository browser is created only when the port property is set. The container
		// builds it from the browsers product group under the "default" type, with the port as its
		// description.
		String port = OMPlatform.INSTANCE.getProperty(PROP_BROWSER_PORT);
		if (port != null) {
			container.getElement(MelodyCollabServerApplication.CDO_SERVER_BROWSERS_PRODUCT_GROUP,
					MelodyCollabServerApplication.DEFAULT, port);
		}

		// Extensions are extended in a second pass, after every repository is configured and the
		// browser exists.
		for (IRepository repository : repositories) {
			startRepositoryExtensions(repository, configFile);
		}

		// Set the Admin Repository Configurator 
		fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM.Activator.setRepositoryConfigurator(new AdminRepositoryConfigurator(container) {
			// Repositories added later through administration get the same two phases: their
			// config file is looked up by repository name, extensions are prepared before
			// activation and extended after it.
			@Override
			protected void preActivate(IRepository repository) {
				// Prepare repository extensions
				File configFile = CDOServerConfigFileUtil.getInstance().getRepositoryFileFromRepositoryName(
						repository.getName());
				prepareRepositoryExtensions(repository, configFile);
			}

			@Override
			protected void postActivate(IRepository repository) {
				// Start repository extensions
				File configFile = CDOServerConfigFileUtil.getInstance().getRepositoryFileFromRepositoryName(
						repository.getName());
				startRepositoryExtensions(repository, configFile);
			}

		});

		// Application extensions start only after all repositories; if one fails to start, the
		// exception propagates out of doStart.
		startExtensions(configFile);
	}

	private void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// MIN_PRIORITY only lowers the hook thread's scheduling priority; the JVM still
				// waits for the hook to finish.
				setPriority(Thread.MIN_PRIORITY);
				if (managedContainer != null && managedContainer.isActive()) {
					OM.LOG.info(CollabServerMessages.getString(CDO_SERVER_APPLICATION_2));
					LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.operation.app") //$NON-NLS-1$
							.info(CollabServerMessages.getString(CDO_SERVER_APPLICATION_2));
					try {
						// A failing doStop is logged with its message only, and the end-of-server
						// message is still written.
						doStop();
					} catch (Exception e) {
						String message = CollabServerMessages.getString(CDO_SERVER_APPLICATION_11) + e.getMessage();
						OM.LOG.warn(message);
						LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.operation.app") //$NON-NLS-1$
								.warn(message);
					}
					OM.LOG.info(CollabServerMessages.getString(CDO_SERVER_APPLICATION_10));
					LoggerFactory.getLogger("fr.brarivan.dsl.viewpoint.collab.server.operation.app") //$NON-NLS-1$
							.info(CollabServerMessages.getString(CDO_SERVER_APPLICATION_10));
				}
			}
		});
	}

	private void enableJVMConnections(IManagedContainer container) {
		// Everything runs through on virtual TCP so we have to support
		// in-JVM connections even if the TCP connection fails (like
		// when running this server besides a client instance).
		JVMUtil.prepareContainer(container);
		// Creates or fetches the in-JVM acceptor named "default" in the shared container, so
		// clients in the same JVM can connect without TCP.
		JVMUtil.getAcceptor(container, DEFAULT);

	}

	/**
	 * Starts the administration server.
	 * 
	 * @throws Exception
	 */
	protected void doStartAdminServer() throws Exception {
		// A new container is created on each call and is kept apart from the plug-in container.
		// Only Net4j, TCP and the remote admin protocol factory are registered in it before
		// activation.
		managedContainer = ContainerUtil.createContainer();
		Net4jUtil.prepareContainer(managedContainer);
		TCPUtil.prepareContainer(managedContainer);
		managedContainer.registerFactory(new RemoteAdminServerProtocol.Factory());
		managedContainer.activate();
	}

	/**
	 * Stops the administration server.
	 */
	protected void doStopAdminServer() {
		LifecycleUtil.deactivate(managedContainer);
	}

	@Override
	protected void doStop() throws Exception {
		OM.LOG.info(CollabServerMessages.getString(CDO_SERVER_APPLICATION_7));
		// Each extension is stopped in its own try, so one failure does not keep the rest from
		// stopping.
		for (IAppExtension extension : extensions) {
			try {
				extension.stop();
			} catch (Exception ex) {
				OM.LOG.error(ex);
			}
		}
		// Null when no config file was found; deactivation happens after extensions have stopped.
		if (repositories != null) {
			for (IRepository repository : repositories) {
				LifecycleUtil.deactivate(repository);
			}
		}
		OM.LOG.info(CollabServerMessages.getString(CDO_SERVER_APPLICATION_8));
		// The admin container is deactivated before the parent's doStop runs.
		doStopAdminServer();
		super.doStop();
	}

	private void startExtensions(File configFile) {
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(
				OM.BUNDLE_ID, "appExtensions"); //$NON-NLS-1$
		for (IConfigurationElement configurationElement : configurationElements) {
			// Only appExtension elements are used; other elements under the same extension point
			// are ignored.
			if (APP_EXTENSION_ELT_NAME.equals(configurationElement.getName())) {
				try {
					IAppExtension extension = (IAppExtension) configurationElement
							.createExecutableExtension(EXECUTABLE_EXTENSION_CLASS);
					extension.start(configFile);
					// An extension is recorded only after its start returns. A failure rethrows,
					// so later extensions are not started.
					extensions.add(extension);
				} catch (Exception ex) {
					OM.LOG.error(ex);
					throw new RuntimeException("Unable to start server application extension " + //$NON-NLS-1$
							configurationElement.getNamespaceIdentifier(), ex);
				}
			}
		}
	}

	private void prepareRepositoryExtensions(IRepository repository, File configFile) {
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IConfigurationElement[] configurationElements = extensionRegistry
				.getConfigurationElementsFor(PLUGIN_ID, "repository"); //$NON-NLS-1$
		for (IConfigurationElement configurationElement : configurationElements) {
			if (REPOSITORY_EXTENSION_ELEMENT.equals(configurationElement.getName())) {
				try {
					// A new extension instance is created on every call, so prepare and extend run
					// on different objects. Failures are only logged and do not stop the
					// repository from being configured.
					IRepositoryExtension extension = (IRepositoryExtension) configurationElement
							.createExecutableExtension(EXECUTABLE_EXTENSION_CLASS);
					extension.prepare(repository, configFile);
				} catch (Exception ex) {
					OM.LOG.error(ex);
				}
			}
		}
	}

	private void startRepositoryExtensions(IRepository repository, File configFile) {
		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
		IConfigurationElement[] configurationElements = extensionRegistry
				.getConfigurationElementsFor(PLUGIN_ID, "repository"); //$NON-NLS-1$
		for (IConfigurationElement configurationElement : configurationElements) {
			if (REPOSITORY_EXTENSION_ELEMENT.equals(configurationElement.getName())) {
				try {
					// Mirrors prepareRepositoryExtensions but calls extend; each failure is logged
					// and the next extension still runs.
					IRepositoryExtension extension = (IRepositoryExtension) configurationElement
							.createExecutableExtension(EXECUTABLE_EXTENSION_CLASS);
					extension.extend(repository, configFile);
				} catch (Exception ex) {
					OM.LOG.error(ex);
				}
			}
		}
	}

	/**
	 * Returns the container to be used.
	 * 
	 * @return the container to be used. Default is {@link IPluginContainer#INSTANCE}.
	 */
	public static IManagedContainer getContainer() {
		// Always the shared plug-in container; the admin container is the separate
		// managedContainer field.
		return IPluginContainer.INSTANCE;
	}
}
