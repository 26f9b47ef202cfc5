/*
 * Stand-in for the Eclipse/Equinox host that would run the server application: it does the host's
 * part outside OSGi (the extension registry, the factories CDO's bundles would register, the
 * console log), then starts the real application.
 */
package launcher;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.emf.cdo.server.CDOServerBrowser;
import org.eclipse.emf.cdo.server.db.CDODBUtil;
import org.eclipse.emf.cdo.server.net4j.CDONet4jServerUtil;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.h2.H2Adapter;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.log.PrintLogHandler;

import com.galtador.mde.melody.collab.internal.server.MelodyCollabServerApplication;

public class ServerLauncher {
	private static IExtensionRegistry registry;

	public static void main(String[] args) throws Exception {
		setUp();
		System.exit((Integer) new MelodyCollabServerApplication().start(null));
	}

	/**
	 * Sets the host up once per JVM: an extension registry with every plugin.xml on the classpath
	 * and the stand-in for CDO's, the H2 adapter, the factories of the plug-in container and the
	 * console log.
	 */
	public static synchronized void setUp() throws Exception {
		if (registry != null) {
			return;
		}
		Object masterToken = new Object();
		registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), masterToken, null);
		ClassLoader classLoader = ServerLauncher.class.getClassLoader();
		for (URL pluginXml : Collections.list(classLoader.getResources("plugin.xml"))) { //$NON-NLS-1$
			addContribution(pluginXml, getBundleName(pluginXml), masterToken);
		}
		addContribution(classLoader.getResource("cdo-plugins.xml"), "org.eclipse.emf.cdo.server", masterToken); //$NON-NLS-1$ //$NON-NLS-2$
		RegistryFactory.setDefaultRegistryProvider(() -> registry);

		IDBAdapter.REGISTRY.put("h2", new H2Adapter()); //$NON-NLS-1$
		IManagedContainer container = IPluginContainer.INSTANCE;
		Net4jUtil.prepareContainer(container);
		TCPUtil.prepareContainer(container);
		CDONet4jServerUtil.prepareContainer(container);
		CDODBUtil.prepareContainer(container);
		container.registerFactory(new CDOServerBrowser.ContainerBased.Factory());
		OMPlatform.INSTANCE.addLogHandler(PrintLogHandler.CONSOLE);
	}

	private static void addContribution(URL url, String contributorName, Object masterToken) throws Exception {
		try (InputStream stream = url.openStream()) {
			registry.addContribution(stream, ContributorFactorySimple.createContributor(contributorName), false,
					url.toString(), null, masterToken);
		}
	}

	/**
	 * The Bundle-SymbolicName of the manifest beside the plugin.xml, as OSGi names the contributor,
	 * else the plugin.xml's location.
	 */
	private static String getBundleName(URL pluginXml) {
		try (InputStream stream = new URL(pluginXml, "META-INF/MANIFEST.MF").openStream()) { //$NON-NLS-1$
			String name = new Manifest(stream).getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
			if (name != null) {
				return name.split(";")[0].trim(); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			// No manifest beside it
		}
		return pluginXml.toString();
	}
}
