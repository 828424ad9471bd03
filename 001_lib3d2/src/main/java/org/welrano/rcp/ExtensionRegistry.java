package org.welrano.rcp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;

/**
 * The contributions to one extension point. Each configuration element names its class in the
 * "class" attribute and its key in the "id" attribute. The contributions are read on the first
 * call of getRegistry; without a running extension registry the map stays empty.
 */
public class ExtensionRegistry<T> {
	private final String pluginId;
	private final String name;
	private Map<String, T> registry;

	/**
	 * @param pluginId
	 *            id of the plug-in declaring the extension point
	 * @param name
	 *            simple name of the extension point
	 */
	public ExtensionRegistry(String pluginId, String name) {
		this.pluginId = pluginId;
		this.name = name;
	}

	/**
	 * Called once for each created contribution, before it enters the map.
	 */
	protected void configure(String id, T data, IConfigurationElement e) {
	}

	/**
	 * @return the contributions by id, in registry order. A contribution whose class cannot be
	 *         created is logged and left out.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Map<String, T> getRegistry() {
		if (registry == null) {
			registry = new LinkedHashMap<String, T>();
			IExtensionRegistry extensions = Platform.getExtensionRegistry();
			if (extensions != null) {
				for (IConfigurationElement e : extensions.getConfigurationElementsFor(pluginId, name)) {
					try {
						String id = e.getAttribute("id");
						T data = (T) e.createExecutableExtension("class");
						configure(id, data, e);
						registry.put(id, data);
					} catch (CoreException ex) {
						ILog.of(ExtensionRegistry.class).log(ex.getStatus());
					}
				}
			}
		}
		return registry;
	}
}
