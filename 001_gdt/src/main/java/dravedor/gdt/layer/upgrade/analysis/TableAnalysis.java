/*
 * Specialises the base analysis for Table entities: fields, indexes with their index items, and
 * field groups with their group items. The modify pass analyses target nodes and descends into an
 * index or field group only when the source has it at the same entity XPath. It also reports an
 * index item whose previous sibling differs from the source once source siblings from non-lower
 * layers are skipped. The delete pass reverses source nodes and descends into an index or field
 * group only when it still exists in the target.
 */
package dravedor.gdt.layer.upgrade.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.layer.upgrade.GOTModel;
import dravedor.gdt.layer.upgrade.modify.ModifyLevel;
import dravedor.gdt.layer.upgrade.modify.ModifyType;
import dravedor.gdt.layer.upgrade.node.GOTEntity;
import dravedor.gdt.layer.upgrade.node.GOTNode;
import dravedor.gdt.util.LayerUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class TableAnalysis extends BaseAnalysis {

	public TableAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}
	
	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Table;
	}
	
	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity  sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> modifyItems = new ArrayList<>();
		
		String nodeBaseXPath = "TableFields/TableField";
		for (GOTNode targetTableField : targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetTableField));
		}
		
		nodeBaseXPath = "TableIndexes/TableIndex";
		for (GOTNode targetTableIndex : targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetTableIndex));
			GOTNode sourceTableIndex = sourceEntity.selectSingleNode(targetTableIndex.getEntityXPath());
			if (sourceTableIndex == null) {
				continue;
			}
			
			// Reassigning nodeBaseXPath here does not alter the outer index loop, whose node list
			// was already selected.
			nodeBaseXPath = "TableIndexItem";
			for (GOTNode targetTableIndexItem : targetTableIndex.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetTableIndexItem));
				// The item is located from the source entity root by its entity XPath; an item
				// that is new in the target gets only the node-level check.
				GOTNode sourceTableIndexItem = sourceEntity.selectSingleNode(targetTableIndexItem.getEntityXPath());
				if (sourceTableIndexItem == null) {
					continue;
				}
				
				// TableIndexItem顺序比较：源实体中跳过非低层创建的前序兄弟节点，与目标中的前一个兄弟节点比较，不一致则视为顺序调整
				GOTNode targetPrevTableIndexItem = targetTableIndexItem.getPrevSiblingNode();
				GOTNode sourcePrevTableIndexItem = null;
				GOTNode node = sourceTableIndexItem;
				GOTNode prevSiblingNode;
				// Walks back through the source item's earlier siblings, skipping each one that
				// isLowerLayer does not place below the target model's top layer. For example,
				// source order A, X, B with X from a non-lower layer gives B the previous sibling
				// A. The loop ends with null when no qualifying sibling remains.
				while ((prevSiblingNode = node.getPrevSiblingNode()) != null && !LayerUtils.isLowerLayer(targetGOT.getTopLayerDefination().getLayerName(), prevSiblingNode.getCreatedLayer(), true, true)) {
					node = prevSiblingNode;
				}
				sourcePrevTableIndexItem = prevSiblingNode;
				// Reports when exactly one side has a previous sibling, or when both have one with
				// different ids; both null means the item is first on both sides, so nothing is
				// added.
				if ((targetPrevTableIndexItem == null && sourcePrevTableIndexItem != null) || (targetPrevTableIndexItem != null && sourcePrevTableIndexItem == null)
						|| (targetPrevTableIndexItem != null && sourcePrevTableIndexItem != null && !targetPrevTableIndexItem.getId().equals(sourcePrevTableIndexItem.getId()))) {
					Element modifyItem = createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, sourceTableIndexItem.getNodeType(), sourceTableIndexItem.getId(), null, 
							String.format("Table【%s】实体TableIndex【%s】内部TableIndexItem【%s】顺序调整",
									sourceEntity.getName(), sourceTableIndex.getName(), sourceTableIndexItem.getName()));
					modifyItems.add(modifyItem);
				}
			}
		}
		
		// The path is set afresh because the index loop left nodeBaseXPath as TableIndexItem.
		nodeBaseXPath = "TableFieldGroups/TableFieldGroup";
		for (GOTNode targetTableFieldGroup : targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetTableFieldGroup));
			GOTNode sourceTableFieldGroup = sourceEntity.selectSingleNode(targetTableFieldGroup.getEntityXPath());
			if (sourceTableFieldGroup == null) {
				continue;
			}
			
			nodeBaseXPath = "TableFieldGroupItem";
			for (GOTNode targetTableFieldGroupItem : targetTableFieldGroup.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetTableFieldGroupItem));
			}
		}
		
		return modifyItems;
	}
	
	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> items = new ArrayList<>();
		for (GOTNode sourceTableField : sourceEntity.selectNodes("TableFields/TableField")) {
			items.addAll(analysisReverseInnerNode(sourceTableField));
		}
		for (GOTNode sourceTableIndex: sourceEntity.selectNodes("TableIndexes/TableIndex")) {
			items.addAll(analysisReverseInnerNode(sourceTableIndex));
			// Index items are reversed only when the index is still present in the target at the
			// same entity XPath; the field group loop below follows the same rule.
			GOTNode targetTableIndex = targetEntity.selectSingleNode(sourceTableIndex.getEntityXPath());
			if (targetTableIndex != null) {
				for (GOTNode sourceTableIndexItem : sourceTableIndex.selectNodes("TableIndexItem")) {
					items.addAll(analysisReverseInnerNode(sourceTableIndexItem));
				}
			}
		}
		
		for (GOTNode sourceTableFieldGroup: sourceEntity.selectNodes("TableFieldGroups/TableFieldGroup")) {
			items.addAll(analysisReverseInnerNode(sourceTableFieldGroup));
			GOTNode targetTableFieldGroup = targetEntity.selectSingleNode(sourceTableFieldGroup.getEntityXPath());
			if (targetTableFieldGroup != null) {
				for (GOTNode sourceTableFieldGroupItem : sourceTableFieldGroup.selectNodes("TableFieldGroupItem")) {
					items.addAll(analysisReverseInnerNode(sourceTableFieldGroupItem));
				}
			}
		}
		
		return items;
	}
	
}
