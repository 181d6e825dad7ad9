/*
 * Specialises the base analysis for Form entities: data sources with their fields, field groups
 * and relation items, and the FormDesign tree with its FormItem nodes. Besides the per-node
 * checks, each pass can add one whole-form structural item. The modify pass adds it by comparing
 * the breadth-first FormDesign order with the original target model. The delete pass adds it when
 * a source FormItem outside the source deployment layer has no match by id in the target.
 */
package dravedor.gdt.layer.upgrade.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.layer.upgrade.GOTModel;
import dravedor.gdt.layer.upgrade.modify.ModifyLevel;
import dravedor.gdt.layer.upgrade.modify.ModifyType;
import dravedor.gdt.layer.upgrade.node.GOTEntity;
import dravedor.gdt.layer.upgrade.node.GOTNode;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class FormAnalysis extends BaseAnalysis {

	public FormAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}
	
	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Form;
	}
	
	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity  sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> modifyItems = new ArrayList<>();
		String nodeBaseXPath = "FormDataSources";
		GOTNode targetFormDataSources = targetEntity.selectSingleNode(nodeBaseXPath);
		modifyItems.addAll(analysisInnerNode(targetFormDataSources));
		
		nodeBaseXPath = String.format("%s/FormDataSource", nodeBaseXPath);
		for (GOTNode targetFormDataSource : targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetFormDataSource));
			// Child nodes of a data source are analysed only when the source form has a data
			// source at the same entity XPath; new data sources get just the node-level check.
			if (sourceEntity.selectSingleNode(targetFormDataSource.getEntityXPath()) == null) {
				continue;
			}
			
			// Reassigning nodeBaseXPath here does not change which data sources the outer loop
			// visits, because that node list was selected before the loop began.
			nodeBaseXPath = "FormDataSourceFields/FormDataSourceField";
			for (GOTNode targetFormDataSourceField : targetFormDataSource.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetFormDataSourceField));
			}
			nodeBaseXPath = "FormDataSourceFieldGroups/FormDataSourceFieldGroup";
			for (GOTNode targetFormDataSourceFieldGroup : targetFormDataSource.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetFormDataSourceFieldGroup));
			}
			nodeBaseXPath = "FormDataSourceRelation/FormDataSourceRelationItem";
			for (GOTNode targetFormDataSourceRelationItem : targetFormDataSource.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetFormDataSourceRelationItem));
			}
		}
		
		// FormDesign 节点
		nodeBaseXPath = "FormDesign";
		GOTNode targetFormDesign = targetEntity.selectSingleNode(nodeBaseXPath);
		modifyItems.addAll(analysisInnerNode(targetFormDesign));
		
		nodeBaseXPath = ".//FormItem";
		for (GOTNode targetFormItem : targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetFormItem));
		}
		
		// 界面结构调整
		GOTNode transitionFormDesign = originalTargetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId()).selectSingleNode("FormDesign");
		List<GOTNode> targetFormItems = targetFormDesign.getChildNodeBFS(true);
		List<GOTNode> transitionFormItems = transitionFormDesign.getChildNodeBFS(true);
		// Equal-length lists are compared position by position. For example, target ids A,C,B
		// against baseline A,B,C differ at index 1, so one order item is added and the loop stops.
		// Any difference in length adds the same single item straight away.
		if (targetFormItems.size() == transitionFormItems.size()) {
			for(int i = 0; i < targetFormItems.size(); i++) {
				// Target nodes with a null id are passed over, so they never trigger a report on
				// their own.
				if (targetFormItems.get(i).getId() != null && !targetFormItems.get(i).getId().equals(transitionFormItems.get(i).getId())) {
					modifyItems.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, targetFormDesign.getNodeType(), null, null,
							String.format("Form【%s %s】画面结构调整", sourceEntity.getId(), sourceEntity.getName())));
					break;
				}
			}
		} else {
			modifyItems.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, targetFormDesign.getNodeType(), null, null,
						String.format("Form【%s %s】画面结构调整", sourceEntity.getId(), sourceEntity.getName())));
		}
		
		return modifyItems;
	}

	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> items = new ArrayList<>();
		for (GOTNode sourceFormDataSource : sourceEntity.selectNodes("FormDataSources/FormDataSource")) {
			items.addAll(analysisReverseInnerNode(sourceFormDataSource));
			GOTNode targetFormDataSource = targetEntity.selectSingleNode(sourceFormDataSource.getEntityXPath());
			if (targetFormDataSource != null) {
				// Field groups and relation items are reversed only when the data source still
				// exists in the target at the same entity XPath.
				for (GOTNode sourceFormDataSourceFieldGroup : sourceFormDataSource.selectNodes("FormDataSourceFieldGroups/FormDataSourceFieldGroup")) {
					items.addAll(analysisReverseInnerNode(sourceFormDataSourceFieldGroup));
				}
				for (GOTNode sourceFormDataSourceRelationItem : sourceFormDataSource.selectNodes("FormDataSourceRelation/FormDataSourceRelationItem")) {
					items.addAll(analysisReverseInnerNode(sourceFormDataSourceRelationItem));
				}
			}
		}
		
		// The first source FormItem outside the source deployment layer whose id is absent from
		// the target's FormItems adds one FormDesign order item, and the loop then stops, so
		// several missing items still give a single entry.
		for (GOTNode sourceFormItem : sourceEntity.selectNodes("//FormItem")) {
			if (sourceGOT.isSourceDeployment(sourceFormItem.getCreatedLayer(), sourceEntity.getId())) {
				continue;
			}
			GOTNode targetFormItem = targetEntity.selectSingleNode(String.format("%s[@id='%s']", "//FormItem", sourceFormItem.getId()));
			if (targetFormItem == null) {
				items.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, "FormDesign", null, null,
						String.format("Form【%s %s】画面结构调整", sourceEntity.getId(), sourceEntity.getName())));
				break;
			}
		}
		return items;
	}

}
