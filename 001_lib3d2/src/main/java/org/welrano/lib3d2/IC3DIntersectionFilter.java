/*
 * Decides which intersectable objects take part in tests; the default filter accepts exactly the
 * members of a C3DFlagDependentSet.
 */
package org.welrano.lib3d2;

public interface IC3DIntersectionFilter {
	boolean include(IC3DIntersectableObject o);

	public static class DefaultIntersectionFilter implements IC3DIntersectionFilter {
		
		private C3DFlagDependentSet objects;
		
		public DefaultIntersectionFilter(C3DFlagDependentSet objects) {
			this.objects = objects;
		}

		@Override
		public boolean include(IC3DIntersectableObject o) {
			// Checks the set on every call, so it sees the set's current contents.
			return objects.contains(o);
		}
		
	}
}
