package org.eclipse.chemclipse.support.ui.preferences.fieldeditors;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Stand-in for the ChemClipse host's field editor that only shows a text across the page.
 */
public class LabelFieldEditor extends FieldEditor {

	public LabelFieldEditor(String labelText, Composite parent) {

		super("", labelText, parent);
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {

		((GridData)getLabelControl().getLayoutData()).horizontalSpan = numColumns;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {

		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = numColumns;
		getLabelControl(parent).setLayoutData(gridData);
	}

	@Override
	protected void doLoad() {

	}

	@Override
	protected void doLoadDefault() {

	}

	@Override
	protected void doStore() {

	}

	@Override
	public int getNumberOfControls() {

		return 1;
	}
}
