/*
 * Stores octree nodes in one flat array in breadth-first order and converts between node indices,
 * levels and integer cell coordinates. The root is index 0 and the children of node p are 8p+1 to
 * 8p+8, so parent and child indices come from shifts alone. getNode creates each node the first
 * time it is requested.
 */
package org.welrano.lib3d2;

public class	C3DOctree

{
	private int						depth;					 
	private int						size;					 
	private C3DObjectOctreeNode[]	nodes;
	
	public					C3DOctree(int depth)
	{					
		this.depth = depth;
		// Counts 1+8+...+8^(depth-1) nodes: depth 3 gives (512-1)/7 = 73 = 1+8+64, so levels 0 to
		// depth-1 are stored.
		this.size = ((1<<(depth*3))-1)/7; 
		nodes = new C3DObjectOctreeNode[size];		
	}
	
	public void	clear()
	{ 
		nodes = new C3DObjectOctreeNode[size]; 
	}

	/**
	 * Shared scratch space for getNodeCoordinates, which therefore handles at most 16 levels.
	 */
	final static int []	tmpChildren = new int[16];
	
	final public	int				getDepth()						{ return depth; }
	final public	C3DObjectOctreeNode	getNode(int node)				{ if(nodes[node] == null) nodes[node] = new C3DObjectOctreeNode(); return nodes[node]; }
	
	final public static	int		getNodeLevel(int node)
	{
		int		level = 0;
		
		// Walks up to the root: node 9 becomes 8, then 0, then -1, giving level 2.
		node--;
		while(node >= 0)
		{
			node = (node/8) - 1;
			level++;
		}
		return level;
	}
	
	final public static	void		getNodeCoordinates(int node, int level,final  int[] coords)
	{
		int[] t = C3DOctree.tmpChildren;
		int		n = level;
		
		// Records the child slot at each level from the bottom up, then replays the slots from the
		// root; node 12 yields slots 0 then 3, giving coordinates (1,1,0) at level 2.
		while(n-- > 0)
		{
			int		parent = (node-1)>>3;
			t[n] = (node-1)-(parent<<3);
			node = parent;
		}
		
		coords[0] = 0;
		coords[1] = 0;
		coords[2] = 0;
		for(n=0; n<level; n++)
		{
			getChildNodeCoords(t[n], coords);
		}
	}
	
	final public static void		getChildNodeCoords(int child, final int[] coords)
	{
		// Bit 0 of the child slot picks the x half, bit 1 the y half and bit 2 the z half.
		switch(child)
		{		
			case 0:	coords[0] = coords[0]<<1;		coords[1] = coords[1]<<1;		coords[2] = coords[2]<<1;		break;
			case 1:	coords[0] = (coords[0]<<1)+1;	coords[1] = coords[1]<<1;		coords[2] = coords[2]<<1;		break;
			case 2:	coords[0] = coords[0]<<1;		coords[1] = (coords[1]<<1)+1;	coords[2] = coords[2]<<1;		break;
			case 3:	coords[0] = (coords[0]<<1)+1;	coords[1] = (coords[1]<<1)+1;	coords[2] = coords[2]<<1;		break;
			
			case 4:	coords[0] = coords[0]<<1;		coords[1] = coords[1]<<1;		coords[2] = (coords[2]<<1)+1;	break;
			case 5:	coords[0] = (coords[0]<<1)+1;	coords[1] = coords[1]<<1;		coords[2] = (coords[2]<<1)+1;	break;
			case 6:	coords[0] = coords[0]<<1;		coords[1] = (coords[1]<<1)+1;	coords[2] = (coords[2]<<1)+1;	break;
			case 7:	coords[0] = (coords[0]<<1)+1;	coords[1] = (coords[1]<<1)+1;	coords[2] = (coords[2]<<1)+1;	break;
		}
	}
	
	final public static void		getFatherNodeCoords(final int[] coords)
	{
		coords[0] = coords[0]>>1;
		coords[1] = coords[1]>>1;
		coords[2] = coords[2]>>1;
	}
	
	final public static	int		getChildNode(int child, int parent)										{ return ((parent)<<3)+child+1; }
	/**
	 * The root is its own father.
	 */
	final public static	int		getFatherNode(int child)												{ return child>0 ? (child-1)>>3 : 0;  }

}
