/*
 * Drives MelodyCollabServerApplication through TestServer and checks what its start and stop do:
 * repositories, acceptors, the admin module's configurator, the order of extension calls, system
 * properties and the server browser. System properties and TestServer.failAppExtension are
 * JVM-wide, so clearProperties resets them after every test. TestServer.CALLS records extension
 * calls in order, and each TestServer.start empties it.
 */
package com.galtador.mde.melody.collab.internal.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.net4j.jvm.JVMUtil;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.log.OMLogHandler;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.OM;

public class MelodyCollabServerApplicationTest {
	/**
	 * Per the first two tests, the start sets this to -1 when it is unset and keeps a value
	 * already given.
	 */
	private static final String COMMIT_DESCRIPTION_MAX_LENGTH = "fr.brarivan.dsl.viewpoint.collab.common.commit.description.max.length";

	private static final String CLOSE_AFTER_INITIALIZATION = "com.galtador.mde.capella.team.close.server.after.initialization";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearProperties() {
		System.clearProperty(COMMIT_DESCRIPTION_MAX_LENGTH);
		System.clearProperty(CLOSE_AFTER_INITIALIZATION);
		System.clearProperty(MelodyCollabServerApplication.PROP_BROWSER_PORT);
		// Reset so that an aborted start does not make later starts fail.
		TestServer.failAppExtension = false;
	}

	@Test
	public void startsRepositoriesAcceptorsExtensionsAndAdminServerThenStopsThem() throws Exception {
		TestServer.writeConfig(folder.getRoot(), "cdo-server.xml", "started");
		TestServer server = TestServer.start(folder.getRoot());
		IRepository repository = server.application.repositories[0];
		assertTrue(LifecycleUtil.isActive(repository));
		assertEquals("started", repository.getName());
		assertTrue(server.application.managedContainer.isActive());
		assertNotNull(IPluginContainer.INSTANCE.getElement("org.eclipse.net4j.acceptors", "tcp", "127.0.0.1:0"));
		// The in-JVM acceptor that DBStoreWithCapellaVersionCheckTest's sessions connect to.
		assertNotNull(JVMUtil.getAcceptor(IPluginContainer.INSTANCE, "default"));
		assertEquals("-1", System.getProperty(COMMIT_DESCRIPTION_MAX_LENGTH));
		assertTrue(TestServer.CALLS.contains("start cdo-server.xml"));

		server.stop();
		assertFalse(LifecycleUtil.isActive(repository));
		assertFalse(server.application.managedContainer.isActive());
		assertTrue(TestServer.CALLS.contains("stop"));
	}

	@Test
	public void startsWithoutConfigFileAndKeepsAGivenCommitDescriptionMaxLength() throws Exception {
		System.setProperty(COMMIT_DESCRIPTION_MAX_LENGTH, "200");
		List<String> warnings = new ArrayList<String>();
		// Collects messages of every level; the assertion then looks for the warning naming the
		// absolute path of the missing cdo-server.xml.
		OMLogHandler handler = (logger, level, message, throwable) -> warnings.add(message);
		OMPlatform.INSTANCE.addLogHandler(handler);
		try {
			TestServer server = TestServer.start(folder.getRoot());
			// Without a config file no repository is created and the field stays null, yet the
			// container still starts.
			assertNull(server.application.repositories);
			assertTrue(server.application.managedContainer.isActive());
			assertTrue(warnings.toString(), warnings.contains("Configuration file not found: "
					+ new File(folder.getRoot(), "cdo-server.xml").getAbsolutePath()));
			assertEquals("200", System.getProperty(COMMIT_DESCRIPTION_MAX_LENGTH));
			server.stop();
		} finally {
			OMPlatform.INSTANCE.removeLogHandler(handler);
		}
	}

	@Test
	public void preparesRepositoryExtensionsBeforeActivationAndExtendsThemAfterAllRepositories() throws Exception {
		TestServer.writeConfig(folder.getRoot(), "cdo-server.xml", "first", "second");
		TestServer server = TestServer.start(folder.getRoot());
		server.stop();
		// Exact order: each repository is prepared while inactive, then each is extended once
		// active, and only after the last extend is the app extension started.
		assertEquals(Arrays.asList("prepare first active=false cdo-server.xml", "prepare second active=false cdo-server.xml",
				"extend first active=true cdo-server.xml", "extend second active=true cdo-server.xml",
				"start cdo-server.xml", "stop"), TestServer.CALLS);
	}

	@Test
	public void failingAppExtensionAbortsTheStart() throws Exception {
		TestServer.writeConfig(folder.getRoot(), "cdo-server.xml", "aborted");
		TestServer.failAppExtension = true;
		try {
			TestServer.start(folder.getRoot());
			fail();
		} catch (ExecutionException ex) {
			// TestServer.start rethrows the start failure wrapped by its FutureTask, and its cause
			// names the contributing bundle.
			assertEquals("Unable to start server application extension com.galtador.mde.melody.collab.server.tests",
					ex.getCause().getMessage());
		}
	}

	@Test
	public void repositoriesAddedByTheAdminModuleGetTheirExtensions() throws Exception {
		TestServer.writeConfig(folder.getRoot(), "cdo-server.xml", "initial");
		TestServer server = TestServer.start(folder.getRoot());
		File added = TestServer.writeConfig(folder.getRoot(), "added.xml", "added");
		// Cleared so that only the calls for the added repository remain.
		TestServer.CALLS.clear();
		IRepository[] repositories = OM.Activator.getRepositoryConfigurator().configure(added);
		assertTrue(LifecycleUtil.isActive(repositories[0]));
		// The admin module's configurator, set during the start, runs the same repository
		// extensions, with the added file, before and after activation.
		assertEquals(Arrays.asList("prepare added active=false added.xml", "extend added active=true added.xml"), TestServer.CALLS);
		LifecycleUtil.deactivate(repositories[0]);
		server.stop();
	}

	@Test
	public void closesAfterInitializationOnlyWhenAsked() throws Exception {
		// Only true closes the server: with yes it is still running after 500 ms.
		System.setProperty(CLOSE_AFTER_INITIALIZATION, "yes");
		TestServer running = TestServer.start(folder.getRoot());
		Thread.sleep(500);
		assertTrue(running.application.isRunning());
		running.stop();

		System.setProperty(CLOSE_AFTER_INITIALIZATION, "true");
		TestServer closing = TestServer.start(folder.getRoot());
		// With true, start returns 0 by itself, with no stop call, within 30 seconds.
		assertEquals(0, closing.run.get(30, TimeUnit.SECONDS));
		assertFalse(closing.application.managedContainer.isActive());
	}

	@Test
	public void serverBrowserAnswersOnThePortGiven() throws Exception {
		int port;
		// Binds port 0 to learn a free port, then closes the socket so the server browser can bind
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(MelodyCollabServerApplication.PROP_BROWSER_PORT, String.valueOf(port));
		TestServer.writeConfig(folder.getRoot(), "cdo-server.xml", "browsed");
		TestServer server = TestServer.start(folder.getRoot());
		try (InputStream page = new URL("http://127.0.0.1:" + port + "/").openStream()) {
			// The page served at the root holds the browser's title text.
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("CDO Server Browser"));
		} finally {
			server.stop();
		}
	}
}
