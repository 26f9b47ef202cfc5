package com.galtador.mde.melody.collab.internal.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.cdo.server.CDOServerUtil;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.spi.server.RepositoryConfigurator;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Creates the repositories of a cdo-server.xml without activating them, so that their extensions
 * can be prepared before each one is configured.
 */
public class MelodyRepositoryConfigurator extends RepositoryConfigurator {
	private static final String REPOSITORY_ELEMENT = "repository"; //$NON-NLS-1$

	public MelodyRepositoryConfigurator(IManagedContainer container) {
		super(container);
	}

	public IRepository[] getRepositories(File configFile) throws ParserConfigurationException, SAXException,
			IOException, CoreException {
		List<IRepository> repositories = new ArrayList<IRepository>();
		NodeList repositoryConfigs = getDocument(configFile).getElementsByTagName(REPOSITORY_ELEMENT);
		for (int i = 0; i < repositoryConfigs.getLength(); i++) {
			repositories.add(getRepository((Element) repositoryConfigs.item(i)));
		}
		return repositories.toArray(new IRepository[repositories.size()]);
	}

	/**
	 * Adds the repository to the container and activates it.
	 */
	public void configure(IManagedContainer container, IRepository repository) {
		CDOServerUtil.addRepository(container, repository);
	}
}
