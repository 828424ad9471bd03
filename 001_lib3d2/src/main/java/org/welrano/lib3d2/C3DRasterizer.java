/*
 * Scan-converts one triangle onto a regular sample grid and hands each covered row of interpolated
 * values to an IRasterizationTarget. Each vertex array holds {x, value, y}. rasterize first shifts
 * x and y by the IRasterizable origin. It then walks the rows from the highest covered y down to
 * the lowest, finds where each row crosses the triangle's edges, and interpolates the value along
 * those edges. Finally it fills the grid columns between the two crossings linearly.
 */
package org.welrano.lib3d2;

import org.welrano.math.LinearInterpolation;

public class C3DRasterizer
{
	private final IRasterizable rasterizable;
	private final IRasterizationTarget target;

	public interface IRasterizable
	{
		float getOriginX();

		float getOriginY();

		float getWidthX();

		float getWidthY();

		int getNumSamplesX();

		int getNumSamplesY();
	}

	public interface IRasterizationTarget
	{
		void setValues(int col, int row, float[] dest);
	}

	public C3DRasterizer(IRasterizable rasterizable, IRasterizationTarget target)
	{
		this.rasterizable = rasterizable;
		this.target = target;
	}

	public void rasterize(float[] tri0, float[] tri1, float[] tri2)
	{
		// These are intervals between samples, not sample counts: 11 samples across a width of 10
		// give 10 intervals and dx = 1.
		int numSamplesX = rasterizable.getNumSamplesX() - 1;
		int numSamplesY = rasterizable.getNumSamplesY() - 1;
		if (numSamplesX <= 0 || numSamplesY <= 0)
			return;
		float dx = rasterizable.getWidthX() / numSamplesX;
		float dy = rasterizable.getWidthY() / numSamplesY;
		if (dx <= 0 || dy <= 0)
			return;

		float invDx = 1f / dx;
		float invDy = 1f / dy;

		tri0 = offset(tri0);
		tri1 = offset(tri1);
		tri2 = offset(tri2);

		// minRow is the row of the largest y and maxRow the row of the smallest y, both clamped to
		// the grid; vertex y values 0.5, 2.5 and 4 with dy = 1 give rows 3 down to 1.
		int minRow = min(floor(max(max(tri0[2], tri1[2]), tri2[2]) * invDy), numSamplesY);
		int maxRow = max(ceil(min(min(tri0[2], tri1[2]), tri2[2]) * invDy), 0);
		if (maxRow > minRow)
			return;
		for (int row = minRow; row >= maxRow; row--)
		{
			float f = row * dy;

			float x01, x12, x20;
			// An edge is crossed when exactly one endpoint lies above f, that is when f is in
			// [lower y, upper y); a vertex lying exactly on f is therefore counted on only two
			// edges, and -1 marks an edge the row does not cross.
			if (!(f < tri0[2] && f < tri1[2]) && !(f >= tri0[2] && f >= tri1[2]))
				x01 = lerp(tri0[0], tri1[0], (f - tri0[2]) / (tri1[2] - tri0[2]));
			else
				x01 = -1;
			if (!(f < tri1[2] && f < tri2[2]) && !(f >= tri1[2] && f >= tri2[2]))
				x12 = lerp(tri1[0], tri2[0], (f - tri1[2]) / (tri2[2] - tri1[2]));
			else
				x12 = -1;
			if (!(f < tri2[2] && f < tri0[2]) && !(f >= tri2[2] && f >= tri0[2]))
				x20 = lerp(tri2[0], tri0[0], (f - tri2[2]) / (tri0[2] - tri2[2]));
			else
				x20 = -1;

			// Whichever crossing is -1 is left out, so the span runs between the two real
			// crossings.
			float minX = x01 == -1 ? min(x12, x20) : (x12 == -1 ? min(x20, x01) : min(x01, x12));
			float maxX = x01 == -1 ? max(x12, x20) : (x12 == -1 ? max(x20, x01) : max(x01, x12));
			// unclamped span bounds, used for interpolation across the whole span
			int ceilX = ceil(minX * invDx);
			int floorX = floor(maxX * invDx);
			// The span is clamped to the grid columns, and the row is skipped when no column lies
			// inside it.
			int left = max(ceilX, 0);
			int right = min(floorX, numSamplesX);
			if (right < left)
				continue;

			float value01, value12, value20;
			if (x01 == -1)
				value01 = -1;
			else
				value01 = lerp(tri0[1], tri1[1], (f - tri0[2]) / (tri1[2] - tri0[2]));
			if (x12 == -1)
				value12 = -1;
			else
				value12 = lerp(tri1[1], tri2[1], (f - tri1[2]) / (tri2[2] - tri1[2]));
			if (x20 == -1)
				value20 = -1;
			else
				value20 = lerp(tri2[1], tri0[1], (f - tri2[2]) / (tri0[2] - tri2[2]));

			float minValue = x01 == -1 ? (x12 < x20 ? value12 : value20) : (x12 == -1 ? (x20 < x01 ? value20 : value01) : (x01 < x12 ? value01 : value12));
			float maxValue = x01 == -1 ? (x12 < x20 ? value20 : value12) : (x12 == -1 ? (x20 < x01 ? value01 : value20) : (x01 < x12 ? value12 : value01));
			// value0 and value1 are taken at the first and last sample columns of the unclamped
			// span, so columns cut off by clamping do not shift the line that the remaining
			// columns follow.
			float value0 = lerp(minValue, maxValue, (ceilX * dx - minX) / (maxX - minX));
			float value1 = lerp(minValue, maxValue, (floorX * dx - minX) / (maxX - minX));

			float[] dest = new float[right - left + 1];
			// A span covering a single sample column would divide by zero below, so that column
			// just takes value0.
			if (ceilX != floorX)
			{
				float invDiv = 1f / (floorX - ceilX);
				for (int col = left; col <= right; col++)
					dest[col - left] = lerp(value0, value1, invDiv * (col - ceilX));
			}
			else
			{
				dest[0] = value0;
			}
			// dest[0] belongs to column left, and the array runs up to column right.
			target.setValues(left, row, dest);
		}
	}

	private float[] offset(float[] src)
	{
		return new float[] { src[0] - rasterizable.getOriginX(), src[1], src[2] - rasterizable.getOriginY() };
	}

	private static float min(float a, float b)
	{
		return Math.min(a, b);
	}
	private static int min(int a, int b)
	{
		return Math.min(a, b);
	}
	private static float max(float a, float b)
	{
		return Math.max(a, b);
	}
	private static int max(int a, int b)
	{
		return Math.max(a, b);
	}
	private static int floor(float a)
	{
		// For a non-integer a this is the floor (2.5 gives 2), but an integer gives a - 1 (3 gives
		// 2), so a sample lying exactly on an upper bound is not included.
		return ceil(a - 1);
	}
	private static int ceil(float a)
	{
		return (int)Math.ceil(a);
	}
	private static float lerp(float a, float b, float f)
	{
		return LinearInterpolation.interpolate(a, b, f);
	}
}
