/*
 * Stand-in for the admin module's repository configurator: configuring a file creates each of its
 * repositories, calls preActivate, activates it in the container, then calls postActivate.
 */
package fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.cdo.server.CDOServerUtil;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.spi.server.RepositoryConfigurator;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdminRepositoryConfigurator extends RepositoryConfigurator {
	public AdminRepositoryConfigurator(IManagedContainer container) {
		super(container);
	}

	@Override
	protected IRepository[] configure(Document document) throws CoreException {
		NodeList repositoryConfigs = document.getElementsByTagName("repository"); //$NON-NLS-1$
		IRepository[] repositories = new IRepository[repositoryConfigs.getLength()];
		for (int i = 0; i < repositories.length; i++) {
			repositories[i] = getRepository((Element) repositoryConfigs.item(i));
			preActivate(repositories[i]);
			CDOServerUtil.addRepository(getContainer(), repositories[i]);
			postActivate(repositories[i]);
		}
		return repositories;
	}

	protected void preActivate(IRepository repository) {
	}

	protected void postActivate(IRepository repository) {
	}
}
