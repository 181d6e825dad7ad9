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
		for (GOTNode targetTableField : (List<GOTNode> )targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetTableField));
		}
		
		nodeBaseXPath = "TableIndexes/TableIndex";
		for (GOTNode targetTableIndex : (List<GOTNode> )targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetTableIndex));
			GOTNode sourceTableIndex = (GOTNode) sourceEntity.selectSingleNode(targetTableIndex.getEntityXPath());
			if (sourceTableIndex == null) {
				continue;
			}
			
			nodeBaseXPath = "TableIndexItem";
			for (GOTNode targetTableIndexItem : (List<GOTNode>) targetTableIndex.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetTableIndexItem));
				GOTNode sourceTableIndexItem = (GOTNode) sourceEntity.selectSingleNode(targetTableIndexItem.getEntityXPath());
				if (sourceTableIndexItem == null) {
					continue;
				}
				
				// TableIndexItem顺序比较：源实体中跳过非低层创建的前序兄弟节点，与目标中的前一个兄弟节点比较，不一致则视为顺序调整
				GOTNode targetPrevTableIndexItem = targetTableIndexItem.getPrevSiblingNode();
				GOTNode sourcePrevTableIndexItem = null;
				GOTNode node = sourceTableIndexItem;
				GOTNode prevSiblingNode;
				while ((prevSiblingNode = node.getPrevSiblingNode()) != null && !LayerUtils.isLowerLayer(targetGOT.getTopLayerDefination().getLayerName(), prevSiblingNode.getCreatedLayer(), true, true)) {
					node = prevSiblingNode;
				}
				sourcePrevTableIndexItem = prevSiblingNode;
				if ((targetPrevTableIndexItem == null && sourcePrevTableIndexItem != null) || (targetPrevTableIndexItem != null && sourcePrevTableIndexItem == null)
						|| (targetPrevTableIndexItem != null && sourcePrevTableIndexItem != null && !targetPrevTableIndexItem.getId().equals(sourcePrevTableIndexItem.getId()))) {
					Element modifyItem = createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, sourceTableIndexItem.getNodeType(), sourceTableIndexItem.getId(), null, 
							String.format("Table【%s】实体TableIndex【%s】内部TableIndexItem【%s】顺序调整",
									sourceEntity.getName(), sourceTableIndex.getName(), sourceTableIndexItem.getName()));
					modifyItems.add(modifyItem);
				}
			}
		}
		
		nodeBaseXPath = "TableFieldGroups/TableFieldGroup";
		for (GOTNode targetTableFieldGroup : (List<GOTNode>) targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetTableFieldGroup));
			GOTNode sourceTableFieldGroup = (GOTNode) sourceEntity.selectSingleNode(targetTableFieldGroup.getEntityXPath());
			if (sourceTableFieldGroup == null) {
				continue;
			}
			
			nodeBaseXPath = "TableFieldGroupItem";
			for (GOTNode targetTableFieldGroupItem : (List<GOTNode>) targetTableFieldGroup.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetTableFieldGroupItem));
			}
		}
		
		return modifyItems;
	}
	
	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> items = new ArrayList<>();
		for (GOTNode sourceTableField : (List<GOTNode>) sourceEntity.selectNodes("TableFields/TableField")) {
			items.addAll(analysisReverseInnerNode(sourceTableField));
		}
		for (GOTNode sourceTableIndex: (List<GOTNode>) sourceEntity.selectNodes("TableIndexes/TableIndex")) {
			items.addAll(analysisReverseInnerNode(sourceTableIndex));
			GOTNode targetTableIndex = (GOTNode) targetEntity.selectSingleNode(sourceTableIndex.getEntityXPath());
			if (targetTableIndex != null) {
				for (GOTNode sourceTableIndexItem : (List<GOTNode>) sourceTableIndex.selectNodes("TableIndexItem")) {
					items.addAll(analysisReverseInnerNode(sourceTableIndexItem));
				}
			}
		}
		
		for (GOTNode sourceTableFieldGroup: (List<GOTNode>) sourceEntity.selectNodes("TableFieldGroups/TableFieldGroup")) {
			items.addAll(analysisReverseInnerNode(sourceTableFieldGroup));
			GOTNode targetTableFieldGroup = (GOTNode) targetEntity.selectSingleNode(sourceTableFieldGroup.getEntityXPath());
			if (targetTableFieldGroup != null) {
				for (GOTNode sourceTableFieldGroupItem : (List<GOTNode>) sourceTableFieldGroup.selectNodes("TableFieldGroupItem")) {
					items.addAll(analysisReverseInnerNode(sourceTableFieldGroupItem));
				}
			}
		}
		
		return items;
	}
	
}
