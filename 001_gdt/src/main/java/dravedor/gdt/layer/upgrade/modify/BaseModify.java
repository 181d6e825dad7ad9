/*
 * Replays a recorded list of upgrade changes onto a source model of layered entities, taking new
 * names, property values, inner nodes and node order from an upgraded target model. modify walks
 * the change XML one entity at a time, and doModifyItem sends each change item to one apply
 * method. Each apply method looks up the same entity by type and id in both models, edits the
 * source copy and commits it with applyModifier. Before editing a node, the code checks the layer
 * that last modified it: the edit goes ahead when that layer is source-deployed, otherwise the
 * target model must define the layer or an ERPException stops the upgrade. Adding, deleting or
 * renaming a table field also updates the form data source fields that point at it, and data type
 * size changes spread to the entities that use the type.
 */
package dravedor.gdt.layer.upgrade.modify;

import com.ximpleware.VTDException;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.layer.upgrade.GOTModel;
import dravedor.gdt.layer.upgrade.ProgressMonitor;
import dravedor.gdt.layer.upgrade.node.GOTEntity;
import dravedor.gdt.layer.upgrade.node.GOTNode;
import dravedor.gdt.layer.upgrade.node.GOTProperty;
import dravedor.gdt.util.GOTUtils;
import dravedor.gdt.util.LayerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 修改基类
 */
public abstract class BaseModify implements Modify {

	/**
	 * The logger is keyed to the concrete subclass through getClass(), not to BaseModify.
	 */
	protected Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Model that receives the edits: the apply methods change entities found here and commit them
	 * with applyModifier.
	 */
	protected GOTModel sourceGOT;

	/**
	 * Upgraded model used as the reference for new names, property values and node positions; in
	 * this class it is only read and used to check layer definitions.
	 */
	protected GOTModel targetGOT;

	/**
	 * Read only by applyMergeNodeModify, which uses it to tell whether a source node still sits
	 * where the original target had it before moving that node.
	 */
	protected GOTModel originalTargetGOT;

