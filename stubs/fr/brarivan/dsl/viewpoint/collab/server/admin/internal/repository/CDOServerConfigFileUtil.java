/*
 * Stand-in for the admin module's config file lookup: finds the XML file of the config folder that
 * declares a repository.
 */
package fr.brarivan.dsl.viewpoint.collab.server.admin.internal.repository;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.net4j.util.om.OMPlatform;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CDOServerConfigFileUtil {
	private static final CDOServerConfigFileUtil INSTANCE = new CDOServerConfigFileUtil();

	public static CDOServerConfigFileUtil getInstance() {
		return INSTANCE;
	}

	public File getRepositoryFileFromRepositoryName(String repositoryName) {
		for (File file : OMPlatform.INSTANCE.getConfigFolder().listFiles((folder, name) -> name.endsWith(".xml"))) { //$NON-NLS-1$
			try {
				NodeList repositoryConfigs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
						.getElementsByTagName("repository"); //$NON-NLS-1$
				for (int i = 0; i < repositoryConfigs.getLength(); i++) {
					if (repositoryName.equals(((Element) repositoryConfigs.item(i)).getAttribute("name"))) { //$NON-NLS-1$
						return file;
					}
				}
			} catch (Exception ex) {
				// Not a readable XML file: it declares no repository.
			}
		}
		return null;
	}
}
