package stubs.product;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Stand-in for the ChemClipse product's perspective: the welcome view alone.
 */
public class Perspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {

		layout.setEditorAreaVisible(false);
		layout.addStandaloneView("stubs.welcome", false, IPageLayout.LEFT, 1f, layout.getEditorArea());
	}
}
