/*
 * Rejects a commit before it is written to the database when a newly created Capella viewpoint
 * reference carries a version below 7.1.0. doWrite narrows the commit's new objects to revisions
 * whose EClass is named ViewpointReference and whose vpId equals the Capella viewpoint id. It
 * parses each of their version strings as an OSGi version and compares it with the minimum. The
 * standard write runs only when every one passes. Revisions that change existing objects are not
 * checked, because only getNewObjects is read.
 */
package com.galtador.mde.melody.collab.internal.server;

import java.util.stream.Stream;

import org.eclipse.emf.cdo.server.ISession;
import org.eclipse.emf.cdo.server.ITransaction;
import org.eclipse.emf.cdo.server.internal.db.DBStore;
import org.eclipse.emf.cdo.server.internal.db.DBStoreAccessor;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.spi.server.InternalCommitContext;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.net4j.db.DBException;
import org.eclipse.net4j.util.om.monitor.OMMonitor;
import org.osgi.framework.Version;

public class DBStoreWithCapellaVersionCheckAccessor extends DBStoreAccessor {
	private static final String VIEWPOINT_REFERENCE_CLASS_NAME = "ViewpointReference";
	private static final String VIEWPOINT_REFERENCE_VP_ID_FEATURE_NAME = "vpId";
	private static final String VIEWPOINT_REFERENCE_VERSION_FEATURE_NAME = "version";
	private static final String CAPELLA_VIEWPOINT_ID = "org.polarsys.capella.core.viewpoint";
	private static final Version CAPELLA_VERSION_MINIMUM = new Version(7, 1, 0);

	public DBStoreWithCapellaVersionCheckAccessor(DBStore store, ISession session) throws DBException {
		super(store, session);
	}

	public DBStoreWithCapellaVersionCheckAccessor(DBStore store, ITransaction transaction) throws DBException {
		super(store, transaction);
	}

	@Override
	protected void doWrite(InternalCommitContext context, OMMonitor monitor) {
		InternalCDORevision[] newObjects = context.getNewObjects();
		// Make sure that all Capella viewpoint references have at least the
		// expected version number. This numbering needs to be expressed as per OSGi Versioning
		boolean isValidCapellaVersion = Stream.of(newObjects)
				.filter(this::isViewpointReference)
				.filter(this::isCapellaViewpointReference)
				.map(this::getCapellaViewpointVersion)
				.allMatch(this::isValidCapellaVersion);
		// allMatch is true on an empty stream, so a commit that creates no Capella viewpoint
		// reference passes. Throwing before super.doWrite stops this write from reaching the
		// database.
		if (!isValidCapellaVersion) {
			String message = "The Capella model that is about to be committed does not meet the minimum version requirement.";
			throw new RuntimeException(message);
		}
		super.doWrite(context, monitor);
	}

	private boolean isViewpointReference(InternalCDORevision cdoRevision) {
		return VIEWPOINT_REFERENCE_CLASS_NAME.equals(cdoRevision.getEClass().getName());
	}

	private boolean isCapellaViewpointReference(InternalCDORevision viewpointReference) {
		EStructuralFeature vpIdFeature = viewpointReference.getEClass().getEStructuralFeature(VIEWPOINT_REFERENCE_VP_ID_FEATURE_NAME);
		// Calling equals on the constant means a null vpId value simply fails the match instead of
		// throwing.
		return CAPELLA_VIEWPOINT_ID.equals(viewpointReference.getValue(vpIdFeature));
	}

	private Version getCapellaViewpointVersion(InternalCDORevision capellaViewpointReference) {
		EStructuralFeature versionFeature = capellaViewpointReference.getEClass().getEStructuralFeature(VIEWPOINT_REFERENCE_VERSION_FEATURE_NAME);
		// A string that is not a valid OSGi version makes parseVersion throw
		// IllegalArgumentException, which also aborts the write.
		return Version.parseVersion((String) capellaViewpointReference.getValue(versionFeature));
	}

	private boolean isValidCapellaVersion(Version version) {
		// OSGi versions compare by major, minor, micro, then qualifier. So 7.1.0, 7.1.0.qualifier
		// and 8.0.0 pass, while 7.0.9 fails.
		if (version.compareTo(CAPELLA_VERSION_MINIMUM) >= 0) {
			return true;
		}
		return false;
	}
}
