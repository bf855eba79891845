/*
 * Holds the custom C2D_MESSAGE permission name, built from the package name.
 */
package co.galveren.e2care_foodexchange;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "co.galveren.e2care_foodexchange"
				+ ".permission.C2D_MESSAGE";
	}
}
