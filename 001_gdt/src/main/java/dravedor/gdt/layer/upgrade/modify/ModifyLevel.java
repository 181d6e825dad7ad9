package dravedor.gdt.layer.upgrade.modify;

/**
 * - Must 绝对不可以冲突
 * - Choice 选择
 * - Cannot 不可以同时存在，先决定源与目标先选一个，一般均以目标端为准
 * - Notify 仅提示不拦截
 */
public enum ModifyLevel {
	
	/**
	 * Only Notify lets a conflict through. Cannot is normally settled in favour of the target.
	 */
	Must, Choice, Cannot, Notify
	
}
