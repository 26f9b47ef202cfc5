/*
 * Stand-in for the admin module's bundle class: it keeps the repository configurator that the
 * server application sets, for the admin side to add repositories at run time.
 */
package fr.brarivan.dsl.viewpoint.collab.server.admin.internal;

import fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository.AdminRepositoryConfigurator;

public abstract class OM {
	public static final class Activator {
		private static AdminRepositoryConfigurator repositoryConfigurator;

		public static void setRepositoryConfigurator(AdminRepositoryConfigurator configurator) {
			repositoryConfigurator = configurator;
		}

		public static AdminRepositoryConfigurator getRepositoryConfigurator() {
			return repositoryConfigurator;
		}
	}
}