	/**
	 * Stores the three model references as given.
	 */
	public BaseModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		this.sourceGOT = sourceGOT;
		this.targetGOT = targetGOT;
		this.originalTargetGOT = originalTargetGOT;
	}

	/**
	 * Final, so subclasses change behaviour only through the apply hooks. Each child of
	 * entitysModify is one entity: its element name must be an EntityType constant, otherwise
	 * valueOf throws, and its id attribute names the entity. Its Item children are applied in
	 * document order, so each item sees the source model as already changed by the items before
	 * it.
	 */
	@Override
	public final void modify(Element entitysModify, ProgressMonitor monitor) {
		List<Element> elements = entitysModify.elements();
		for (Element entityModify : elements) {
			String entityId = entityModify.attributeValue("id");
			EntityType entityType = EntityType.valueOf(entityModify.getName());
			// Progress advances by one per entity, however many items that entity has.
			monitor.worked(1, String.format("正在保存%s【%s】修改", entityType.name(), entityId));
			List<Element> modifyItems = entityModify.elements("Item");
			for (Element modifyItem : modifyItems) {
				// Notify items are skipped, so items of every other level reach doModifyItem. A
				// missing or unknown modifyLevel makes valueOf throw.
				ModifyLevel modifyLevel = ModifyLevel
						.valueOf(modifyItem.attributeValue("modifyLevel"));
				// 通知级别不处理
				if (modifyLevel == ModifyLevel.Notify) {
					continue;
				}
				doModifyItem(entityId, entityType, modifyItem);
			}
		}
	}

	/**
	 * Maps an item's modifyType to one apply method. Entity_Add, InnerNode_Property_Add and
	 * InnerNode_Property_Delete are accepted and do nothing, and any type not listed fails with a
	 * RuntimeException. Checked VTDException and IOException thrown by the apply methods are
	 * rewrapped as RuntimeException carrying the item's description, which keeps modify free of
	 * checked exceptions.
	 */
	protected void doModifyItem(String entityId, EntityType entityType, Element modifyItem) {
		ModifyType modifyType = ModifyType.valueOf(modifyItem
				.attributeValue("modifyType"));
		try {
			if(modifyType == ModifyType.Entity_Add) {
				//实体新增不处理
			} else if (modifyType == ModifyType.Entity_Delete) {
				// 实体被删除
				applyEntityDeleteModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.Entity_Rename) {
				// 实体被重命名
				applyEntityRenameModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.Entity_Property_Value) {
				// 实体属性的值被修改
				applyEntityPropertyValueModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Add) {
				// 内部节点被添加
				applyInnerNodeAddModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Delete) {
				// 内部节点被删除
				applyInnerNodeDeleteModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Rename) {
				// 内部节点被重命名
				applyInnerNodeRenameModify(entityId, entityType, modifyItem);
			} else if(modifyType == ModifyType.InnerNode_Order) {
				// 内部节点被调整顺序
				applyInnerNodeOrderModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Property_Value) {
				// 内部节点的属性值被修改
				applyInnerNodePropertyValueModify(entityId, entityType, modifyItem);
			} else if(modifyType == ModifyType.InnerNode_Property_Add || modifyType == ModifyType.InnerNode_Property_Delete) {
				//内部节点的属性被添加或删除不处理
			} else {
				throw new RuntimeException(String.format("%s类型节点%s进行升级调整【%s】不支持：%s", entityId, entityType.name(), modifyType.name(), modifyItem.attributeValue("description")));
			}
		} catch (VTDException | IOException e) {
			throw new RuntimeException(String.format("%s类型节点%s进行升级调整错误：%s", entityId, entityType.name(), modifyItem.attributeValue("description")), e);
		}
	}
	
	/**
	 * 实体被删除
	 * @param entityId
	 * @param entityType
	 * @param modifyItem
	 * @throws VTDException 
	 */
	protected void applyEntityDeleteModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException {
		// Before the entity is deleted, every source property that refers to it is checked. Only a
		// reference whose owning entity was last modified in a source-deployed layer can block the
		// deletion; references from other entities are neither checked nor edited.
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		//校验源代码是否存在对指定实体被引用的情况，如果存在则无法进行热补
		List<GOTProperty> propertys = sourceGOT.getRefEntityPropertys(sourceEntity.getId());
		for (GOTProperty property : propertys) {
			GOTNode node = property.getGOTNode();
			GOTEntity entity = node.getEntity();
			if(isModifiedLayerSource(sourceGOT, entity)) {
				// A referring node created in the source's top layer blocks the deletion. So does
				// one created in a layer whose level number is greater than the target's top layer
				// level and whose deployment mode is Package.
				if(node.getCreatedLayer().equals(sourceGOT.getTopLayerDefination().getLayerName())) {
					throw new ERPException(String.format("%s【%s】在当前层存在创建层为当前层的节点引用，无法升级", sourceEntity.getNodeType(), sourceEntity.getName()));
				} else if(sourceGOT.getLayerLevel(node.getCreatedLayer()) > targetGOT.getTopLayerLevel() 
						&& sourceGOT.getLayerDefination(node.getCreatedLayer()).getDeploymentMode() == LayerDeploymentMode.Package) {
					throw new ERPException(String.format("%s实体%s存在下层创建的节点引用，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), node.getCreatedLayer()));
				}
			}
		}
		
		// Only the removal is recorded here; this method makes no applyModifier call.
		sourceGOT.removeEntity(sourceEntity);
	}
	
	/**
	 * 实体被重命名
	 * @param entityId
	 * @param entityType
	 * @param modifyItem
	 * @throws VTDException 
	 * @throws IOException 
	 */
	protected void applyEntityRenameModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		// The new name comes from the target entity, and the source entity is looked up with the
		// target entity's type and id.
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		GOTEntity sourceEntity = sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
		//修改引用此实体的引用属性
		List<GOTProperty> refPropertys = sourceGOT.getRefEntityPropertys(sourceEntity.getId());
		// A set, so an entity holding several references is committed once, after all of its
		// properties have changed.
		Set<GOTEntity> modifyEntitys = new HashSet<GOTEntity>();
		// Only references to the whole entity (blank refInnerId) are renamed; references to inner
		// nodes are left alone. A referrer last modified in a source-deployed layer takes the new
		// name as its value. A referrer whose modified layer the target model does not define
		// fails the upgrade, and a referrer in a defined non-source layer is left unchanged.
		for (GOTProperty refProperty : refPropertys) {
			GOTNode refNode = refProperty.getGOTNode();
			GOTEntity refEntity = refNode.getEntity();
			//只处理没有引用内部节点的属性
			if(StringUtils.isBlank(refProperty.getRefInnerId())) {
				if(isModifiedLayerSource(sourceGOT, refEntity)) {
					refProperty.setValue(targetEntity.getName());
					modifyEntitys.add(refEntity);
				} else if(!existModifiedLayer(targetGOT, refEntity)) {
					throw new ERPException(String.format("%s【%s】在%s层修改，无法升级", refEntity.getNodeType(), refEntity.getName(), refEntity.getModifiedLayer()));
				}
			}
		}
		for (GOTEntity entity : modifyEntitys) {
			entity.applyModifier();
		}
		
		// The entity itself is renamed only when its own modified layer is source-deployed;
		// otherwise it is left as it is, without an error.
		if(isModifiedLayerSource(sourceGOT, sourceEntity)) {
			sourceEntity.setName(targetEntity.getName());
			sourceEntity.applyModifier();
		}
	}
	
	/**
	 * 实体属性值被修改
	 * @param entityId
	 * @param entityType
	 * @param modifyItem
	 * @throws VTDException 
	 * @throws IOException 
	 */
	protected void applyEntityPropertyValueModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		String propertyName = modifyItem.attributeValue("propertyName");
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		GOTProperty targetProperty = targetEntity.getProperty(propertyName);
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		// When a data type's StringSize or NumOfDecimals changes, the same properties are first
		// widened on source nodes that use the type, and each touched entity is committed. Only
		// after that is the type's own property copied below.
		if(EntityType.DataType == targetEntity.getEntityType() 
				&& ("StringSize".equals(propertyName) || "NumOfDecimals".equals(propertyName))) {
			Set<GOTEntity> modifyEntitys = applyDataTypeSizeOrDecimalModify(targetEntity);
			for (GOTEntity modifyEntity : modifyEntitys) {
				modifyEntity.applyModifier();
			}
		}
		// The deployment mode is read straight from getLayerDefination, without the app, plg and
		// ext solution lookups that isModifiedLayerSource makes. All four parts of the property
		// are copied (value, innerId, refEntityId and refInnerId), so a reference property ends up
		// pointing where the target's does.
		if(sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode() == LayerDeploymentMode.Source) {
			GOTProperty sourceProperty = sourceEntity.getProperty(propertyName);
			sourceProperty.setValue(targetProperty.getValue());
			sourceProperty.setInnerId(targetProperty.getInnerId());
			sourceProperty.setRefEntityId(targetProperty.getRefEntityId());
			sourceProperty.setRefInnerId(targetProperty.getRefInnerId());
			sourceEntity.applyModifier();
		} else {
			// Any other deployment mode stops the upgrade; no existModifiedLayer fallback applies
			// here.
			throw new ERPException(String.format("%s实体%s在%s层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()));
		}
		
	}
	
	/**
	 * Returns the source entities whose nodes were widened, so the caller can commit each one. The
	 * set is empty when the entity is not a DataType or has no counterpart in the source. Values
	 * only grow: with a target StringSize of 100, a referring node at 50 becomes 100, while one at
	 * 200 stays at 200. Both values must parse as integers.
	 */
	private Set<GOTEntity> applyDataTypeSizeOrDecimalModify(GOTEntity targetEntity) throws VTDException, IOException {
		Set<GOTEntity> modifyEntitys = new HashSet<GOTEntity>();
		if(EntityType.DataType != targetEntity.getEntityType()) {
			return modifyEntitys;
		}
		GOTEntity sourceEntity = sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
		if(sourceEntity == null) {
			return modifyEntitys;
		}
		List<GOTProperty> refPropertys = sourceGOT.getRefEntityPropertys(targetEntity.getId());
		for (GOTProperty refProperty : refPropertys) {
			GOTNode refNode = refProperty.getGOTNode();
			GOTEntity refEntity = refNode.getEntity();
			// A referring node changes only when its entity passes isSourceDeployment and the
			// layer definitions of both the entity's and the node's modified layers are in Source
			// mode.
			if(sourceGOT.isSourceDeployment(refEntity.getModifiedLayer(), refEntity.getId()) 
					&& sourceGOT.getLayerDefination(refEntity.getModifiedLayer()).getDeploymentMode() == LayerDeploymentMode.Source 
					&& sourceGOT.getLayerDefination(refNode.getModifiedLayer()).getDeploymentMode() == LayerDeploymentMode.Source) {
				// StringSize and NumOfDecimals are both compared on every pass, whichever of them
				// triggered the call, and each is skipped when the type lacks it.
				GOTProperty targetProperty = targetEntity.getProperty("StringSize");
				if(targetProperty != null) {
					GOTProperty sourceProperty = refNode.getProperty(targetProperty.getName());
					//如果目标层的属性值大于源代码层的属性值，则进行修改
					if(targetProperty != null && sourceProperty != null && Integer.parseInt(targetProperty.getValue()) > Integer.parseInt(sourceProperty.getValue())) {
						sourceProperty.setValue(targetProperty.getValue());
						modifyEntitys.add(refEntity);
					}
				}
				
				targetProperty = targetEntity.getProperty("NumOfDecimals");
				if(targetProperty != null) {
					GOTProperty sourceProperty = refNode.getProperty(targetProperty.getName());
					//如果目标层的属性值大于源代码层的属性值，则进行修改
					if(targetProperty != null && sourceProperty != null && Integer.parseInt(targetProperty.getValue()) > Integer.parseInt(sourceProperty.getValue())) {
						sourceProperty.setValue(targetProperty.getValue());
						modifyEntitys.add(refEntity);
					}
				}
				
				// When the referrer is itself a data type, the method recurses on it, and in that
				// call the referrer's own StringSize and NumOfDecimals become the values compared.
				// This carries a larger size down a chain of data types.
				if(refEntity.getEntityType() == EntityType.DataType) {
					modifyEntitys.addAll(applyDataTypeSizeOrDecimalModify(refEntity));
				}
			}
		}
		return modifyEntitys;
	}

	/**
	 * 内部节点被添加
	 * @param entityId
	 * @param entityType
	 * @param modifyItem
	 * @throws VTDException 
	 * @throws IOException 
	 */
	protected void applyInnerNodeAddModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		// The new node is always read from the target; the placement below depends on where its
		// earlier siblings sit in the source.
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
		//通过innerId无法获取到节点时按节点类型查找
		if(targetNode == null) {
			// When no node has the item's innerId, the method falls back to the first node
			// selected by its nodeType path.
			String nodeType = modifyItem.attributeValue("nodeType");
			targetNode = targetEntity.selectSingleNode(nodeType);
		}
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		// The node is copied into the source only when the entity's modified layer is
		// source-deployed. Otherwise the target must define that layer or the upgrade stops, and
		// nothing is inserted. The table field follow-up further down runs in both cases.
		if(isModifiedLayerSource(sourceGOT, sourceEntity)) {
			//1.定位同层的前一个节点，如果同层无任何节点则判断上一个同层节点父节点是否存在相同父节点，如果存在则其上创建子节点
			GOTNode prevSiblingNode = targetNode.getPrevSiblingNode();
			// With no previous sibling in the target, the node's XML goes to the head of the
			// matching source parent, which is found by id and then by entity XPath.
			placeNode: if(prevSiblingNode == null) {//前无同层节点
				GOTNode sourceParent = sourceEntity.getChildNode(targetNode.getParent().getId());
				if(sourceParent == null) {
					sourceParent = sourceEntity.selectSingleNode(targetNode.getParent().getEntityXPath());
				}
				sourceParent.insertAfterHead(targetNode.dumpFragment());
				sourceEntity.applyModifier();
			} else {
				// Walks back through the target's earlier siblings until one also exists in the
				// source by id, then inserts after it. This keeps the new node's place relative to
				// nodes both models share. Example: with target order A, X, B, C and C new, if B
				// is missing from the source but X exists, C goes right after X.
				do {
					if(prevSiblingNode == null) {
						break placeNode;
					} else {
						GOTNode sourcePrevSiblingNode = sourceEntity.getChildNode(prevSiblingNode.getId());
						if(sourcePrevSiblingNode != null) {
							sourcePrevSiblingNode.insertAfterElement(targetNode.dumpFragment());
							sourceEntity.applyModifier();
							break placeNode;
						}
					}
					prevSiblingNode = prevSiblingNode.getPrevSiblingNode();
				} while (prevSiblingNode != null);
				
				//源代码中找不到前面的同层节点，则在父节点下添加子节点
				GOTNode sourceParent = sourceEntity.getChildNode(targetNode.getParent().getId());
				// Reached only when none of the earlier siblings exists in the source; the node
				// then goes to the head of its parent, as in the no-sibling case.
				if(sourceParent == null) {
					sourceParent = sourceEntity.selectSingleNode(targetNode.getParent().getEntityXPath());
				}
				sourceParent.insertAfterHead(targetNode.dumpFragment());
				sourceEntity.applyModifier();
			}
		} else {
			if(!existModifiedLayer(targetGOT, sourceEntity)) {
				throw new ERPException(String.format("%s实体%s在%s层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}
		
		//表字段新增
		if(targetNode.getNodeType().equals("TableField")) {
			// A new table field also adds fields to each form data source bound to this table
			// through its Table property. The data source node must have been created in a
			// source-deployed layer, and both its form entity and the node itself must have been
			// last modified in source-deployed layers.
			List<GOTProperty> refPropertys = sourceGOT.getRefEntityPropertys(targetEntity.getId());
			for (GOTProperty refProperty : refPropertys) {
				GOTNode refNode = refProperty.getGOTNode();
				if("FormDataSource".equals(refNode.getNodeType()) && "Table".equals(refProperty.getName())) {
					// If the data source was not created in such a layer, or its form was not last
					// modified in one, it is skipped without error. If only the data source node's
					// own modified layer is not source-deployed, the upgrade fails.
					if(isCreatedLayerSource(sourceGOT, refNode)) {
						GOTEntity sourceFormEntity = refNode.getEntity();
						if(isModifiedLayerSource(sourceGOT, sourceFormEntity)) {
							
							if(isModifiedLayerSource(sourceGOT, refNode)) {
								//下一个内部节点ID
								int nextInnerId = Integer.parseInt(sourceFormEntity.getAttributeValue("nextInnerId"));
								// nextInnerId on the form entity is the next inner id to give out.
								// Each generated field takes one, and the advanced counter is
								// written back before the form is committed.
								StringBuffer formDataSourceFieldBuf = new StringBuffer();
								//如果是新增表组件字段，则需要新增一堆子字段
								if(targetNode.getAttributeValue("type").equals("Component")) {
									// A Component field expands into one String field per
									// DataTypeArrayItem of the data type referenced by its Extends
									// property. These fields are named field.item and come before
									// the field itself. Example: with nextInnerId 40 and two
									// items, the sub-fields get 40 and 41, the field gets 42, and
									// 43 is stored.
									String extendsEntityId = targetNode.getProperty("Extends").getAttributeValue("refentityid");
									GOTEntity componentDataType = sourceGOT.getEntityById(EntityType.DataType, extendsEntityId);
									List<GOTNode> dataTypeArrayItems = componentDataType.selectNodes("DataTypeArray/DataTypeArrayItem");
									for (GOTNode dataTypeArrayItem : dataTypeArrayItems) {
										// Each generated field is stamped with whichever created
										// layer has the greater level number: the array item's or
										// the data source's.
										String layerName = sourceGOT.getLayerLevel(dataTypeArrayItem.getCreatedLayer()) > sourceGOT.getLayerLevel(refNode.getCreatedLayer()) ? dataTypeArrayItem.getCreatedLayer() : refNode.getCreatedLayer();
										String formDataSourceField = GOTUtils.createFormDataSourceField(targetNode.getName() + "." + dataTypeArrayItem.getName(), String.valueOf(nextInnerId++), layerName, "String", targetEntity.getId(), targetNode.getId(), targetNode.getName() + "." + dataTypeArrayItem.getName());
										formDataSourceFieldBuf.append(System.getProperty("line.separator")).append(formDataSourceField);
									}
								}
								// The field itself takes whichever of the table field's and the
								// data source's created layers has the greater level number.
								String layerName = sourceGOT.getLayerLevel(targetNode.getCreatedLayer())  > sourceGOT.getLayerLevel(refNode.getCreatedLayer())  ? targetNode.getCreatedLayer() : refNode.getCreatedLayer();
								String formDataSourceField = GOTUtils.createFormDataSourceField(targetNode.getName(), String.valueOf(nextInnerId++), layerName, targetNode.getAttributeValue("type"), targetEntity.getId(), targetNode.getId(), targetNode.getName());
								formDataSourceFieldBuf.append(System.getProperty("line.separator")).append(formDataSourceField);
								
								// A form field is matched to a table field through a Property
								// named Field whose refentityid and refinnerid give the table
								// entity and the table field. The ../../.. steps climb from that
								// Name element back to its FormDataSourceField.
								GOTNode sourceFormDataSourceField = null;
								//节点前移定位节点
								GOTNode targetPrevSiblingNode = targetNode.getPrevSiblingNode();
								// The new fields follow the table's order. They go after the form
								// field of the nearest earlier table field that has one, else
								// before that of the nearest later one, else at the head of
								// FormDataSourceFields.
								GOTNode formDataSourceFields = refNode.selectSingleNode("FormDataSourceFields");
								insertField: if(targetPrevSiblingNode != null) {
									do {
										if(targetPrevSiblingNode == null) {
											break insertField;
										} else {
											// An earlier Component sibling owns several fields
											// with the same reference, so the last match is used
											// and the new fields land after its whole group.
											if("Component".equals(targetPrevSiblingNode.getAttributeValue("type"))) {
												List<GOTNode> nodes = formDataSourceFields.selectNodes(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", targetPrevSiblingNode.getEntity().getId(), targetPrevSiblingNode.getId()));
												sourceFormDataSourceField = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
											} else {
												sourceFormDataSourceField = formDataSourceFields.selectSingleNode(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", targetPrevSiblingNode.getEntity().getId(), targetPrevSiblingNode.getId()));
											}
											if(sourceFormDataSourceField != null) {
												sourceFormDataSourceField.insertAfterElement(formDataSourceFieldBuf.toString());
												break insertField;
											}
										}
										targetPrevSiblingNode = targetPrevSiblingNode.getPrevSiblingNode();
									} while (targetPrevSiblingNode != null);
									
									//前面找不到定位节点则通过后面的同层节点定位
									GOTNode targetNextSiblingNode = targetNode.getNextSiblingNode();
									// Reached when no earlier sibling has a form field.
									if(targetNextSiblingNode == null) {
										formDataSourceFields.insertAfterHead(formDataSourceFieldBuf.toString());
									} else {
										do {
											// For a later Component sibling the first of its
											// fields is used, so the new fields land before its
											// whole group.
											if("Component".equals(targetNextSiblingNode.getAttributeValue("type"))) {
												List<GOTNode> nodes = formDataSourceFields.selectNodes(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", targetNextSiblingNode.getEntity().getId(), targetNextSiblingNode.getId()));
												sourceFormDataSourceField = nodes.isEmpty() ? null : nodes.get(0);
											} else {
												sourceFormDataSourceField = formDataSourceFields.selectSingleNode(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", targetNextSiblingNode.getEntity().getId(), targetNextSiblingNode.getId()));
											}
											if(sourceFormDataSourceField != null) {
												sourceFormDataSourceField.insertBeforeElement(formDataSourceFieldBuf.toString());
												break insertField;
											}
											targetNextSiblingNode = targetNextSiblingNode.getNextSiblingNode();
										} while (targetNextSiblingNode != null);
										//实在不行则直接插入FormDataSourceFields节点中
										formDataSourceFields.insertAfterHead(formDataSourceFieldBuf.toString());
									}
								} else {
									GOTNode targetNextSiblingNode = targetNode.getNextSiblingNode();
									if(targetNextSiblingNode != null) {
										do {
											if("Component".equals(targetNextSiblingNode.getAttributeValue("type"))) {
												List<GOTNode> nodes = formDataSourceFields.selectNodes(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", targetNextSiblingNode.getEntity().getId(), targetNextSiblingNode.getId()));
												sourceFormDataSourceField = nodes.isEmpty() ? null : nodes.get(0);
											} else {
												sourceFormDataSourceField = formDataSourceFields.selectSingleNode(String.format("./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..", targetNextSiblingNode.getEntity().getId(), targetNextSiblingNode.getId()));
											}
											if(sourceFormDataSourceField != null) {
												sourceFormDataSourceField.insertBeforeElement(formDataSourceFieldBuf.toString());
												break insertField;
											}
											targetNextSiblingNode = targetNextSiblingNode.getNextSiblingNode();
										} while (targetNextSiblingNode != null);
										//实在不行则直接插入FormDataSourceFields节点中
										formDataSourceFields.insertAfterHead(formDataSourceFieldBuf.toString());
									} else {
										formDataSourceFields.insertAfterHead(formDataSourceFieldBuf.toString());
									}
								}
								// The counter is written back before applyModifier, so it is
								// committed together with the inserted fields.
								sourceFormEntity.setAttributeValue("nextInnerId", String.valueOf(nextInnerId));
								sourceFormEntity.applyModifier();
							} else {
								throw new ERPException(String.format("%s【%s】实体内部节点%s【%s】引用节点%s【%s】内部节点%s【%s】在%s层修改，无法升级", 
										targetEntity.getNodeType(), targetEntity.getName(),
										targetNode.getNodeType(), targetNode.getName(),
										sourceFormEntity.getNodeType(), sourceFormEntity.getName(),
										refNode.getNodeType(), refNode.getName(), refNode.getModifiedLayer()));
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 内部节点被删除
	 * @param entityId
	 * @param entityType
	 * @param modifyItem
	 * @throws VTDException 
	 * @throws IOException 
	 */
	protected void applyInnerNodeDeleteModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		String innerId = modifyItem.attributeValue("innerId");
		// A non-blank innerId with no match means the node is already gone from the source. The
		// method then returns at once, skipping the form field cleanup as well. Only a blank
		// innerId falls back to lookup by nodeType.
		GOTNode innerNode = sourceEntity.getChildNode(innerId);
		//源代码中已找不到该节点，无需删除
		if(innerNode == null && StringUtils.isNotBlank(innerId)) {
			return;
		}
		//没有innerId时按节点类型查找
		if(innerNode == null) {
			String nodeType = modifyItem.attributeValue("nodeType");
			innerNode = sourceEntity.selectSingleNode(nodeType);
		}
		// The node type is read before the node is removed, for the table field check below.
		String innerNodeType = innerNode.getNodeType();
		// The node is removed only when the entity's modified layer is source-deployed. Otherwise
		// the target must define that layer, and the removal is skipped.
		if(isModifiedLayerSource(sourceGOT, sourceEntity)) {
			innerNode.remove();
			sourceEntity.applyModifier();
		} else {
			if(!existModifiedLayer(targetGOT, sourceEntity)) {
				throw new ERPException(String.format("%s【%s】在%s层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}
		
		// Deleting a table field also removes every form data source field that refers to that
		// inner id, when the form entity's modified layer is in Source mode. Each touched form is
		// committed once through the set. This runs whether or not the node itself was removed
		// above.
		if("TableField".equals(innerNodeType)) {
			Set<GOTEntity> modifyEntitys = new HashSet<GOTEntity>();
			//删除表字段，则需要删除所有引用对象属性表字段
			List<GOTProperty> refPropertys = sourceGOT.getRefInnerPropertys(sourceEntity.getId(), innerId);
			for (int i = 0, size = refPropertys.size(); i < size; i++) {
				GOTProperty refProperty = refPropertys.get(i);
				GOTNode refNode = refProperty.getGOTNode();
				//只删除源代码部署的表单数据源字段
				if("FormDataSourceField".equals(refNode.getNodeType())) {
					if(sourceGOT.getLayerDefination(refNode.getEntity().getModifiedLayer()).getDeploymentMode() == LayerDeploymentMode.Source) {
						refNode.remove();
						modifyEntitys.add(refNode.getEntity());
					}
				}
			}
			
			for (GOTEntity modifyEntity : modifyEntitys) {
				modifyEntity.applyModifier();
			}
		}
	}
	
	/**
	 * 内部节点被重命名
	 * @param entityId
	 * @param entityType
	 * @param modifyItem
	 * @throws VTDException 
	 * @throws IOException 
	 */
	protected void applyInnerNodeRenameModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		// Here the node is found by innerId only; there is no nodeType fallback.
		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		GOTNode sourceNode = sourceEntity.getChildNode(targetNode.getId());
		//修改引用了被重命名内部节点的属性
		List<GOTProperty> refPropertys = sourceGOT.getRefEntityPropertys(sourceEntity.getId());
		Set<GOTEntity> modifyEntitys = new HashSet<GOTEntity>();
		// Only references whose refInnerId is the renamed node are touched. When both the
		// referring entity and its node were last modified in source-deployed layers, the property
		// takes the new name, and a referring FormDataSourceField node is renamed too. Otherwise
		// the target must define the node's layer (when the entity is source-deployed) or the
		// entity's layer, else the upgrade fails.
		for (GOTProperty refProperty : refPropertys) {
			GOTNode refNode = refProperty.getGOTNode();
			GOTEntity refEntity = refNode.getEntity();
			//如果属性引用了被修改名的内部节点
			if(targetNode.getId().equals(refProperty.getRefInnerId())) {
				if(isModifiedLayerSource(sourceGOT, refEntity)) {
					if(isModifiedLayerSource(sourceGOT, refNode)) {
						refProperty.setValue(targetNode.getName());
						if("FormDataSourceField".equals(refNode.getNodeType())) {
							refNode.setName(targetNode.getName());
						}
						modifyEntitys.add(refEntity);
					} else {
						if(!existModifiedLayer(targetGOT, refNode)) {
							throw new ERPException(String.format("%s实体%s在%s层存在修改的节点引用，无法升级", 
									sourceEntity.getNodeType(), sourceEntity.getId(), sourceEntity.getModifiedLayer()));
						}
					}
				} else {
					if(!existModifiedLayer(targetGOT, refEntity)) {
						throw new ERPException(String.format("%s实体%s在%s层修改，无法升级", refEntity.getNodeType(), refEntity.getName(), sourceEntity.getModifiedLayer()));
					}
				}
			}
		}
		// Each referring entity is committed once, after all of its properties have changed.
		for (GOTEntity modifyEntity : modifyEntitys) {
			modifyEntity.applyModifier();
		}
		
		//源实体的修改层为源代码部署
		if(isModifiedLayerSource(sourceGOT, sourceEntity)) {
			//对本实体进行修改
			boolean modify = false;
			//查找本实体中通过属性引用了此内部节点的节点
			List<GOTNode> refInnerNodes = sourceEntity.selectNodes(String.format(".//Properties/Property[@innerid='%s']/../..", targetNode.getId()));
			for (GOTNode refInnerNode : refInnerNodes) {
				//对目标节点在源代码层存在进行修改
				if(isModifiedLayerSource(sourceGOT, refInnerNode)) {
					//如果是表索引项，则同步修改其名称
					if("TableIndexItem".equals(refInnerNode.getNodeType())) {
						refInnerNode.setName(targetNode.getName());
						modify = true;
					}
					List<GOTProperty> propertys = refInnerNode.getPropertys();
					for (GOTProperty property : propertys) {
						if(targetNode.getId().equals(property.getInnerId())) {
							property.setValue(targetNode.getName());
							modify = true;
						}
					}
				} else {//对目标实体不在源代码层存在就校验一下是否在目标层存在，否则无法进行补丁
					if(!existModifiedLayer(targetGOT, refInnerNode)) {
						throw new ERPException(String.format("%s【%s】实体%s【%s】在%s修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), refInnerNode.getNodeType(), refInnerNode.getName(), refInnerNode.getModifiedLayer()));
					}
				}
			}
			
			//对目标实体进行修改
			if(isModifiedLayerSource(sourceGOT, sourceEntity)) {
				// The renamed node itself takes the new name from the target.
				sourceNode.setName(targetNode.getName());
				modify = true;
			} else {
				if(!existModifiedLayer(targetGOT, sourceEntity)) {
					throw new ERPException(String.format("%s【%s】实体%s【%s】在%s修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(), sourceNode.getName(), sourceNode.getModifiedLayer()));
				}
			}
			
			// The entity is committed only when something in it was changed.
			if(modify) {
				sourceEntity.applyModifier();
			}
		} else {
			if(!existModifiedLayer(targetGOT, sourceEntity)) {
				throw new ERPException(String.format("%s【%s】实体在%s层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}
	}
	
	/**
	 * 内部节点属性值被修改
	 * @param entityId
	 * @param entityType
	 * @param modifyItem
	 * @throws VTDException 
	 * @throws IOException 
	 */
	protected void applyInnerNodePropertyValueModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		String propertyName = modifyItem.attributeValue("propertyName");
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
		//通过innerId无法找到节点时按节点类型查找
		if(targetNode == null) {
			String nodeType = modifyItem.attributeValue("nodeType");
			targetNode = targetEntity.selectSingleNode(nodeType);
		}
		// The target property supplies the value, innerId, refEntityId and refInnerId that are
		// copied.
		GOTProperty targetProperty = targetNode.getProperty(propertyName);
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		// The edit is made only when the entity's modified layer is source-deployed; otherwise the
		// target must define that layer, and nothing is copied.
		if(isModifiedLayerSource(sourceGOT, sourceEntity)) {
			GOTNode sourceNode = sourceEntity.getChildNode(targetNode.getId());
			//通过innerId无法找到节点时按节点类型查找
			if(sourceNode == null) {
				String nodeType = modifyItem.attributeValue("nodeType");
				sourceNode = sourceEntity.selectSingleNode(nodeType);
			}
			GOTProperty sourceProperty = sourceNode.getProperty(propertyName);
			// Each of the four parts is set and committed on its own. Before each later setter,
			// the property is looked up again through the node's entity XPath, so no property
			// handle from before an applyModifier call is used after it.
			sourceProperty.setValue(targetProperty.getValue());
			sourceEntity.applyModifier();
			//重新设置节点
			sourceProperty = sourceEntity.selectSingleNode(sourceNode.getEntityXPath()).getProperty(sourceProperty.getName());
			sourceProperty.setInnerId(targetProperty.getInnerId());
			sourceEntity.applyModifier();
			//重新设置节点
			sourceProperty = sourceEntity.selectSingleNode(sourceNode.getEntityXPath()).getProperty(sourceProperty.getName());
			sourceProperty.setRefEntityId(targetProperty.getRefEntityId());
			sourceEntity.applyModifier();
			//重新设置节点
			sourceProperty = sourceEntity.selectSingleNode(sourceNode.getEntityXPath()).getProperty(sourceProperty.getName());
			sourceProperty.setRefInnerId(targetProperty.getRefInnerId());
			sourceEntity.applyModifier();
		} else {
			if(!existModifiedLayer(targetGOT, sourceEntity)) {
				throw new ERPException(String.format("%s【%s】实体在%s层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}
	}
	
	/**
	 * 内部节点顺序被修改
	 * @param entityId
	 * @param entityType
	 * @param modifyItem
	 * @throws VTDException
	 * @throws IOException 
	 */
	protected void applyInnerNodeOrderModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException, IOException {
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
		if(targetNode == null) {
			String nodeType = modifyItem.attributeValue("nodeType");
			targetNode = targetEntity.selectSingleNode(nodeType);
		}
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		// When the entity's modified layer is not source-deployed, the order change is only
		// validated and never applied.
		if(!isModifiedLayerSource(sourceGOT, sourceEntity)) {
			if(!existModifiedLayer(targetGOT, sourceEntity)) {
				throw new ERPException(String.format("%s【%s】实体在%s层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
			return;
		}
		// The source node is matched by the target node's entity XPath, not by its id.
		GOTNode sourceNode = sourceEntity.selectSingleNode(targetNode.getEntityXPath());
		// The target's previous sibling is read before the source node is removed. After remove(),
		// the source node is still read for its parent and its fragment, and a single
		// applyModifier at the end commits the removal and the reinsertion together.
		GOTNode targetPrevSiblingNode = targetNode.getPrevSiblingNode();
		//删除节点清除数据
		sourceNode.remove();
		// The node is reinserted after the target's previous sibling as found in the source, else
		// before the target's next sibling as found in the source, else at the head of its old
		// parent.
		if(targetPrevSiblingNode == null) {
			//看是否存在下一个同层节点
			GOTNode targetNextSiblingNode = targetNode.getNextSiblingNode();
			if(targetNextSiblingNode == null) {
				sourceNode.getParent().insertAfterHead(sourceNode.dumpFragment());
			} else {
				GOTNode sourceNextSiblingNode = sourceEntity.selectSingleNode(targetNextSiblingNode.getEntityXPath());
				if(sourceNextSiblingNode != null) {
					sourceNextSiblingNode.insertBeforeElement(sourceNode.dumpFragment());
				} else {
					sourceNode.getParent().insertAfterHead(sourceNode.dumpFragment());
				}
			}
		} else {
			//首先尝试获取源代码中的前一个同层节点
			GOTNode sourcePrevSiblingNode = sourceEntity.selectSingleNode(targetPrevSiblingNode.getEntityXPath()); 
			if(sourcePrevSiblingNode == null) {
				GOTNode targetNextSiblingNode = targetNode.getNextSiblingNode();
				if(targetNextSiblingNode == null) {
					sourceNode.getParent().insertAfterHead(sourceNode.dumpFragment());
				} else {
					GOTNode sourceNextSiblingNode = sourceEntity.selectSingleNode(targetNextSiblingNode.getEntityXPath());
					if(sourceNextSiblingNode != null) {
						sourceNextSiblingNode.insertBeforeElement(sourceNode.dumpFragment());
					} else {
						sourceNode.getParent().insertAfterHead(sourceNode.dumpFragment());
					}
				}
			} else {
				sourcePrevSiblingNode.insertAfterElement(sourceNode.dumpFragment());
			}
		}
		sourceEntity.applyModifier();
	}
	
	/**
	 * 一个部分合并进另一个实体中
	 * @param sourceNode
	 * @param targetNode
	 * @throws VTDException 
	 * @throws IOException 
	 */
	protected void applyMergeNodeModify(GOTNode sourceNode, GOTNode targetNode) throws VTDException, IOException {
		// Makes the subtree at sourceNode match targetNode in four passes. The passes drop nodes
		// the target lacks, add nodes only the target has, restore dropped nodes whose layer
		// passes isUpperLayer, then move shared nodes to their target positions. applyModifier is
		// called after each single change, and the live node is selected again by its entity XPath
		// before it is used.
		GOTEntity sourceEntity = sourceNode.getEntity();
		// Snapshot taken before any edit; the restore pass reads the removed nodes from it.
		GOTEntity entityClone = sourceEntity.clone();
		String nodeXPath = sourceNode.getEntityXPath();
		List<String> nodeIds = new ArrayList<String>();
		// Ids of the subtree as it stood before any edit.
		List<GOTNode> childNodes = sourceNode.getChildNodeBFS(true);
		for (GOTNode child : childNodes) {
			nodeIds.add(child.getId());
		}
		//源代码在目标层已经不存在
		for (String nodeId : nodeIds) {
			// Pass one: every recorded id that cannot be found under targetNode is removed from
			// the source.
			String xpath = String.format(".//*[@id='%s']", nodeId);
			if(targetNode.selectSingleNode(xpath) == null) {
				GOTNode node = sourceEntity.selectSingleNode(nodeXPath).selectSingleNode(xpath);
				if(node != null) {
					node.remove();
					sourceEntity.applyModifier();
				}
			}
		}
		
		//源代码在目标层不存在的节点直接取出来放到源代码中
		childNodes = targetNode.getChildNodeBFS(true);
		// Pass two walks the target subtree breadth first, so a new parent is inserted and
		// committed before its children look for it. A missing child goes after its target
		// previous sibling, else before its target next sibling, when that sibling sits under the
		// same parent in the source. Failing both, it goes to the tail of its source parent.
		for (GOTNode child : childNodes) {
			String format = ".//%s[@id='%s']";
			sourceNode = sourceEntity.selectSingleNode(nodeXPath);
			if(sourceNode.selectSingleNode(String.format(format, child.getNodeType(), child.getId())) == null) {
				String nodeXML = child.getNodeContent();
				GOTNode targetParent = child.getParent();
				GOTNode sourceParent = sourceEntity.getChildNode(targetParent.getId());
				if(sourceParent != null) {
					//如果父节点存在源代码中则插入源代码父节点
					GOTNode targetPrevSiblingNode = child.getPrevSiblingNode();
					if(targetPrevSiblingNode != null) {
						GOTNode sourcePrevSiblingNode = sourceNode.selectSingleNode(String.format(format, targetPrevSiblingNode.getNodeType(), targetPrevSiblingNode.getId()));
						if(sourcePrevSiblingNode != null && targetParent.getId().equals(sourcePrevSiblingNode.getParent().getId())) {
							sourcePrevSiblingNode.insertAfterElement(nodeXML);
						} else {
							GOTNode targetNextSiblingNode = child.getNextSiblingNode();
							if(targetNextSiblingNode != null) {
								GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
								if(sourceNextSiblingNode != null && targetParent.getId().equals(sourceNextSiblingNode.getParent().getId())) {
									sourceNextSiblingNode.insertBeforeElement(nodeXML);
								} else {
									sourceParent.insertBeforeTail(nodeXML);
								}
							} else {
								sourceParent.insertBeforeTail(nodeXML);
							}
						}
					} else {
						GOTNode targetNextSiblingNode = child.getNextSiblingNode();
						if(targetNextSiblingNode != null) {
							GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
							if(sourceNextSiblingNode != null && targetParent.getId().equals(sourceNextSiblingNode.getParent().getId())) {
								sourceNextSiblingNode.insertBeforeElement(nodeXML);
							} else {
								sourceParent.insertBeforeTail(nodeXML);
							}
						} else {
							sourceParent.insertBeforeTail(nodeXML);
						}
					}
				} else {
					//如果父节点在源代码中不存在，则直接暴力的插入目标实体层的节点
					GOTNode targetPrevSiblingNode = child.getPrevSiblingNode();
					if(targetPrevSiblingNode != null) {
						GOTNode sourcePrevSiblingNode = sourceNode.selectSingleNode(String.format(format, targetPrevSiblingNode.getNodeType(), targetPrevSiblingNode.getId()));
						if(sourcePrevSiblingNode != null) {
							sourcePrevSiblingNode.insertAfterElement(nodeXML);
						} else {
							GOTNode targetNextSiblingNode = child.getNextSiblingNode();
							if(targetNextSiblingNode != null) {
								GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
								if(sourceNextSiblingNode != null) {
									sourceNextSiblingNode.insertBeforeElement(nodeXML);
								} else {
									sourceNode.insertBeforeTail(nodeXML);
								}
							} else {
								sourceNode.insertBeforeTail(nodeXML);
							}
						}
					} else {
						GOTNode targetNextSiblingNode = child.getNextSiblingNode();
						if(targetNextSiblingNode != null) {
							GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
							if(sourceNextSiblingNode != null) {
								sourceNextSiblingNode.insertBeforeElement(nodeXML);
							} else {
								sourceNode.insertBeforeTail(nodeXML);
							}
						} else {
							sourceNode.insertBeforeTail(nodeXML);
						}
					}
				}
				
				sourceEntity.applyModifier();
			}
		}
		
		//创建层级比当前工程高的节点在源代码中不存在的情况暴力的拖拽过来
		GOTNode nodeClone = entityClone.selectSingleNode(nodeXPath);
		String format = ".//*[@id='%s']";
		for (String nodeId : nodeIds) {
			GOTNode node = nodeClone.selectSingleNode(String.format(format, nodeId));
			if(LayerUtils.isUpperLayer(targetGOT.getTopLayerDefination().getLayerName(), node.getCreatedLayer(), true, false)) {
				if(sourceEntity.selectSingleNode(String.format(format, nodeId)) == null) {
					sourceNode = sourceEntity.selectSingleNode(nodeXPath);
					
					GOTNode prevSiblingNode = node.getPrevSiblingNode();
					GOTNode nextSiblingNode = node.getNextSiblingNode();
					GOTNode parentNode = node.getParent();
					if(prevSiblingNode != null && sourceNode.selectSingleNode(String.format(format, prevSiblingNode.getId())) != null) {
						GOTNode sourcePrevSiblingNode = sourceNode.selectSingleNode(String.format(format, prevSiblingNode.getId()));
						sourcePrevSiblingNode.insertAfterElement(node.getNodeContent());
					} else if(nextSiblingNode != null && sourceNode.selectSingleNode(String.format(format, nextSiblingNode.getId())) != null) {
						GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, nextSiblingNode.getId()));
						sourceNextSiblingNode.insertBeforeElement(node.getNodeContent());
					} else if(parentNode != null && sourceNode.selectSingleNode(String.format(format, parentNode.getId())) != null) {
						GOTNode sourceParentNode = sourceNode.selectSingleNode(String.format(format, parentNode.getId()));
						sourceParentNode.insertBeforeTail(node.getNodeContent());
					} else {
						sourceNode.insertBeforeTail(node.getNodeContent());
					}
					
					sourceEntity.applyModifier();
				}
			} else {
				//创建层级不高则不进行处理
			}
		}
		
		
		//源代码中存在的节点目标层也存在，以目标层为准进行移动整理，否则后续覆盖很麻烦。
		nodeClone = sourceEntity.clone();
		// Pass four iterates a fresh clone, so the node list stays fixed while the live entity is
		// rewritten. A node found at a different XPath in the target is moved only when its source
		// XPath equals its XPath in originalTargetGOT. It is then removed and reinserted using the
		// same anchors as pass two.
		childNodes = nodeClone.getChildNodeBFS(true);
		for (GOTNode child : childNodes) {
			format = ".//%s[@id='%s']";
			GOTNode targetChild = targetNode.selectSingleNode(String.format(format, child.getNodeType(), child.getId()));
			if(targetChild != null 
					&& !child.getEntityXPath().equals(targetChild.getEntityXPath())) {
				String nodeXML = child.getNodeContent();
				
				//只有节点在源代码中的位置与原目标层中的位置一致时，才按目标层的位置进行移动
				GOTEntity transitionEntity = originalTargetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
				GOTNode transitionChild = transitionEntity.getChildNode(child.getId());
				if(transitionChild != null 
						&& child.getEntityXPath().equals(transitionChild.getEntityXPath())) {
					sourceNode = sourceEntity.selectSingleNode(nodeXPath);
					//先删除源代码中的该节点，再按目标层的位置重新插入
					GOTNode sourceChild = sourceNode.selectSingleNode(String.format(format, child.getNodeType(), child.getId()));
					if(sourceChild != null) {
						sourceChild.remove();
					}
					
					GOTNode targetParent = targetChild.getParent();
					GOTNode sourceParent = sourceEntity.getChildNode(targetParent.getId());
					//如果位置改变了则插入源代码相应的位置
					GOTNode targetPrevSiblingNode = targetChild.getPrevSiblingNode();
					if(targetPrevSiblingNode != null) {
						GOTNode sourcePrevSiblingNode = sourceNode.selectSingleNode(String.format(format, targetPrevSiblingNode.getNodeType(), targetPrevSiblingNode.getId()));
						if(sourcePrevSiblingNode != null && targetParent.getId().equals(sourcePrevSiblingNode.getParent().getId())) {
							sourcePrevSiblingNode.insertAfterElement(nodeXML);
						} else {
							GOTNode targetNextSiblingNode = targetChild.getNextSiblingNode();
							if(targetNextSiblingNode != null) {
								GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
								if(sourceNextSiblingNode != null && targetParent.getId().equals(sourceNextSiblingNode.getParent().getId())) {
									sourceNextSiblingNode.insertBeforeElement(nodeXML);
								} else {
									sourceParent.insertBeforeTail(nodeXML);
								}
							} else {
								sourceParent.insertBeforeTail(nodeXML);
							}
						}
					} else {
						GOTNode targetNextSiblingNode = targetChild.getNextSiblingNode();
						if(targetNextSiblingNode != null) {
							GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
							if(sourceNextSiblingNode != null && targetParent.getId().equals(sourceNextSiblingNode.getParent().getId())) {
								sourceNextSiblingNode.insertBeforeElement(nodeXML);
							} else {
								sourceParent.insertBeforeTail(nodeXML);
							}
						} else {
							sourceParent.insertBeforeTail(nodeXML);
						}
					}
					
					sourceEntity.applyModifier();
				}
			}
		}
		
	}
	
	/**
	 * Decides whether a node's created layer is source-deployed. The layer names app, plg and ext
	 * are looked up as a solution, solution plugin or solution extension named by the entity id up
	 * to its last dot; an id pkg.mod.Item gives pkg.mod. Any other name is looked up as a layer,
	 * and a missing definition gives false. For those three names the entity id must contain a
	 * dot, or substring throws.
	 */
	private boolean isCreatedLayerSource(GOTModel got, GOTNode node) throws VTDException {
		String createdLayer = node.getCreatedLayer();
		GOTEntity entity = node.getEntity();
		if("app".equals(createdLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionDefinition solutionDefinition = got.getSolutionDefinition(solutionName);
			if(solutionDefinition != null && solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
				return true;
			} else {
				return false;
			}
		} else if("plg".equals(createdLayer)) {
			String solutionPluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionPluginDefinition solutionPluginDefinition = got.getSolutionPluginDefinition(solutionPluginName);
			if(solutionPluginDefinition != null && solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
				return true;
			} else {
				return false;
			}
		} else if("ext".equals(createdLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionExtensionDefinition solutionExtensionDefinition = got.getSolutionExtensionDefinition(solutionName);
			if(solutionExtensionDefinition != null && solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
				return true;
			} else {
				return false;
			}
		} else {
			LayerDefination layerDefination = got.getLayerDefination(createdLayer);
			if(layerDefination != null && layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Applies the same rule as isCreatedLayerSource to the node's modified layer. The apply
	 * methods call it to decide whether the source copy may be edited.
	 */
	private boolean isModifiedLayerSource(GOTModel got, GOTNode node) throws VTDException {
		String modifiedLayer = node.getModifiedLayer();
		GOTEntity entity = node.getEntity();
		if("app".equals(modifiedLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionDefinition solutionDefinition = got.getSolutionDefinition(solutionName);
			if(solutionDefinition != null && solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
				return true;
			} else {
				return false;
			}
		} else if("plg".equals(modifiedLayer)) {
			String solutionPluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionPluginDefinition solutionPluginDefinition = got.getSolutionPluginDefinition(solutionPluginName);
			if(solutionPluginDefinition != null && solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
				return true;
			} else {
				return false;
			}
		} else if("ext".equals(modifiedLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionExtensionDefinition solutionExtensionDefinition = got.getSolutionExtensionDefinition(solutionName);
			if(solutionExtensionDefinition != null && solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
				return true;
			} else {
				return false;
			}
		} else {
			LayerDefination layerDefination = got.getLayerDefination(modifiedLayer);
			if(layerDefination != null && layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Uses the same lookups as isModifiedLayerSource but returns true whenever a definition
	 * exists, whatever its deployment mode. Called with the target model, it is the fallback that
	 * lets a change stand when its layer is defined there but is not source-deployed.
	 */
	private boolean existModifiedLayer(GOTModel got, GOTNode node) throws VTDException {
		String modifiedLayer = node.getModifiedLayer();
		GOTEntity entity = node.getEntity();
		if("app".equals(modifiedLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionDefinition solutionDefinition = got.getSolutionDefinition(solutionName);
			if(solutionDefinition != null) {
				return true;
			} else {
				return false;
			}
		} else if("plg".equals(modifiedLayer)) {
			String solutionPluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionPluginDefinition solutionPluginDefinition = got.getSolutionPluginDefinition(solutionPluginName);
			if(solutionPluginDefinition != null) {
				return true;
			} else {
				return false;
			}
		} else if("ext".equals(modifiedLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionExtensionDefinition solutionExtensionDefinition = got.getSolutionExtensionDefinition(solutionName);
			if(solutionExtensionDefinition != null) {
				return true;
			} else {
				return false;
			}
		} else {
			LayerDefination layerDefination = got.getLayerDefination(modifiedLayer);
			if(layerDefination != null) {
				return true;
			} else {
				return false;
			}
		}
	}
}
