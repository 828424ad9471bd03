package org.welrano.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide tree of system information. Nodes are filed under '/'-separated paths such as
 * "/OpenGL/mem", in the order they were added.
 */
public final class SystemInfoTree {

	/**
	 * Paths whose entries a system information view shows at its top level.
	 */
	public static final Set<String> SYS_INFO_ROOTS = Collections.synchronizedSet(new LinkedHashSet<>());

	private static final Map<String, List<SystemInfoNode>> path2nodes = new LinkedHashMap<>();

	private SystemInfoTree() {
	}

	public static void addInfo(String path, SystemInfoNode node) {
		synchronized (path2nodes) {
			path2nodes.computeIfAbsent(path, p -> new ArrayList<>()).add(node);
		}
	}
}
