/*
 * Reads and edits one property element of an entity's XML through VTD-XML, where the element is
 * known only by its saved cursor index. Every accessor takes the entity's shared VTDNav, calls
 * recoverNode to put the cursor back on that element, moves to a child element or attribute, and
 * releases the navigator in a finally block. Writes are queued on the entity's XMLModifier while
 * holding that modifier's lock, so edits from all properties of one entity run one at a time. The
 * setters share one rule: replace an existing token, remove it when the new value is blank, or
 * insert it when it is absent and the value is non-blank.
 */
package dravedor.gdt.layer.upgrade.node;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.util.VTDUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GOTProperty {
	public static final String ATTRIBUTE_INNERID = "innerid";
	public static final String ATTRIBUTE_REFINNERID = "refinnerid";
	public static final String ATTRIBUTE_REFENTITYID = "refentityid";
	private GOTNode node;
	/**
	 * Cursor index of the property element in the entity's navigator. recoverNode restores the
	 * cursor to it before every read or write, because the navigator is shared and others may have
	 * moved it.
	 */
	private int propertyIndex;

	public GOTProperty(GOTNode node, int propertyIndex) throws NavException {
		this.node = node;
		this.propertyIndex = propertyIndex;
	}

	public String getName() throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			recoverNode();
			// Moves the cursor from the property element to its first Name child element and
			// returns that child's text.
			if (!VTDUtils.toFirstChildElement(vn, "Name")) {
				throw new ERPException("解析Proper失败!");
			}
			return vn.toString(vn.getText());
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public String getValue() throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			recoverNode();
			if (!VTDUtils.toFirstChildElement(vn, "Value")) {
				throw new ERPException(String.format(
						"解析实体【%s %s】节点【%s】Property【%s】失败：%s", node
								.getEntity().getId(), node.getEntity()
								.getName(), node.getId(), getName(), node
								.dumpFragment()));
			}
			// Stays null when the Value element has no text token (getText gives -1), so an empty
			// Value element reads as null rather than as an empty string.
			String value = null;
			int valueIndex = vn.getText();
			if (valueIndex != -1) {
				value = vn.toString(valueIndex);
			}
			return value;
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public synchronized void setValue(String value) throws VTDException,
			IOException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();
			synchronized (xm) {
				recoverNode();
				// Only non-blank values are escaped, since a blank value never reaches the
				// modifier as text.
				if (StringUtils.isNotBlank(value)) {
					value = VTDUtils.escapeChar(value);
				}
				if (!VTDUtils.toFirstChildElement(vn, "Value")) {
					throw new ERPException("Property结构错误，缺少Value节点");
				}
				// Four cases. Existing text with a non-blank value replaces the token. Existing
				// text with a blank value removes it and leaves an empty Value element. No text
				// with a non-blank value is inserted right after Value's start tag. No text with a
				// blank value changes nothing.
				int textIndex = vn.getText();
				if (textIndex != -1) {
					if (StringUtils.isNotBlank(value)) {
						xm.updateToken(textIndex, value);
					} else {
						xm.removeToken(textIndex);
					}
				} else if (StringUtils.isNotBlank(value)) {
					xm.insertAfterHead(value);
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public GOTNode getGOTNode() {
		return node;
	}

	public String getInnerId() throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributeValue(vn, ATTRIBUTE_INNERID);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public synchronized void setInnerId(String innerId) throws VTDException,
			IOException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();
			synchronized (xm) {
				recoverNode();
				// updateToken takes the value token index from getAttrVal. removeAttribute takes
				// the attribute's name index, which iterateAttr returns once the AutoPilot has
				// selected that name.
				if (vn.hasAttr(ATTRIBUTE_INNERID)) {
					if (StringUtils.isNotBlank(innerId)) {
						xm.updateToken(vn.getAttrVal(ATTRIBUTE_INNERID),
								innerId);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(ATTRIBUTE_INNERID);
						xm.removeAttribute(ap.iterateAttr());
					}
				} else {
					if (StringUtils.isNotBlank(innerId)) {
						// The inserted attribute is padded with a space on each side, so it stays
						// apart from the element name and from any other attribute in the start
						// tag.
						xm.insertAttribute(String.format(" %s=\"%s\" ",
								ATTRIBUTE_INNERID, innerId));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public String getRefEntityId() throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributeValue(vn, ATTRIBUTE_REFENTITYID);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public synchronized void setRefEntityId(String entityId)
			throws VTDException, IOException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();
			synchronized (xm) {
				recoverNode();
				// Same update, remove and insert rules as setInnerId, applied to the refentityid
				// attribute.
				if (vn.hasAttr(ATTRIBUTE_REFENTITYID)) {
					if (StringUtils.isNotBlank(entityId)) {
						xm.updateToken(vn.getAttrVal(ATTRIBUTE_REFENTITYID),
								entityId);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(ATTRIBUTE_REFENTITYID);
						xm.removeAttribute(ap.iterateAttr());
					}
				} else {
					if (StringUtils.isNotBlank(entityId)) {
						xm.insertAttribute(String.format(" %s=\"%s\" ",
								ATTRIBUTE_REFENTITYID, entityId));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public String getRefInnerId() throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributeValue(vn, ATTRIBUTE_REFINNERID);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public synchronized void setRefInnerId(String innerId)
			throws VTDException, IOException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();
			synchronized (xm) {
				recoverNode();
				// Same update, remove and insert rules as setInnerId, applied to the refinnerid
				// attribute.
				if (vn.hasAttr(ATTRIBUTE_REFINNERID)) {
					if (StringUtils.isNotBlank(innerId)) {
						xm.updateToken(vn.getAttrVal(ATTRIBUTE_REFINNERID),
								innerId);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(ATTRIBUTE_REFINNERID);
						xm.removeAttribute(ap.iterateAttr());
					}
				} else {
					if (StringUtils.isNotBlank(innerId)) {
						xm.insertAttribute(String.format(" %s=\"%s\" ",
								ATTRIBUTE_REFINNERID, innerId));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public void setAttribute(String innerId, String refEntityId,
			String refInnerId) {
		throw new RuntimeException("功能未实现");
	}

	public boolean hasAttribute(String name) throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			recoverNode();
			return VTDUtils.hasAttribute(vn, name);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * 获取指定名称属性的值
	 */
	public String getAttributeValue(String name) throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributeValue(vn, name);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public String getAttributeValue(String name, String defaultValue)
			throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			recoverNode();
			String value = VTDUtils.getAttributeValue(vn, name);
			// Falls back to defaultValue only when the lookup returns null.
			if (value == null) {
				value = defaultValue;
			}
			return value;
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public void setAttributeValue(String name, String value)
			throws VTDException, IOException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			XMLModifier xm = node.getEntity().getEntityModifier();
			recoverNode();
			synchronized (xm) {
				// Non-blank values are escaped before being written. A blank value removes an
				// existing attribute and never creates one.
				if (StringUtils.isNotBlank(value)) {
					value = VTDUtils.escapeChar(value);
				}
				if (VTDUtils.hasAttribute(vn, name)) {
					if (StringUtils.isNotBlank(value)) {
						xm.updateToken(vn.getAttrVal(name), value);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(name);
						xm.removeAttribute(ap.iterateAttr());
					}
				} else {
					if (StringUtils.isNotBlank(value)) {
						// This inserted text has a leading space but no trailing one.
						xm.insertAttribute(String.format(" %s=\"%s\"", name,
								value));
					}
				}
			}
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public Map<String, String> getAttributes() throws PilotException,
			NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributes(vn);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	/**
	 * Must run before any relative move such as toFirstChildElement; otherwise that move would
	 * start from wherever another caller left the shared cursor.
	 */
	protected void recoverNode() throws NavException {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			vn.recoverNode(propertyIndex);
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	public String dumpFragment() {
		try {
			VTDNav vn = node.getEntity().acquireEntityNav();
			recoverNode();
			return VTDUtils.dumpFragment(vn);
		} catch (IOException | NavException e) {
			throw new ERPException("GOTNode获取XML段失败!");
		} finally {
			node.getEntity().releaseEntityNav();
		}
	}

	@Override
	public String toString() {
		return dumpFragment();
	}
}
