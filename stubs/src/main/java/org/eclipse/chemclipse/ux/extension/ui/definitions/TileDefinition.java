package org.eclipse.chemclipse.ux.extension.ui.definitions;

import org.eclipse.swt.graphics.Image;

/**
 * Stand-in for the ChemClipse host's welcome tile service. The welcome view runs a tile's @Execute
 * method when it is clicked.
 */
public interface TileDefinition {

	String getTitle();

	String getDescription();

	Image getIcon();

	boolean isDefaultShow(String subContext);
}
