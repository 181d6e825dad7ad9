/*
 * Forwards the source, target and original-target models to BaseModify and inherits all
 * modification handling unchanged.
 */
package dravedor.gdt.layer.upgrade.modify;

import dravedor.gdt.layer.upgrade.GOTModel;

public class MenuItemModify extends BaseModify {

	public MenuItemModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

}
