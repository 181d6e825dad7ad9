/*
 * Holds only a constructor that forwards the three GOT models; every modification is processed by
 * inherited BaseModify code.
 */
package dravedor.gdt.layer.upgrade.modify;

import dravedor.gdt.layer.upgrade.GOTModel;

public class TableModify extends BaseModify {

	public TableModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

}
