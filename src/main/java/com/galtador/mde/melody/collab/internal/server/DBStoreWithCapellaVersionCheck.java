/*
 * Defines a CDO database store type whose one change is that commit writes go through an accessor
 * that rejects Capella viewpoint references below a minimum version.
 */
package com.galtador.mde.melody.collab.internal.server;

import org.eclipse.emf.cdo.server.ITransaction;
import org.eclipse.emf.cdo.server.internal.db.DBStore;
import org.eclipse.emf.cdo.server.internal.db.DBStoreAccessor;
import org.eclipse.net4j.db.DBException;

public class DBStoreWithCapellaVersionCheck extends DBStore {
	public static final String TYPE = "db-with-capella-version-check";

	@Override
	protected DBStoreAccessor createWriter(ITransaction transaction) throws DBException {
		// Only writers are replaced; reading accessors come from the inherited store unchanged.
		return new DBStoreWithCapellaVersionCheckAccessor(this, transaction);
	}
}
