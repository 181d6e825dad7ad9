/*
 * Adds no behaviour of its own: BaseModify handles every modification and receives the source,
 * target and original-target models unchanged.
 */
package dravedor.gdt.layer.upgrade.modify;

import dravedor.gdt.layer.upgrade.GOTModel;

public class DataTypeModify extends BaseModify {

	public DataTypeModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

}
