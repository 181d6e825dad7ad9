/*
 * Relies wholly on BaseModify for modification handling; its constructor just forwards the three
 * GOT models.
 */
package dravedor.gdt.layer.upgrade.modify;

import dravedor.gdt.layer.upgrade.GOTModel;

public class EnumModify extends BaseModify {

	public EnumModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

}
