/*
 * Wraps one entity's XML navigator together with an XMLModifier bound to it, and serves as the
 * root node of that entity's tree. Edits queued on the modifier become visible only after
 * applyModifier rebuilds the navigator. Navigator access is guarded by a reentrant lock, taken and
 * released in pairs, and by synchronising on the navigator object.
 */
package dravedor.gdt.layer.upgrade.node;

import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.util.VTDUtils;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class GOTEntity extends GOTNode { 
	
	private VTDNav entityNav;
	private XMLModifier modifier;
	private boolean modify = false;
	
	/**
	 * Each locked acquireEntityNav needs exactly one releaseEntityNav; a release is a no-op when
	 * this thread holds no lock.
	 */
	private ReentrantLock navLock = new ReentrantLock();
	
	public GOTEntity(VTDNav entityNav) throws VTDException {
		this.entityNav = entityNav;
		this.modifier = new XMLModifier();
		this.modifier.bind(entityNav);
		setEntity(this);
		setNodeIndex(entityNav.getRootIndex());
	}
	
	VTDNav acquireEntityNav() {
		return acquireEntityNav(true);
	}
	
	VTDNav acquireEntityNav(boolean lock) {
		if(lock) {
			navLock.lock();
		}
		return entityNav;
	}
	
	void releaseEntityNav() {
		if(navLock.isHeldByCurrentThread()) {
			navLock.unlock();
		}
	}
	
	synchronized XMLModifier getEntityModifier() {
		return modifier;
	}

	public synchronized void applyModifier() throws VTDException, IOException {
		synchronized(entityNav) {
			// Reparsing invalidates old indexes, so the root index is reset and the modifier is
			// rebound to the new navigator.
			this.entityNav = modifier.outputAndReparse();
			setNodeIndex(entityNav.getRootIndex());
			modifier.reset();
			modifier.bind(entityNav);
			modify = true;
		}
	}
	
	public boolean hasModify() {
		return modify;
	}

	public EntityType getEntityType() {
		return EntityType.valueOf(getNodeType());
	}
	
	/**
	 * 在实体内按 id 查找子节点，找不到时返回 null
	 * 
	 * @param nodeId
	 * @throws VTDException 
	 */
	public GOTNode getChildNode(String nodeId) throws VTDException {
		synchronized(entityNav) {
			recoverNode();
			
			// The first element anywhere in the entity whose id matches becomes the returned node.
			if(VTDUtils.toXPathElement(entityNav, String.format("//*[@id=%s]", toXPathLiteral(nodeId)))) {
				return new GOTNode(this, entityNav.getCurrentIndex());
			}
			return null;
		}
	}
	
	// 把任意字符串写成 XPath 字符串字面量，避免引号破坏表达式
	private static String toXPathLiteral(String value) {
		// A null id becomes the text "null".
		String text = String.valueOf(value);
		if(text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if(text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		// For a'b"c this yields concat('a', "'", 'b"c').
		return "concat('" + text.replace("'", "', \"'\", '") + "')";
	}
	
	@Override
	public GOTEntity clone() {
		try {
			// The clone gets a fresh, empty modifier and an unset modify flag.
			return new GOTEntity(entityNav.cloneNav());
		} catch (VTDException e) {
			throw new ERPException("clone GOTEntity Error", e);
		}
	}
}
