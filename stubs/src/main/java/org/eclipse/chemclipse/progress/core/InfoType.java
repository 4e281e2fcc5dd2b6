package org.eclipse.chemclipse.progress.core;

/**
 * Stand-in for the ChemClipse host's status line message kinds.
 */
public enum InfoType {
	MESSAGE, ERROR_MESSAGE
}
