/*
 * Specialises the base analysis for DataType entities by walking their DataTypeRelation and
 * DataTypeArray children. The modify pass selects nodes from the target entity and feeds each one
 * to analysisInnerNode. The delete pass selects nodes from the source entity and feeds each one to
 * analysisReverseInnerNode. Both passes gather the returned elements into one list, and relation
 * items are visited only when the relation exists on both sides.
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

public class DataTypeAnalysis extends BaseAnalysis {

	public DataTypeAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}
	
	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.DataType;
	}
	
	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity  sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> modifyItems = new ArrayList<>();
		GOTNode targetDataTypeRelation = targetEntity.selectSingleNode("DataTypeRelation");
		if (targetDataTypeRelation != null) {
			modifyItems.addAll(analysisInnerNode(targetDataTypeRelation));
		}
		GOTNode sourceDataTypeRelation = sourceEntity.selectSingleNode("DataTypeRelation");
		// Relation items are checked only when both entities carry a DataTypeRelation; with just
		// the target relation present, only the relation node itself is analysed.
		if (sourceDataTypeRelation != null && targetDataTypeRelation != null) {
			for (GOTNode targetDataTypeRelationItem : targetDataTypeRelation.selectNodes("DataTypeRelationItem")) {
				modifyItems.addAll(analysisInnerNode(targetDataTypeRelationItem));
			}
		}
		// Array items are visited with no check on the source entity, unlike relation items.
		for (GOTNode targetDataTypeArrayItem : targetEntity.selectNodes("DataTypeArray/DataTypeArrayItem")) {
			modifyItems.addAll(analysisInnerNode(targetDataTypeArrayItem));
		}
		return modifyItems;
	}
	
	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> items = new ArrayList<>();
		GOTNode sourceDataTypeRelation = sourceEntity.selectSingleNode("DataTypeRelation");
		if (sourceDataTypeRelation != null) {
			items.addAll(analysisReverseInnerNode(sourceDataTypeRelation));
			// The target relation is found by the source relation's entity XPath, so source
			// relation items are reversed only when that relation still exists in the target.
			GOTNode targetDataTypeRelation = targetEntity.selectSingleNode(sourceDataTypeRelation.getEntityXPath());
			if (targetDataTypeRelation != null) {
				for (GOTNode sourceDataTypeRelationItem : sourceDataTypeRelation.selectNodes("DataTypeRelationItem")) {
					items.addAll(analysisReverseInnerNode(sourceDataTypeRelationItem));
				}
			}
		}
		for (GOTNode sourceDataTypeArrayItem : sourceEntity.selectNodes("DataTypeArray/DataTypeArrayItem")) {
			items.addAll(analysisReverseInnerNode(sourceDataTypeArrayItem));
		}
		return items;
	}
}
