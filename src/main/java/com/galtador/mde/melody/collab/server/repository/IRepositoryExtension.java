package com.galtador.mde.melody.collab.server.repository;

import java.io.File;

import org.eclipse.emf.cdo.server.IRepository;

/**
 * Contributed to the extension point com.galtador.mde.melody.collab.server.repository (element
 * repositoryExtension, attribute class) to take part in the start of each repository.
 */
public interface IRepositoryExtension {
	/**
	 * Called before the repository is activated.
	 */
	void prepare(IRepository repository, File configFile) throws Exception;

	/**
	 * Called once the repositories are activated.
	 */
	void extend(IRepository repository, File configFile) throws Exception;
}
