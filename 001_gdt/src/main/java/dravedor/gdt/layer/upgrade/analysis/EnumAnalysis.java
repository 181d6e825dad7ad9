/*
 * Specialises the base analysis for Enum entities, whose only checked inner nodes are EnumItem
 * children: target items in the modify pass and source items in the delete pass.
 */
package dravedor.gdt.layer.upgrade.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.layer.upgrade.GOTModel;
import dravedor.gdt.layer.upgrade.node.GOTEntity;
import dravedor.gdt.layer.upgrade.node.GOTNode;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class EnumAnalysis extends BaseAnalysis {

	public EnumAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}
	
	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Enum;
	}
	
	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity  sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> items = new ArrayList<>();
		// The source model is queried by the target's type and id rather than through
		// sourceEntity; if no such entity exists, no enum items are checked and the list stays
		// empty.
		if (sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId()) != null) {
			for (GOTNode targetNode : targetEntity.selectNodes("EnumItem")) {
				items.addAll(analysisInnerNode(targetNode));
			}
		}
		return items;
	}
	
	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> items = new ArrayList<>();
		// Every source enum item is reversed, with no lookup on the target side.
		for (GOTNode sourceEnumItem : sourceEntity.selectNodes("EnumItem")) {
			items.addAll(analysisReverseInnerNode(sourceEnumItem));
		}
		return items;
	}
}
