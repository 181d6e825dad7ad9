/*
 * Intercepts order changes on Menu nodes and merges the source menu entity into the matching
 * target entity, found by the same id in both models. All other modification items fall through to
 * BaseModify.
 */
package dravedor.gdt.layer.upgrade.modify;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.layer.upgrade.GOTModel;
import dravedor.gdt.layer.upgrade.node.GOTEntity;

import java.io.IOException;

import org.dom4j.Element;

/**
 * 菜单元数据修改：
 * Menu 的顺序调整按源端结构拟合到目标端，其余修改交由基类处理。
 */
public class MenuModify extends BaseModify {

	public MenuModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

	@Override
	protected void doModifyItem(String entityId, EntityType entityType, Element modifyItem) {
		ModifyType modifyType = ModifyType.valueOf(modifyItem.attributeValue("modifyType"));
		if(modifyType == ModifyType.InnerNode_Order) {
			String nodeType = modifyItem.attributeValue("nodeType");
			if("Menu".equals(nodeType)) {
				GOTEntity targetMenu = targetGOT.getEntityById(EntityType.Menu, entityId);
				GOTEntity sourceMenu = sourceGOT.getEntityById(EntityType.Menu, entityId);
				try {
					// Unlike the form case, the whole entities are merged rather than a child
					// node.
					applyMergeNodeModify(sourceMenu, targetMenu);
				} catch (VTDException | IOException e) {
					// VTD and IO failures are rethrown unchecked, and the message names the target
					// menu's id.
					throw new RuntimeException(String.format("\u62df\u5408Menu\u3010%s\u3011\u7ed3\u6784\u9519\u8bef", targetMenu.getId()),e);
				}
				// Skipping the base call prevents the order change from being applied twice.
				return ;
			}
		}
		
		super.doModifyItem(entityId, entityType, modifyItem);
	}

}
