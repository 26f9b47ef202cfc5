/*
 * Each TestServer owns one application and the FutureTask that runs start(null) on a new thread.
 * The static start waits until the application is running or the task has ended, and stop asks the
 * application to stop and waits for the task. CALLS and failAppExtension are static, because the
 * recording extensions are created by class name from plugin.xml and have no link to any
 * TestServer instance.
 */
package com.galtador.mde.melody.collab.internal.server;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.spi.server.IAppExtension;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;

import com.galtador.mde.melody.collab.server.repository.IRepositoryExtension;

import launcher.ServerLauncher;

/**
 * Runs the application as the launcher does, in a thread of its own, on a config folder of the
 * test. The extensions below are contributed by the tests' plugin.xml and record their calls.
 */
final class TestServer {
	/**
	 * Synchronized because extensions add to it on the server thread while tests read it on
	 * theirs.
	 */
	static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Volatile so the server thread sees the value a test sets.
	 */
	static volatile boolean failAppExtension;

	final MelodyCollabServerApplication application = new MelodyCollabServerApplication();

	final FutureTask<Object> run = new FutureTask<Object>(() -> application.start(null));

	static TestServer start(File configFolder) throws Exception {
		// Sets up the host only once per JVM; later calls return at once.
		ServerLauncher.setUp();
		// Set before the thread starts, since the application looks for cdo-server.xml in this
		// folder.
		System.setProperty("net4j.config", configFolder.getPath());
		CALLS.clear();
		TestServer server = new TestServer();
		new Thread(server.run).start();
		// Polls every 10 ms; the loop ends once the application runs, or once start has returned
		// or thrown.
		while (!server.application.isRunning() && !server.run.isDone()) {
			Thread.sleep(10);
		}
		if (server.run.isDone()) {
			// get rethrows a failed start as an ExecutionException; a start that already returned
			// normally, as with close after initialization, just yields its result.
			server.run.get();
		}
		return server;
	}

	void stop() throws Exception {
		application.stop();
		// Waits at most 30 seconds, throwing TimeoutException otherwise, and rethrows any failure
		// of start.
		run.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Writes a config file declaring the repositories, each on an H2 database in the folder.
	 */
	static File writeConfig(File configFolder, String fileName, String... repositoryNames) throws Exception {
		// Port 0 lets the system pick a free port, so servers of several tests never clash.
		StringBuilder xml = new StringBuilder("<cdoServer><acceptor type=\"tcp\" listenAddr=\"127.0.0.1\" port=\"0\"/>");
		for (String name : repositoryNames) {
			// Names go into the XML unescaped, so they must hold no quotes or angle brackets; each
			// repository gets its own H2 database file, named after it, in the folder.
			xml.append("<repository name=\"" + name + "\"><store type=\"" + DBStoreWithCapellaVersionCheck.TYPE + "\">"
					+ "<mappingStrategy type=\"horizontal\"/><dbAdapter name=\"h2\"/>"
					+ "<dataSource class=\"org.h2.jdbcx.JdbcDataSource\" URL=\"jdbc:h2:" + new File(configFolder, name).getAbsolutePath()
					+ "\"/></store></repository>");
		}
		File file = new File(configFolder, fileName);
		// Replaces any file of that name, so a test can rewrite a config.
		Files.write(file.toPath(), xml.append("</cdoServer>").toString().getBytes("UTF-8"));
		return file;
	}

	public static class RecordingRepositoryExtension implements IRepositoryExtension {
		public void prepare(IRepository repository, File configFile) {
			CALLS.add("prepare " + repository.getName() + " active=" + LifecycleUtil.isActive(repository) + " " + configFile.getName());
		}

		public void extend(IRepository repository, File configFile) {
			CALLS.add("extend " + repository.getName() + " active=" + LifecycleUtil.isActive(repository) + " " + configFile.getName());
		}
	}

	public static class FailingRepositoryExtension implements IRepositoryExtension {
		public void prepare(IRepository repository, File configFile) throws Exception {
			throw new Exception("prepare fails");
		}

		public void extend(IRepository repository, File configFile) throws Exception {
			throw new Exception("extend fails");
		}
	}

	public static class RecordingAppExtension implements IAppExtension {
		public void start(File configFile) throws Exception {
			if (failAppExtension) {
				throw new Exception("start fails");
			}
			CALLS.add("start " + configFile.getName());
		}

		public void stop() {
			CALLS.add("stop");
		}
	}
}
