package org.eclipse.chemclipse.support.ui.preferences.fieldeditors;

import org.eclipse.swt.widgets.Composite;

/**
 * Stand-in for the ChemClipse host's empty row between field editors.
 */
public class SpacerFieldEditor extends LabelFieldEditor {

	public SpacerFieldEditor(Composite parent) {

		super("", parent);
	}
}
