/*
 * Acts as a lightweight handle to one element of an entity's XML, made of the owning GOTEntity
 * plus the element's VTD index. Every read or write first borrows the entity's shared VTDNav with
 * acquireEntityNav, moves it back to this index with recoverNode, and releases it in a finally
 * block, because all handles of one entity share that cursor. Edits go through the entity's
 * XMLModifier while holding a lock on it. Layer attributes are inherited along the parent chain,
 * and children, siblings and properties are found by walking elements or by evaluating XPath from
 * this node.
 */
package dravedor.gdt.layer.upgrade.node;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.util.VTDUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * 实体内的节点：带 id 属性的元素（实体本身为根节点），其属性在直接子元素 Properties/Property 中
 */
public class GOTNode {
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_NAME = "name";
	/** 节点的创建层 */
	public static final String ATTRIBUTE_CREATEDLAYER = "createdLayer";
	/** 节点的最后修改层 */
	public static final String ATTRIBUTE_MODIFIEDLAYER = "modifiedLayer";

	/**
	 * Supplies the shared navigator and modifier. nodeIndex is the element's token index and has
	 * meaning only for this entity's navigator.
	 */
	private GOTEntity entity;
	private int nodeIndex;

	/**
	 * Same-package code can build a node empty and fill it in with the two setters below. Both
	 * values must be set before any other call.
	 */
	GOTNode() {
	}

	public GOTNode(GOTEntity entity, int nodeIndex) {
		this.entity = entity;
		this.nodeIndex = nodeIndex;
	}

	void setEntity(GOTEntity entity) {
		this.entity = entity;
	}

	void setNodeIndex(int nodeIndex) {
		this.nodeIndex = nodeIndex;
	}

	public GOTEntity getEntity() {
		return entity;
	}

	/**
	 * Moves the shared cursor to this element. Callers that read the cursor afterwards wrap this
	 * call in their own acquire, because this method releases the acquire it takes itself.
	 */
	protected void recoverNode() throws NavException {
		try {
			entity.acquireEntityNav().recoverNode(nodeIndex);
		} finally {
			entity.releaseEntityNav();
		}
	}

	public String getId() {
		return getAttributeValue(ATTRIBUTE_ID);
	}

	/** 节点名称，没有 name 属性的容器元素（如 FormDataSources）为空字符串 */
	public String getName() {
		String name = getAttributeValue(ATTRIBUTE_NAME);
		return name != null ? name : "";
	}

	public void setName(String name) throws VTDException, IOException {
		setAttributeValue(ATTRIBUTE_NAME, name);
	}

