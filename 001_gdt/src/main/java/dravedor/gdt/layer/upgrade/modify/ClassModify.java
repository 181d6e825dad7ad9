/*
 * Inherits all modification handling from BaseModify, only passing the source, target and
 * original-target models up.
 */
package dravedor.gdt.layer.upgrade.modify;

import dravedor.gdt.layer.upgrade.GOTModel;

public class ClassModify extends BaseModify {

	public ClassModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

}
