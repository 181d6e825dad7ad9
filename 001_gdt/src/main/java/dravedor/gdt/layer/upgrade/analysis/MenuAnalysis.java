/*
 * Checks Menu entities for MenuRefMenuItem, MenuSeperator and MenuSub children at any depth. The
 * modify pass analyses each such target child, then compares the menu's breadth-first child order
 * with the same menu in the original target model and adds at most one structural item. The delete
 * pass adds an InnerNode_Delete item for each source child outside the source deployment layer
 * that has no node of the same kind and id in the target.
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

public class MenuAnalysis extends BaseAnalysis {

	public MenuAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}
	
	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Menu;
	}
	
	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity  sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> modifyItems = new ArrayList<>();
		String[] nodeBaseXPaths = new String[] { "//MenuRefMenuItem", "//MenuSeperator", "//MenuSub" };
		for (String nodeBaseXPath : nodeBaseXPaths) {
			for (GOTNode targetMenuChild : targetEntity.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetMenuChild));
			}
		}
		
		List<GOTNode> targetMenuChilds = targetEntity.getChildNodeBFS(true);
		// The baseline menu comes from the original target model, looked up by the target's own
		// type and id.
		GOTEntity transitionMenu = originalTargetGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
		List<GOTNode> sourceMenuChilds = transitionMenu.getChildNodeBFS(true);
		// A difference in length, or the first position whose ids differ, adds a single order
		// item. For example, baseline ids M1,M2 against target M2,M1 differ at index 0.
		if (targetMenuChilds.size() == sourceMenuChilds.size()) {
			for(int i = 0; i < targetMenuChilds.size(); i++) {
				if (!targetMenuChilds.get(i).getId().equals(sourceMenuChilds.get(i).getId())) {
					modifyItems.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, targetEntity.getNodeType(), null, null,
							String.format("Menu【%s %s】结构调整", sourceEntity.getId(), sourceEntity.getName())));
					break;
				}
			}
		} else {
			modifyItems.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, targetEntity.getNodeType(), null, null,
					String.format("Menu【%s %s】结构调整", sourceEntity.getId(), sourceEntity.getName())));
		}
		
		return modifyItems;
	}
	
	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> items = new ArrayList<>();
		String[] nodeBaseXPaths = new String[] { "//MenuRefMenuItem", "//MenuSeperator", "//MenuSub" };
		for (String nodeBaseXPath : nodeBaseXPaths) {
			for (GOTNode sourceMenuChild : sourceEntity.selectNodes(nodeBaseXPath)) {
				// Children that isSourceDeployment reports for their created layer and this menu's
				// id are skipped entirely.
				if (sourceGOT.isSourceDeployment(sourceMenuChild.getCreatedLayer(), sourceEntity.getId())) {
					continue;
				}
				// The id predicate is appended to the same path, so a match must be the same node
				// kind; for example, a missing //MenuSub[@id='X'] is reported even if a
				// MenuSeperator has id X.
				GOTNode targetMenuChild = targetEntity.selectSingleNode(String.format("%s[@id='%s']", nodeBaseXPath, sourceMenuChild.getId()));
				if (targetMenuChild == null) {
					items.add(createModifyItem(ModifyType.InnerNode_Delete, ModifyLevel.Must, sourceMenuChild.getNodeType(), sourceMenuChild.getId(), null,
							String.format("升级层【%s %s】实体删除【%s %s】内部节点", sourceEntity.getNodeType(), sourceEntity.getName(), sourceMenuChild.getNodeType(), sourceMenuChild.getName())));
				}
			}
		}
		
		return items;
	}
}
