/*
 * Stand-in for the OpenID sign-in module's bundle class. Sign-in is not rebuilt here: the
 * activator only keeps the claim the server application sets.
 */
package fr.brarivan.dsl.viewpoint.collab.server.openid.internal;

public abstract class OM {
	public static final class Activator {
		private static final Activator DEFAULT = new Activator();

		private String customDefaultRepositoryFilterMatchClaim;

		public static Activator getDefault() {
			return DEFAULT;
		}

		public void setCustomDefaultRepositoryFilterMatchClaim(String claim) {
			customDefaultRepositoryFilterMatchClaim = claim;
		}
	}
}
