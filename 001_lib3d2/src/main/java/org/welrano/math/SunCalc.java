package org.welrano.math;

import java.util.Date;

/**
 * Position of the sun in the sky for an instant and a place on earth, from the usual low-precision
 * solar formulas (good to a fraction of a degree between 1950 and 2050).
 */
public class SunCalc {

	private static final double RAD = Math.PI / 180;

	/** Obliquity of the ecliptic, in degrees. */
	private static final double OBLIQUITY = 23.4397;

	/**
	 * @param date
	 *            the instant (its time zone does not matter)
	 * @param latitude
	 *            degrees, north positive
	 * @param longitude
	 *            degrees, east positive
	 * @return {azimuth, altitude} in degrees. The azimuth is measured from south, positive toward
	 *         west (so east is -90 and north ±180); the altitude is the elevation above the horizon.
	 */
	public static double[] getPosition(final Date date, final double latitude, final double longitude) {
		// days since 2000-01-01 12:00 UT (J2000)
		final double d = date.getTime() / 86400000.0 + 2440587.5 - 2451545.0;
		// mean anomaly, equation of the centre, ecliptic longitude
		final double m = RAD * (357.5291 + 0.98560028 * d);
		final double c = RAD * (1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m));
		final double l = m + c + RAD * (180 + 102.9372);
		// equatorial coordinates
		final double e = RAD * OBLIQUITY;
		final double declination = Math.asin(Math.sin(e) * Math.sin(l));
		final double rightAscension = Math.atan2(Math.sin(l) * Math.cos(e), Math.cos(l));
		// local sidereal time and hour angle
		final double hourAngle = RAD * (280.16 + 360.9856235 * d + longitude) - rightAscension;
		final double phi = RAD * latitude;
		final double azimuth = Math.atan2(Math.sin(hourAngle),
				Math.cos(hourAngle) * Math.sin(phi) - Math.tan(declination) * Math.cos(phi));
		final double altitude = Math.asin(Math.sin(phi) * Math.sin(declination)
				+ Math.cos(phi) * Math.cos(declination) * Math.cos(hourAngle));
		return new double[] { azimuth / RAD, altitude / RAD };
	}
}
