package dravedor.gdt.actions.layer;

import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;

import org.eclipse.jface.action.IAction;

/**
 * 回收层操作
 */

public class RecycleLayerAction extends WorkbenchWindowActionDelegateAdapter {

    @Override
    public void run(IAction action) {
    }

}
