/*
 * Ties the base analysis to MenuItem entities; only the supported entity type is overridden, and
 * no inner-node checks are added here.
 */
package dravedor.gdt.layer.upgrade.analysis;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.layer.upgrade.GOTModel;

public class MenuItemAnalysis extends BaseAnalysis {

	public MenuItemAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}
	
	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.MenuItem;
	}
	
}
