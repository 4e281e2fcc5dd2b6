package stubs.product;

import org.eclipse.chemclipse.ux.extension.ui.definitions.TileDefinition;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Stand-in for the ChemClipse welcome screen: a button per TileDefinition service that runs the
 * tile's @Execute with the active shell and the view's context.
 */
public class WelcomeView extends ViewPart {

	private Button button;

	@Override
	public void createPartControl(Composite parent) {

		parent.setLayout(new RowLayout());
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		try {
			for(ServiceReference<TileDefinition> reference : bundleContext.getServiceReferences(TileDefinition.class, null)) {
				TileDefinition tile = bundleContext.getService(reference);
				if(tile.isDefaultShow(null)) {
					button = new Button(parent, SWT.PUSH);
					button.setImage(tile.getIcon());
					button.setText(tile.getTitle() + "\n" + tile.getDescription());
					button.addListener(SWT.Selection, event -> {
						IEclipseContext context = getSite().getService(IEclipseContext.class).createChild();
						context.set("activeShell", parent.getShell());
						ContextInjectionFactory.invoke(tile, Execute.class, context);
						context.dispose();
					});
				}
			}
		} catch(InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void setFocus() {

		if(button != null) {
			button.setFocus();
		}
	}
}
