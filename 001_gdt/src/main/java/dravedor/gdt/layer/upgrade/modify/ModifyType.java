/*
 * Lists the kinds of modification at entity level and at inner-node level, each with a display
 * label. Callers turn stored names back into constants with valueOf, so renaming a constant breaks
 * existing modifyType attributes.
 */
package dravedor.gdt.layer.upgrade.modify;

public enum ModifyType {
	
	// Entity级别修改
	Entity_Add("\u65b0\u589e\u8282\u70b9"),					//新增节点
	Entity_Delete("\u5220\u9664\u8282\u70b9"),					//删除节点
	Entity_Rename("\u91cd\u547d\u540d\u8282\u70b9"),				//重命名节点
	Entity_Property_Add("\u65b0\u589e\u5c5e\u6027"),			//新增属性
	Entity_Property_Delete("\u5220\u9664\u5c5e\u6027"),			//删除属性
	Entity_Property_Value("\u8c03\u6574\u5c5e\u6027"),			//调整属性
	
	// InnerNode级别修改
	InnerNode_Add("\u65b0\u589e\u8282\u70b9"),					//新增节点
	InnerNode_Delete("\u5220\u9664\u8282\u70b9"),				//删除节点
	InnerNode_Rename("\u91cd\u547d\u540d\u8282\u70b9"),				//重命名节点
	InnerNode_Order("\u8c03\u6574\u987a\u5e8f"),				//调整顺序
	InnerNode_Property_Add("\u65b0\u589e\u5c5e\u6027"),		//新增属性
	InnerNode_Property_Delete("\u5220\u9664\u5c5e\u6027"),		//删除属性
	InnerNode_Property_Value("\u8c03\u6574\u5c5e\u6027"),		//调整属性
	;
	
	/**
	 * The Entity_ and InnerNode_ constants of the same kind share identical labels, so a label
	 * alone does not identify a constant.
	 */
	private String label;
	
	ModifyType(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
}
