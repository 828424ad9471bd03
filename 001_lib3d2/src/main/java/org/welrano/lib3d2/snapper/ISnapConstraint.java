package org.welrano.lib3d2.snapper;

import org.welrano.math.GeometryUtilities;
import org.welrano.math.Vector3Df;

/**
 * Rejects candidate snap points outside a region. A return of true means the point is discarded.
 */
public interface ISnapConstraint
{
	/**
	 * <p>
	 * Filters points that not lying within this 'cone'.
	 * </p>
	 * 
	 * @return true if the point should get filtered out otherwise false
	 */
	boolean filterPoint(Vector3Df v);

	public static class Axis implements ISnapConstraint
	{
		private Vector3Df direction;
		private Vector3Df point;
		/**
		 * Stored squared so it can be compared with a squared distance without a square root. For
		 * example, the default 0.001 becomes 0.000001.
		 */
		private float thresholdSq;
		
		public Axis(Vector3Df direction, Vector3Df point)
		{
			this(direction, point, 0.001f);
		}

		public Axis(Vector3Df direction, Vector3Df point, float threshold)
		{
			super();
			this.direction = direction;
			this.point = point;
			this.thresholdSq = threshold * threshold;
		}

		@Override
		public boolean filterPoint(Vector3Df v)
		{
			// A point exactly at the threshold distance from the line is kept. Only points
			// strictly farther away are filtered.
			float squaredDistanceToLine = GeometryUtilities.squaredDistanceToLine(point, direction, v);
			if (squaredDistanceToLine > thresholdSq)
				return true;
			else
				return false;
		}

	}

	/**
	 * A point exactly on the sphere surface is kept. Only points strictly outside the radius are
	 * filtered.
	 */
	public static class Ball implements ISnapConstraint
	{
		/**
		 * <p>
		 * Center point of the ball
		 * </p>
		 */
		private Vector3Df point;
		/**
		 * <p>
		 * Radius of the ball
		 * </p>
		 */
		private float distance;

		/**
		 * <p>
		 * Create a new ball with radius radius and center point
		 * </p>
		 * 
		 * @param point
		 * @param distance
		 */
		public Ball(Vector3Df point, float distance)
		{
			super();
			this.point = point;
			this.distance = distance;
		}

		@Override
		public boolean filterPoint(Vector3Df v)
		{
			float actualDistance = v.distance(point);
			if (actualDistance > distance)
				return true;
			else
				return false;
		}

	}

	/**
	 * The plane is given by a normal and a distance. Points within the threshold on either side
	 * are kept.
	 */
	public static class Plane implements ISnapConstraint
	{
		private Vector3Df normal;
		private float distance;

		private float threshold;

		public Plane(Vector3Df normal, float distance)
		{
			this(normal, distance, 0.001f);
		}

		public Plane(Vector3Df normal, float distance, float threshold)
		{
			super();
			this.normal = normal;
			this.distance = distance;
			this.threshold = threshold;
		}

		@Override
		public boolean filterPoint(Vector3Df v)
		{
			// The absolute value makes points on both sides of the plane count the same.
			float actualDistance = Math.abs(GeometryUtilities.distanceToPlane(normal, distance, v));
			if (actualDistance > threshold)
				return true;
			else
				return false;
		}
	}

}
