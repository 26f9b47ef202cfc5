/*
 * Checks the store's version rule end to end. Before each test, a server is started with one
 * repository, checked. A session is then opened through the in-JVM connector named default, and
 * each commit adds one ViewpointReference of a dynamic package to /model. Refused commits must
 * leave no /model resource. Accepted commits must each add one root object. Every test gets a
 * fresh temporary folder, and so a fresh H2 database.
 */
package com.galtador.mde.melody.collab.internal.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.net4j.CDONet4jSession;
import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.util.CommitException;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.net4j.jvm.JVMUtil;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Commits through a CDO session on the in-JVM acceptor of a started server, into a repository of
 * the store type with the Capella version check.
 */
public class DBStoreWithCapellaVersionCheckTest {
	private static final String CAPELLA_VIEWPOINT_ID = "org.polarsys.capella.core.viewpoint";

	/**
	 * The package and class are built once per class and shared by every test and commit.
	 */
	private static final EPackage VIEWPOINT_PACKAGE = EcoreFactory.eINSTANCE.createEPackage();

	private static final EClass VIEWPOINT_REFERENCE = EcoreFactory.eINSTANCE.createEClass();

	static {
		VIEWPOINT_PACKAGE.setName("viewpoint");
		VIEWPOINT_PACKAGE.setNsPrefix("viewpoint");
		VIEWPOINT_PACKAGE.setNsURI("http://test/viewpoint");
		VIEWPOINT_REFERENCE.setName("ViewpointReference");
		// Both attributes are strings, so the store receives the version as raw text, and that is
		// how null and unparsable values reach it.
		for (String name : new String[] { "vpId", "version" }) {
			EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
			attribute.setName(name);
			attribute.setEType(EcorePackage.Literals.ESTRING);
			VIEWPOINT_REFERENCE.getEStructuralFeatures().add(attribute);
		}
		VIEWPOINT_PACKAGE.getEClassifiers().add(VIEWPOINT_REFERENCE);
		// Prepares the dynamic package for CDO before any object of it is committed.
		CDOUtil.prepareDynamicEPackage(VIEWPOINT_PACKAGE);
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestServer server;

	private CDONet4jSession session;

	@Before
	public void openSession() throws Exception {
		// The config must exist before the start, because the server reads cdo-server.xml from the
		// folder given to TestServer.start.
		TestServer.writeConfig(folder.getRoot(), "cdo-server.xml", "checked");
		server = TestServer.start(folder.getRoot());
		// Registers the client factories in the same plug-in container as the server, so the
		// default JVM connector reaches the server's JVM acceptor in this JVM.
		CDONet4jUtil.prepareContainer(IPluginContainer.INSTANCE);
		CDONet4jSessionConfiguration configuration = CDONet4jUtil.createNet4jSessionConfiguration();
		configuration.setConnector(JVMUtil.getConnector(IPluginContainer.INSTANCE, "default"));
		configuration.setRepositoryName("checked");
		session = configuration.openNet4jSession();
	}

	@After
	public void closeSession() throws Exception {
		// The session is closed before the server stops.
		session.close();
		server.stop();
	}

	@Test
	public void refusesCapellaReferencesBelowTheMinimumAndWritesNothing() throws Exception {
		// Three refused cases: a version below the minimum, no version at all, and text that is
		// not a version; null also becomes fail's message.
		for (String version : new String[] { "7.0.9", null, "not a version" }) {
			try {
				commit(CAPELLA_VIEWPOINT_ID, version);
				fail(version);
			} catch (CommitException ex) {
				// A version that does not parse is refused with the parser's message.
				String expected = "not a version".equals(version) ? "invalid version" : "does not meet the minimum version requirement";
				assertTrue(ex.getMessage(), ex.getMessage().contains(expected));
			}
		}
		// Each refused transaction had created /model, so its absence shows that none of the three
		// commits wrote anything, not even the resource.
		assertFalse(session.openView().hasResource("/model"));
	}

	@Test
	public void commitsCapellaReferencesFromTheMinimumAndOtherViewpoints() throws Exception {
		commit(CAPELLA_VIEWPOINT_ID, "7.1.0.202301011200");
		// Another viewpoint id with a low version is accepted, since the rule applies to the
		// checked viewpoint id only.
		commit("org.example.viewpoint", "1.0.0");
		// The first commit creates /model with one object and the second adds one more, giving 2.
		assertEquals(2, session.openView().getResource("/model").getContents().size());
	}

	/**
	 * Each commit has its own transaction, closed in finally even on CommitException, so a refused
	 * commit leaves no open transaction behind for the next loop pass.
	 */
	private void commit(String vpId, String version) throws CommitException {
		CDOTransaction transaction = session.openTransaction();
		try {
			CDOResource resource = transaction.getOrCreateResource("/model");
			EObject reference = EcoreUtil.create(VIEWPOINT_REFERENCE);
			reference.eSet(VIEWPOINT_REFERENCE.getEStructuralFeature("vpId"), vpId);
			reference.eSet(VIEWPOINT_REFERENCE.getEStructuralFeature("version"), version);
			resource.getContents().add(reference);
			transaction.commit();
		} finally {
			transaction.close();
		}
	}
}
