package com.galtador.mde.melody.collab.adm.server.protocol;

import org.eclipse.net4j.signal.SignalProtocol;
import org.eclipse.spi.net4j.ServerProtocolFactory;

/**
 * Server side of the remote administration protocol, served by the admin server's container.
 */
public class RemoteAdminServerProtocol extends SignalProtocol<Object> {
	/** The Net4j protocol name. */
	public static final String PROTOCOL_NAME = "remoteadmin"; //$NON-NLS-1$

	public RemoteAdminServerProtocol() {
		super(PROTOCOL_NAME);
	}

	public static class Factory extends ServerProtocolFactory {
		public Factory() {
			super(PROTOCOL_NAME);
		}

		@Override
		public RemoteAdminServerProtocol create(String description) {
			return new RemoteAdminServerProtocol();
		}
	}
}
