/*
 * Handles modification items for form entities and intercepts one case before the base class, an
 * order change on a FormDesign node. For that case it looks up the form by the same id in both the
 * source and target models. It then merges the source's FormDesign child into the target's
 * FormDesign child. Every other item goes on to BaseModify.
 */
package dravedor.gdt.layer.upgrade.modify;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.layer.upgrade.GOTModel;
import dravedor.gdt.layer.upgrade.node.GOTEntity;

import java.io.IOException;

import org.dom4j.Element;

/**
 * 界面元数据修改：
 * FormDesign 的顺序调整按源端结构拟合到目标端，其余修改交由基类处理。
 */
public class FormModify extends BaseModify {

	public FormModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
	}

	@Override
	protected void doModifyItem(String entityId, EntityType entityType, Element modifyItem) {
		// valueOf throws if the modifyType attribute is missing or is not an exact constant name,
		// so no other handling is reached.
		ModifyType modifyType = ModifyType.valueOf(modifyItem.attributeValue("modifyType"));
		if(modifyType == ModifyType.InnerNode_Order) {
			String nodeType = modifyItem.attributeValue("nodeType");
			if("FormDesign".equals(nodeType)) {
				GOTEntity targetForm = targetGOT.getEntityById(EntityType.Form, entityId);
				GOTEntity sourceForm = sourceGOT.getEntityById(EntityType.Form, entityId);
				try {
					applyMergeNodeModify(sourceForm.selectSingleNode("FormDesign"), targetForm.selectSingleNode("FormDesign"));
				} catch (VTDException | IOException e) {
					throw new RuntimeException(String.format("\u62df\u5408Form\u3010%s\u3011\u7ed3\u6784\u9519\u8bef", sourceForm.getId()),e);
				}
				// Returning here keeps the base class from also processing the order change.
				return ;
			}
		}
		
		super.doModifyItem(entityId, entityType, modifyItem);
	}

}