	/** 节点类型，即元素名 */
	public String getNodeType() {
		try {
			VTDNav vn = entity.acquireEntityNav();
			recoverNode();
			// The token at an element's index is its tag name.
			return vn.toString(nodeIndex);
		} catch (NavException e) {
			throw new ERPException("GOTNode获取节点类型失败!", e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/** 创建层，节点未标注时随父节点 */
	public String getCreatedLayer() {
		String layer = getAttributeValue(ATTRIBUTE_CREATEDLAYER);
		// Each call walks up one parent until a node carries createdLayer. An entity without the
		// attribute yields null. For example, a TableField under TableFields under a Table marked
		// createdLayer="sys" returns "sys" after two steps.
		if (layer == null && !isEntityNode()) {
			return getParent().getCreatedLayer();
		}
		return layer;
	}

	/** 最后修改层，节点未标注时为其创建层 */
	public String getModifiedLayer() {
		String layer = getAttributeValue(ATTRIBUTE_MODIFIEDLAYER);
		return layer != null ? layer : getCreatedLayer();
	}

	public boolean isEntityNode() {
		try {
			// True for the entity object itself, and also for any handle whose index is the
			// navigator's root, so a separately built handle to the root element counts as the
			// entity too.
			return entity == this || nodeIndex == entity.acquireEntityNav().getRootIndex();
		} finally {
			entity.releaseEntityNav();
		}
	}

	/** 父元素（可以是没有 id 的容器元素，如 TableFields），实体节点返回 null */
	public GOTNode getParent() {
		if (isEntityNode()) {
			return null;
		}
		try {
			VTDNav vn = entity.acquireEntityNav();
			recoverNode();
			// Non-root elements always have a parent, and the root was excluded above, so the
			// result here is never null.
			vn.toElement(VTDNav.PARENT);
			return new GOTNode(entity, vn.getCurrentIndex());
		} catch (NavException e) {
			throw new ERPException("GOTNode获取父节点失败!", e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	public GOTNode getPrevSiblingNode() throws NavException {
		return getSiblingNode(VTDNav.PREV_SIBLING);
	}

	public GOTNode getNextSiblingNode() throws NavException {
		return getSiblingNode(VTDNav.NEXT_SIBLING);
	}

	// 最近的带 id 的同级元素
	private GOTNode getSiblingNode(int direction) throws NavException {
		if (isEntityNode()) {
			return null;
		}
		try {
			VTDNav vn = entity.acquireEntityNav();
			recoverNode();
			// Siblings without an id, such as Properties or containers, are skipped. The result is
			// null once the first or last sibling has been passed.
			while (vn.toElement(direction)) {
				if (vn.hasAttr(ATTRIBUTE_ID)) {
					return new GOTNode(entity, vn.getCurrentIndex());
				}
			}
			return null;
		} finally {
			entity.releaseEntityNav();
		}
	}

	/** 实体内定位本节点的 XPath，如 /Table[@id='1']/TableFields/TableField[@id='3'] */
	public String getEntityXPath() throws NavException {
		try {
			VTDNav vn = entity.acquireEntityNav();
			recoverNode();
			StringBuilder xpath = new StringBuilder();
			// Climbs from this element to the root and prepends one step per level. Each step is
			// predicated on id if present, otherwise on name, otherwise it is the bare element
			// name.
			while (true) {
				String step = vn.toString(vn.getCurrentIndex());
				if (vn.hasAttr(ATTRIBUTE_ID)) {
					step += String.format("[@id='%s']", VTDUtils.getAttributeValue(vn, ATTRIBUTE_ID));
				} else if (vn.hasAttr(ATTRIBUTE_NAME)) {
					step += String.format("[@name='%s']", VTDUtils.getAttributeValue(vn, ATTRIBUTE_NAME));
				}
				// Inserting the step at position 0 and then '/' at position 0 puts "/step" in
				// front of the text built so far.
				xpath.insert(0, step).insert(0, '/');
				if (vn.getCurrentIndex() == vn.getRootIndex()) {
					return xpath.toString();
				}
				// The return value is ignored because the root check above ends the loop before a
				// parent move could fail.
				vn.toElement(VTDNav.PARENT);
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	/**
	 * 广度优先列出子节点（带 id 的后代元素，跳过 Properties）
	 * @param deep 为 false 时只列出最近一级子节点
	 */
	public List<GOTNode> getChildNodeBFS(boolean deep) throws NavException {
		List<GOTNode> nodes = new ArrayList<>();
		try {
			VTDNav vn = entity.acquireEntityNav();
			// The queue holds element indexes still to scan. Elements without an id are always
			// queued, so containers like TableFields are looked through even when deep is false.
			LinkedList<Integer> queue = new LinkedList<>();
			queue.add(nodeIndex);
			while (!queue.isEmpty()) {
				vn.recoverNode(queue.removeFirst());
				boolean has = vn.toElement(VTDNav.FIRST_CHILD);
				while (has) {
					// Properties holds this node's own attributes rather than child nodes, so it
					// is neither listed nor descended into.
					if (!vn.matchElement("Properties")) {
						boolean node = vn.hasAttr(ATTRIBUTE_ID);
						if (node) {
							nodes.add(new GOTNode(entity, vn.getCurrentIndex()));
						}
						// For example, with deep false and Table > TableFields > TableField[id],
						// TableFields is queued and TableField is listed but not queued, so the
						// TableField's own children are not returned.
						if (!node || deep) {
							queue.add(vn.getCurrentIndex());
						}
					}
					has = vn.toElement(VTDNav.NEXT_SIBLING);
				}
			}
			return nodes;
		} finally {
			entity.releaseEntityNav();
		}
	}

	/** 以本节点为上下文按 XPath 查找（文档顺序）第一个元素，找不到返回 null */
	public GOTNode selectSingleNode(String xpath) throws VTDException {
		List<Integer> indexes = select(xpath);
		return indexes.isEmpty() ? null : new GOTNode(entity, indexes.get(0));
	}

	public List<GOTNode> selectNodes(String xpath) throws VTDException {
		List<GOTNode> nodes = new ArrayList<>();
		for (int index : select(xpath)) {
			nodes.add(new GOTNode(entity, index));
		}
		return nodes;
	}

	/** 按 XPath 查找 Property 元素，属性归属于 Property 所在 Properties 的父节点 */
	public List<GOTProperty> selectPropertys(String xpath) throws VTDException {
		List<GOTProperty> propertys = new ArrayList<>();
		try {
			VTDNav vn = entity.acquireEntityNav();
			for (int index : select(xpath)) {
				vn.recoverNode(index);
				// The two parent moves go from Property to Properties to the owning element, which
				// requires every match to be a Property inside a Properties element.
				vn.toElement(VTDNav.PARENT);
				vn.toElement(VTDNav.PARENT);
				propertys.add(new GOTProperty(new GOTNode(entity, vn.getCurrentIndex()), index));
			}
			return propertys;
		} finally {
			entity.releaseEntityNav();
		}
	}

	// 匹配元素的下标，按文档顺序
	private List<Integer> select(String xpath) throws VTDException {
		// The TreeSet sorts the matched indexes into document order and drops any index that
		// repeats.
		TreeSet<Integer> indexes = new TreeSet<>();
		try {
			VTDNav vn = entity.acquireEntityNav();
			// Positioning on this element makes it the XPath context, so relative paths start from
			// here.
			recoverNode();
			AutoPilot ap = new AutoPilot(vn);
			ap.selectXPath(xpath);
			int index;
			while ((index = ap.evalXPath()) != -1) {
				indexes.add(index);
			}
			return new ArrayList<>(indexes);
		} finally {
			entity.releaseEntityNav();
		}
	}

	public GOTProperty getProperty(String name) throws VTDException {
		// When several properties share a name, only the first in document order is returned.
		List<GOTProperty> propertys = selectPropertys(String.format("Properties/Property[Name='%s']", name));
		return propertys.isEmpty() ? null : propertys.get(0);
	}

	public List<GOTProperty> getPropertys() throws VTDException {
		return selectPropertys("Properties/Property");
	}

	public boolean hasProperty(String name) throws VTDException {
		return getProperty(name) != null;
	}

	public String getAttributeValue(String name) {
		try {
			VTDNav vn = entity.acquireEntityNav();
			recoverNode();
			return VTDUtils.getAttributeValue(vn, name);
		} catch (NavException e) {
			throw new ERPException("GOTNode获取属性失败!", e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/** 修改、新增属性，值为空时删除属性 */
	public void setAttributeValue(String name, String value) throws VTDException, IOException {
		try {
			VTDNav vn = entity.acquireEntityNav();
			XMLModifier xm = entity.getEntityModifier();
			// The modifier is shared by all handles of the entity. Locking it keeps one node's
			// cursor move and edit from interleaving with another node's.
			synchronized (xm) {
				recoverNode();
				// Blank means null, empty or whitespace only. Non-blank text is escaped before it
				// is written into the XML.
				String text = StringUtils.isNotBlank(value) ? VTDUtils.escapeChar(value) : null;
				// Four cases: an existing attribute with text gets its value token updated; an
				// existing attribute with a blank value is removed; a missing attribute with text
				// is inserted into this element's start tag, with the leading space as separator;
				// a missing attribute with a blank value is left alone.
				if (vn.hasAttr(name)) {
					if (text != null) {
						xm.updateToken(vn.getAttrVal(name), text);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(name);
						xm.removeAttribute(ap.iterateAttr());
					}
				} else if (text != null) {
					xm.insertAttribute(String.format(" %s=\"%s\"", name, text));
				}
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	/** 在本元素开始标签之后插入 XML */
	public void insertAfterHead(String xml) throws VTDException, IOException {
		modify(xml, 0);
	}

	/** 在本元素之后插入 XML */
	public void insertAfterElement(String xml) throws VTDException, IOException {
		modify(xml, 1);
	}

	/** 在本元素之前插入 XML */
	public void insertBeforeElement(String xml) throws VTDException, IOException {
		modify(xml, 2);
	}

	/** 在本元素结束标签之前插入 XML */
	public void insertBeforeTail(String xml) throws VTDException, IOException {
		modify(xml, 3);
	}

	/** 删除本元素 */
	public void remove() throws VTDException, IOException {
		modify(null, 4);
	}

	private void modify(String xml, int action) throws VTDException, IOException {
		try {
			entity.acquireEntityNav();
			XMLModifier xm = entity.getEntityModifier();
			synchronized (xm) {
				recoverNode();
				// Codes 0 to 3 choose an insert position. Any other code, as used by remove with
				// 4, deletes this element and ignores xml.
				switch (action) {
				case 0: xm.insertAfterHead(xml); break;
				case 1: xm.insertAfterElement(xml); break;
				case 2: xm.insertBeforeElement(xml); break;
				case 3: xm.insertBeforeTail(xml); break;
				default: xm.remove();
				}
			}
		} finally {
			entity.releaseEntityNav();
		}
	}

	/** 本元素的 XML 段 */
	public String dumpFragment() {
		try {
			VTDNav vn = entity.acquireEntityNav();
			recoverNode();
			return VTDUtils.dumpFragment(vn);
		} catch (IOException | NavException e) {
			throw new ERPException("GOTNode获取XML段失败!", e);
		} finally {
			entity.releaseEntityNav();
		}
	}

	/** 本节点自身的 XML 段：去掉其中的子节点（子节点另行插入） */
	public String getNodeContent() throws NavException {
		try {
			VTDNav vn = entity.acquireEntityNav();
			recoverNode();
			// The fragment comes packed in a long: the low 32 bits hold the byte offset and the
			// high 32 bits hold the length.
			long fragment = vn.getElementFragment();
			int offset = (int) fragment;
			int end = offset + (int) (fragment >> 32);
			byte[] xml = vn.getXML().getBytes();
			StringBuilder content = new StringBuilder();
			List<GOTNode> children = getChildNodeBFS(false);
			// Only the nearest id-bearing children are cut out. They are sorted by index so their
			// byte ranges come in document order.
			children.sort((a, b) -> a.nodeIndex - b.nodeIndex);
			for (GOTNode child : children) {
				vn.recoverNode(child.nodeIndex);
				long childFragment = vn.getElementFragment();
				// Copies the bytes from the current offset up to the child's start, then jumps
				// past the child. For example, a node at 100 with length 50 and one child at 120
				// with length 10 gives bytes 100-119 plus 130-149.
				content.append(new String(xml, offset, (int) childFragment - offset, StandardCharsets.UTF_8));
				offset = (int) childFragment + (int) (childFragment >> 32);
			}
			return content.append(new String(xml, offset, end - offset, StandardCharsets.UTF_8)).toString();
		} finally {
			entity.releaseEntityNav();
		}
	}
}
