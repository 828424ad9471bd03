/*
 * Holds a pick ray as an origin and a direction vector and measures how far a point lies from it.
 */
package org.welrano.lib3d2;

import org.welrano.math.Vector3D;

public class C3DPickRay {
	Vector3D	origin;
	Vector3D	direction;
	
	public	C3DPickRay()
	{
		this(new Vector3D(), new Vector3D());
	}

	public	C3DPickRay(Vector3D o, Vector3D d)
	{
		set(o, d);
	}
	
	public	C3DPickRay(float ox, float oy, float oz, float dx, float dy, float dz)
	{
		set(new Vector3D(ox, oy, oz), new Vector3D(dx, dy, dz));
	}
	
	public	void	set(Vector3D origin, Vector3D direction)
	{
		// Stores new Vector3D objects built from the arguments, not the argument objects
		// themselves.
		this.origin = new Vector3D(origin);
		this.direction = new Vector3D(direction);
	}
	
	public	void	get(Vector3D origin, Vector3D direction)
	{
		origin.set(this.origin);
		direction.set(this.direction);
	}
	
	/**
	 * Gives the perpendicular distance to the full line, |d × (p - o)| / |d|, including points
	 * behind the origin; origin 0, direction (0,0,2) and point (3,4,5) give |(-8,6,0)|/2 = 5.
	 */
	public	double	distance(float[] p)
	{
		Vector3D origin2p = new Vector3D(p[0]-this.origin.c[0], p[1]-this.origin.c[1], p[2]-this.origin.c[2]);
		Vector3D out = new Vector3D();
		this.direction.cross(origin2p, out);
		return out.length()/this.direction.length();
	}
	
	final public	Vector3D _getOrigin()	{ return origin; }
	final public	Vector3D _getDirection(){ return direction; }


}
