/*
 * Builds the store for the version-check store type from a repository's store XML element. It
 * reads the first mappingStrategy, dbAdapter and dataSource elements under it. These become a
 * mapping strategy with its properties, a DB adapter looked up by name, and a connection provider
 * over a data source built from the dataSource attributes. All of these are wired into a new
 * DBStoreWithCapellaVersionCheck.
 */
package com.galtador.mde.melody.collab.internal.server;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.cdo.server.IStore;
import org.eclipse.emf.cdo.server.IStoreFactory;
import org.eclipse.emf.cdo.server.db.CDODBUtil;
import org.eclipse.emf.cdo.server.db.mapping.IMappingStrategy;
import org.eclipse.emf.cdo.spi.server.RepositoryConfigurator;
import org.eclipse.net4j.db.DBUtil;
import org.eclipse.net4j.db.IDBAdapter;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Creates a {@link DBStoreWithCapellaVersionCheck} for the store type
 * {@link DBStoreWithCapellaVersionCheck#TYPE}, reading the store element as CDO's DB store factory
 * does: a mappingStrategy, a dbAdapter and a dataSource element.
 */
public class DBStoreWithCapellaVersionCheckFactory implements IStoreFactory {
	/**
	 * A store element is matched to this factory by this type string, which TestServer.writeConfig
	 * writes into each store element.
	 */
	public String getStoreType() {
		return DBStoreWithCapellaVersionCheck.TYPE;
	}

	public IStore createStore(String repositoryName, Map<String, String> repositoryProperties, Element storeConfig) {
		// The store element must hold mappingStrategy, dbAdapter and dataSource elements:
		// getElement gives null for a missing one, and the dereference that follows throws.
		Element mappingStrategyConfig = getElement(storeConfig, "mappingStrategy"); //$NON-NLS-1$
		IMappingStrategy mappingStrategy = CDODBUtil.createMappingStrategy(mappingStrategyConfig.getAttribute("type")); //$NON-NLS-1$
		// Takes the property children of the mappingStrategy element.
		Map<String, String> mappingStrategyProperties = RepositoryConfigurator.getProperties(mappingStrategyConfig, 1);
		// The order matters: repositoryName goes in first and the repository properties are put
		// over it, so a repository property with the same key replaces the name.
		mappingStrategyProperties.put("repositoryName", repositoryName); //$NON-NLS-1$
		mappingStrategyProperties.putAll(repositoryProperties);
		mappingStrategy.setProperties(mappingStrategyProperties);

		// In the tests the name is h2, which ServerLauncher.setUp registers in
		// IDBAdapter.REGISTRY.
		IDBAdapter dbAdapter = DBUtil.getDBAdapter(getElement(storeConfig, "dbAdapter").getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$

		// Every attribute of the dataSource element becomes one string entry; the tests' config
		// gives two, class and URL.
		Map<Object, Object> dataSourceProperties = new HashMap<Object, Object>();
		NamedNodeMap dataSourceAttributes = getElement(storeConfig, "dataSource").getAttributes(); //$NON-NLS-1$
		for (int i = 0; i < dataSourceAttributes.getLength(); i++) {
			Attr attribute = (Attr) dataSourceAttributes.item(i);
			dataSourceProperties.put(attribute.getName(), attribute.getValue());
		}

		// The adapter must be set before the connection provider, which is created from that same
		// adapter.
		DBStoreWithCapellaVersionCheck store = new DBStoreWithCapellaVersionCheck();
		store.setMappingStrategy(mappingStrategy);
		store.setDBAdapter(dbAdapter);
		store.setDBConnectionProvider(dbAdapter.createConnectionProvider(DBUtil.createDataSource(dataSourceProperties)));
		// These are the store element's own properties, kept apart from the mapping strategy's.
		store.setProperties(RepositoryConfigurator.getProperties(storeConfig, 1));
		return store;
	}

	/**
	 * getElementsByTagName searches every descendant, not only direct children, and item(0) is the
	 * first match in document order, or null when there is none.
	 */
	private static Element getElement(Element storeConfig, String name) {
		return (Element) storeConfig.getElementsByTagName(name).item(0);
	}
}
