package stubs.product;

import org.eclipse.chemclipse.progress.core.StatusLineLogger;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Stand-in for the ChemClipse product: one window with the main toolbar, the status line,
 * Window > Preferences and the welcome view.
 */
public class Application extends WorkbenchAdvisor implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {

		Display display = PlatformUI.createDisplay();
		try {
			return PlatformUI.createAndRunWorkbench(display, this) == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {

		PlatformUI.getWorkbench().close();
	}

	@Override
	public String getInitialWindowPerspectiveId() {

		return "stubs.perspective";
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {

		return new WorkbenchWindowAdvisor(configurer) {

			@Override
			public void preWindowOpen() {

				configurer.setShowCoolBar(true);
				configurer.setShowStatusLine(true);
				configurer.setTitle("Security");
			}

			@Override
			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBarConfigurer) {

				return new ActionBarAdvisor(actionBarConfigurer) {

					@Override
					protected void fillMenuBar(org.eclipse.jface.action.IMenuManager menuBar) {

						IWorkbenchWindow window = actionBarConfigurer.getWindowConfigurer().getWindow();
						MenuManager windowMenu = new MenuManager("&Window");
						windowMenu.add(ActionFactory.PREFERENCES.create(window));
						menuBar.add(windowMenu);
					}

					@Override
					protected void fillStatusLine(IStatusLineManager statusLine) {

						StatusLineLogger.setStatusLine(statusLine);
					}
				};
			}
		};
	}
}
