package org.welrano.lib3d2.ui.tools;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.welrano.lib3d2.Activator;
import org.welrano.rcp.ExtensionRegistry;
import org.welrano.ui.hid.ITool;
import org.eclipse.core.commands.IParameterValues;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Registry singleton for available tools of type ITool.
 */
public final class ToolRegistry {
	private ToolRegistry() {
	}

	private ExtensionRegistry<ITool> registry = new ExtensionRegistry<ITool>(Activator.ID, "tool") {
		@Override
		protected void configure(String id, ITool o, IConfigurationElement ce) {
			// Each tool receives its extension id and the "name" attribute of its configuration
			// element.
			o.configure(id, ce.getAttribute("name"));
		};
	};

	static ToolRegistry theRegistry;

	public static ToolRegistry getDefault() {
		// Created on the first call. Every later call returns the same instance.
		if (theRegistry == null) theRegistry = new ToolRegistry();
		return theRegistry;
	}

	/**
	 * @return all registered tools
	 */
	public Collection<ITool> getTools() {
		return registry.getRegistry().values();
	}

	/**
	 * @return the tool having the specified id; null if tool isn't found
	 */
	public ITool getTool(String toolID) {
		return registry.getRegistry().get(toolID);
	}

	/**
	 * @return the tool having the specified type; null if tool isn't found
	 */
	public ITool getTool(Class<?> toolType) {
		for (final ITool tool : getTools()) {
			// Matches the exact class only, so subclasses are not found. The first match in
			// registry order is returned.
			if (tool.getClass().equals(toolType)) return tool;
		}
		return null;
	}

	/**
	 * Parameter values to choose a {@link ITool}
	 */
	public static final class ToolParameterValues implements IParameterValues {

		@Override
		public Map<?, ?> getParameterValues() {
			Map<String, String> map = new HashMap<String, String>();
			for (ITool tool : ToolRegistry.getDefault().getTools()) {
				// Keyed by display name. If two tools share a name, the later one replaces the
				// earlier.
				map.put(tool.getName(), tool.getId());
			}
			return map;
		}

	}

}
