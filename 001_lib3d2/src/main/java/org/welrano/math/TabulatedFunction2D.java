package org.welrano.math;

/**
 * A function of two variables sampled once on a regular grid over [xMin, xMax] × [yMin, yMax]
 * and then read back by bilinear interpolation. Subclasses supply {@link #getValue}.
 */
public abstract class TabulatedFunction2D {

	private final double xMin, xMax, yMin, yMax;
	private final int samples;
	private double[] table;

	/**
	 * @param samples
	 *            grid points per axis, ends included (at least 2)
	 */
	public TabulatedFunction2D(final double xMin, final double xMax, final double yMin, final double yMax,
			final int samples) {
		this.xMin = xMin;
		this.xMax = xMax;
		this.yMin = yMin;
		this.yMax = yMax;
		this.samples = samples;
	}

	/** The exact function value. */
	public abstract double getValue(double x, double y);

	/** Samples the function on the grid. */
	public void init() {
		final double[] t = new double[samples * samples];
		for (int j = 0; j < samples; j++)
			for (int i = 0; i < samples; i++)
				t[j * samples + i] = getValue(xMin + (xMax - xMin) * i / (samples - 1),
						yMin + (yMax - yMin) * j / (samples - 1));
		table = t;
	}

	public boolean isInitialized() {
		return table != null;
	}

	/**
	 * Bilinear interpolation of the table, which {@link #init()} must have filled; points outside
	 * the range take the nearest border value.
	 */
	public double getInterpolatedValue(final double x, final double y) {
		final double fx = grid(x, xMin, xMax), fy = grid(y, yMin, yMax);
		final int i = Math.min((int) fx, samples - 2), j = Math.min((int) fy, samples - 2);
		final double u = fx - i, v = fy - j;
		final int k = j * samples + i;
		return (1 - v) * ((1 - u) * table[k] + u * table[k + 1])
				+ v * ((1 - u) * table[k + samples] + u * table[k + samples + 1]);
	}

	/** Position of value on the grid axis, clamped to [0, samples - 1]. */
	private double grid(final double value, final double min, final double max) {
		final double f = (value - min) / (max - min) * (samples - 1);
		return f < 0 ? 0 : Math.min(f, samples - 1);
	}
}
