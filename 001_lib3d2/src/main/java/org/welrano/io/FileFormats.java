package org.welrano.io;

/**
 * File formats offered in file dialogs, given by their extensions without dot ("png").
 */
public class FileFormats {

	private final String[] extensions;

	public FileFormats(String[] extensions) {
		this.extensions = extensions.clone();
	}

	/**
	 * @return the extensions, in the order given
	 */
	public String[] getExtensions() {
		return extensions.clone();
	}
}
