package org.welrano.math;

/**
 * Unit quaternion w + (x, y, z) describing a rotation.
 */
public class Quaternion {

	private final double w, x, y, z;

	private Quaternion(final double w, final double x, final double y, final double z) {
		final double l = Math.sqrt(w * w + x * x + y * y + z * z);
		this.w = w / l;
		this.x = x / l;
		this.y = y / l;
		this.z = z / l;
	}

	/**
	 * The shortest rotation that turns the direction from into the direction to (lengths do not
	 * matter). Null when there is no unique one: for opposite directions, and when either vector
	 * is zero.
	 */
	public static Quaternion alignTwoVectors(final Vector3Df from, final Vector3Df to) {
		// The half-way quaternion (|a||b| + a.b, a x b); it vanishes for opposite or zero vectors.
		final Vector3Df axis = from.cross(to);
		final double w = (double) from.length() * to.length() + from.dot(to);
		final double norm = Math.sqrt(w * w + axis.lengthSquared());
		if (!(norm > 1e-6 * from.length() * to.length()))
			return null;
		return new Quaternion(w, axis.c[0], axis.c[1], axis.c[2]);
	}

	/**
	 * Angles (a, b, c) in degrees with Rx(a) * Ry(b) * Rz(c) equal to this rotation, the order in
	 * which transforms apply their x, y and z rotations. b is in [-90, 90]; at +-90 (gimbal lock)
	 * c is 0.
	 */
	public Vector3Df toXYZRotations() {
		// the rotation matrix elements needed, row r column c as rRC
		final double r00 = 1 - 2 * (y * y + z * z), r01 = 2 * (x * y - w * z), r02 = 2 * (x * z + w * y);
		final double r11 = 1 - 2 * (x * x + z * z), r12 = 2 * (y * z - w * x), r21 = 2 * (y * z + w * x);
		final double r22 = 1 - 2 * (x * x + y * y);
		final double b = Math.asin(Math.max(-1, Math.min(1, r02)));
		if (Math.abs(r02) > 0.999999)
			return new Vector3Df(Math.toDegrees(Math.atan2(r21, r11)), Math.toDegrees(b), 0);
		return new Vector3Df(Math.toDegrees(Math.atan2(-r12, r22)), Math.toDegrees(b),
				Math.toDegrees(Math.atan2(-r01, r00)));
	}
}
