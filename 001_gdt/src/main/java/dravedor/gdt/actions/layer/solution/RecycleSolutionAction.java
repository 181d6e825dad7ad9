package dravedor.gdt.actions.layer.solution;

import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;

import org.eclipse.jface.action.IAction;

/**
 * 方案回收
 */
public class RecycleSolutionAction extends WorkbenchWindowActionDelegateAdapter {
    @Override
    public void run(IAction action) {
    }
}
