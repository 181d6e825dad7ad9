/*
 * Gives menu actions and dialog buttons one base class with empty default handlers, so a subclass
 * overrides only the callbacks it needs. The one shared helper centers a shell on the primary
 * monitor and then opens it.
 */
package dravedor.gdt.actions;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 菜单操作的基类：Eclipse根据plugin.xml创建，同时作为弹出框按钮的选择监听
 */
public abstract class WorkbenchWindowActionDelegateAdapter implements IWorkbenchWindowActionDelegate, SelectionListener {

	/**
	 * Logger named after the runtime subclass, because getClass() is resolved per instance.
	 */
	protected Logger log = Logger.getLogger(getClass());

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * 弹出框显示在屏幕中央
	 */
	protected void showInScreenCenter(Shell shell) {
		Rectangle screen = shell.getDisplay().getPrimaryMonitor().getBounds();
		Rectangle bounds = shell.getBounds();
		// Offsets are added to the monitor's own origin, so the shell centers on the primary
		// monitor even when that monitor does not start at (0,0). For example, a 1920x1080 monitor
		// at (0,0) and a 400x300 shell give (760, 390). Integer division drops any half pixel.
		shell.setLocation(screen.x + (screen.width - bounds.width) / 2, screen.y + (screen.height - bounds.height) / 2);
		// The shell is positioned before it is opened, so it shows up at the centered spot.
		shell.open();
	}
}
