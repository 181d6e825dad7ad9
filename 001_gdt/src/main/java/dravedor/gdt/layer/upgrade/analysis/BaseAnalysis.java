/*
 * Compares the definitions of one entity type across three metadata models and reports what an
 * upgrade would change, as dom4j Item elements marked Must, Notify or Cannot. analysis first runs
 * a forward pass over the target model's entities to find additions, renames and property changes.
 * It then runs a backward pass over the source model's entities to find deletions, each allowed or
 * blocked by references. The original target model serves as a baseline that shows whether the
 * source side changed a value. Decisions depend on layer levels compared with the target's top
 * layer, and on each layer's deployment mode. Subclasses supply the entity type and optional
 * hooks, and the progress monitor receives one aggregated element per entity that has items.
 */
package dravedor.gdt.layer.upgrade.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.layer.upgrade.GOTModel;
import dravedor.gdt.layer.upgrade.ProgressMonitor;
import dravedor.gdt.layer.upgrade.modify.ModifyLevel;
import dravedor.gdt.layer.upgrade.modify.ModifyType;
import dravedor.gdt.layer.upgrade.node.GOTEntity;
import dravedor.gdt.layer.upgrade.node.GOTNode;
import dravedor.gdt.layer.upgrade.node.GOTProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class BaseAnalysis implements Analysis{

	/**
	 * The logger is created per instance with getClass(), so log lines are attributed to the
	 * concrete subclass rather than to BaseAnalysis.
	 */
	protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * These audit-stamp property names are skipped by the first loop of analysisProperty, so a
	 * difference in them never yields an item. The property-deletion loop at the end of
	 * analysisProperty does not consult this list, so an audit property present only in the source
	 * node is still reported as deleted.
	 */
	private static List<String> ignoreAnalysisPropertys=Arrays.asList(
			"CreatedDate","CreatedTime","CreatedBy","ModifiedDate","ModifiedTime","ModifiedBy"
			);
	
	/**
	 * This is the model that target entities are compared against. Forward analysis looks up each
	 * target entity here by id and by name, and backward analysis iterates its entities. Layer
	 * levels, deployment modes and reference lookups are all read from this model.
	 */
	protected GOTModel sourceGOT;
	/**
	 * This model supplies the new definitions, and forward analysis iterates its entities. Its
	 * getTopLayerLevel is the threshold used throughout: source layers at or below it are treated
	 * one way, layers above it another.
	 */
	protected GOTModel targetGOT;
	
	/**
	 * This is the baseline, called the transition layer in the code. analysisEntityNode and
	 * analysisInnerNode fetch from it the entity or node with the source's id and pass it to
	 * analysisProperty. When a source value equals the baseline value, the source side is taken as
	 * unchanged. The lookups expect this model to hold that id.
	 */
	protected GOTModel originalTargetGOT;
	
	/**
	 * The three models are stored as passed in, with no null check. Each analysis method
	 * dereferences them later.
	 */
	public BaseAnalysis(GOTModel source,GOTModel target,GOTModel originalTarget){
		this.sourceGOT=source;
		this.targetGOT=target;
		this.originalTargetGOT=originalTarget;
	}
	
	@Override
	public final void analysis(ProgressMonitor progressMonitor) {
		EntityType entityType=getSupportEntityType();
		//正向分析
		forwardAnalysis(targetGOT.getEntitys(entityType).values(), progressMonitor);
		//反向分析 
		backwardAnalysis(sourceGOT.getEntitys(entityType).values(),progressMonitor);
	}
	
	/**
	 * Each target entity is collected into added, renamed or property-change items. An aggregated
	 * element is reported only when at least one item was produced, so unchanged entities report
	 * nothing. Progress advances by one per target entity whether or not anything is reported.
	 */
	private void forwardAnalysis(Collection<GOTEntity> entitys,ProgressMonitor progressMonitor){
		for (GOTEntity targetEntity : entitys) { //正向分析targetGOT中的实体
			
			progressMonitor.worked(1, String.format("正在分析%s【%s】...", targetEntity.getEntityType().name(),targetEntity.getName()));
			try{
				// analysisEntityNode returns a fresh ArrayList, and that is what allows the
				// following addAll to append the hook's items.
				List<Element> modifyItems=analysisEntityNode(targetEntity);
				// This is the same id lookup that analysisEntityNode performs internally. Here it
				// only decides whether the inner-modify hook runs, so an entity that exists only
				// in the target gets no inner-node analysis.
				GOTEntity sourceEntity=sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
				if(sourceEntity!=null){ //只有低层存在，才分析高层的属性修改
					modifyItems.addAll(analysisEntityInnerModify(sourceEntity, targetEntity));
				}
				
				if(modifyItems.size()>0){
					Element entityResult=aggregationEntityResult(targetEntity, modifyItems);
					progressMonitor.reportResult(entityResult);
				}
			}catch(VTDException ex){
				// A VTDException on one entity is logged and that entity yields no result; the
				// loop continues with the next entity. Other exceptions are not caught here. That
				// includes the unchecked ERPException that analysisInnerNode can throw, which ends
				// the whole analysis.
				log.warn(String.format("分析%s实体%s错误",targetEntity.getEntityType().name(),targetEntity.getId()), ex);
			}
		}
	}
	/**
	 * Source entities are walked to find ones the target deleted, and to let the inner-delete hook
	 * compare entities that both models contain. Entities are first filtered by the layer they
	 * were created in. A filtered entity neither advances progress nor produces items.
	 */
	private void backwardAnalysis(Collection<GOTEntity> entitys,ProgressMonitor progressMonitor) {
		for (GOTEntity sourceEntity : entitys) { //反向分析sourceGOT中的实体
			try{
				// Entities created in the "ent" layer are never analysed in the backward pass.
				if("ent".equals(sourceEntity.getCreatedLayer())){
					continue;
				}
				// The entity's creating layer must also be defined in the target model, otherwise
				// the entity is skipped.
				if(targetGOT.getLayerDefination(sourceEntity.getCreatedLayer())==null){
					continue;
				}
				if("app".equals(sourceEntity.getCreatedLayer())){
					// For the app, plg and ext layers, the entity id is cut at its last dot, and
					// the prefix must name a solution, plugin or solution extension defined in the
					// target. For example, id a.b.Customer gives prefix a.b. Entities from other
					// layers pass without this check.
					String solutionName=sourceEntity.getId().substring(0, sourceEntity.getId().lastIndexOf("."));
					if(targetGOT.getSolutionDefinition(solutionName)==null){
						continue;
					}
				}else if("plg".equals(sourceEntity.getCreatedLayer())){
					String pluginName=sourceEntity.getId().substring(0, sourceEntity.getId().lastIndexOf("."));
					if(targetGOT.getSolutionPluginDefinition(pluginName)==null){
						continue;
					}
				}else if("ext".equals(sourceEntity.getCreatedLayer())){
					String solutionName=sourceEntity.getId().substring(0, sourceEntity.getId().lastIndexOf("."));
					if(targetGOT.getSolutionExtensionDefinition(solutionName)==null){
						continue;
					}
				}
				// Progress is advanced only after the filters, so the backward pass counts
				// analysed entities only.
				progressMonitor.worked(1, String.format("正在反向分析%s【%s】...", sourceEntity.getEntityType().name(),sourceEntity.getName()));
			
				// analysisReverseEntityNode handles the deletion case and yields items only when
				// the target lacks the entity, or an empty list when the source entity was created
				// above the target's top layer.
				List<Element> modifyItems=analysisReverseEntityNode(sourceEntity);
				
				// When the entity still exists in the target, the inner-delete hook looks for
				// removed inner nodes. Its items are appended after any items from
				// analysisReverseEntityNode.
				GOTEntity targetEntity=targetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
				if(targetEntity!=null){
					modifyItems.addAll(analysisEntityInnerDelete(sourceEntity,targetEntity));
				}
				
				if(modifyItems.size()>0){
					Element entityResult=aggregationEntityResult(sourceEntity, modifyItems);
					progressMonitor.reportResult(entityResult);
				}
			}catch(VTDException ex){
				// The same handling as in the forward pass applies: a VTDException skips only this
				// source entity and is logged with its type and id.
				log.warn(String.format("分析%s实体%s错误",sourceEntity.getEntityType().name(),sourceEntity.getId()), ex);
			}
		}
	}
	/**
	 * This hook is for subclasses; the default adds nothing. forwardAnalysis calls it only when an
	 * entity with the same id exists in both models, and passes the source entity first and the
	 * target second. An override may use analysisInnerNode for each target inner node.
	 */
	protected List<Element> analysisEntityInnerModify(GOTEntity sourceEntity,GOTEntity targetEntity) throws VTDException{
		return Collections.emptyList();
	}
	
	/**
	 * This hook is for subclasses; the default adds nothing. backwardAnalysis calls it only when
	 * the source entity passed the layer filters and the target still has an entity with that id.
	 * An override may use analysisReverseInnerNode for each source inner node.
	 */
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity,GOTEntity targetEntity) throws VTDException{
		return Collections.emptyList();
	}
	/**
	 * 获取支持的实体类型
	 */
	protected abstract EntityType getSupportEntityType() ;
	
	
	/**
	 * Builds the entity-level items for one target entity: at most one rename or add item,
	 * followed by the property differences from analysisProperty. Each item's level later decides
	 * its select flag in createModifyItem. No item is produced when the id matches, the name
	 * matches and the properties agree.
	 */
	private List<Element> analysisEntityNode(GOTEntity targetEntity) throws VTDException{
			List<Element> modifyItems =new ArrayList<Element>();
			
			//查找对应的低层实体节点
			GOTEntity sourceEntity= sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
			// When the entity is matched by id, the name is checked first, and then the properties
			// are compared against the source and the baseline.
			if(sourceEntity!=null){
				// Names are compared only for entities matched by id. An entity whose id changed
				// is handled in the else branch by a name lookup.
				if(!targetEntity.getName().equals(sourceEntity.getName())){ //名称修改
					GOTEntity entity= sourceGOT.getEntityByName(targetEntity.getEntityType(), targetEntity.getName());
					// A name conflict exists when another source entity with a different id
					// already carries the new name, and isSourceDeployment holds for that entity's
					// created layer. The result is a Cannot item. A hit with the same id is not a
					// conflict.
					if(entity!=null && !entity.getId().equals(targetEntity.getId()) && sourceGOT.isSourceDeployment(entity.getCreatedLayer(), entity.getId())){ 
						//如果存在其他同名实体则导致冲突
						Element modifyItem=createModifyItem(ModifyType.Entity_Rename, ModifyLevel.Cannot, sourceEntity.getEntityType().name(), 
								sourceEntity.getId(), null, String.format("%s【%s】实体名称修改【%s-->%s】,与当前层实体重名，无法升级", sourceEntity.getEntityType().name(),sourceEntity.getName(),sourceEntity.getName(),targetEntity.getName()));
						modifyItems.add(modifyItem);
					}else {
						// With no name clash, the level depends on where the source entity was
						// last modified. When isSourceDeployment holds for that layer, only Source
						// deployment mode gives Must and any other mode gives Cannot. When it does
						// not hold, the rename is Must.
						if(sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity.getId())){
							if(sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode()==LayerDeploymentMode.Source){
								Element modifyItem=createModifyItem(ModifyType.Entity_Rename, ModifyLevel.Must, sourceEntity.getEntityType().name(), 
										sourceEntity.getId(), null, String.format("%s【%s】实体名称修改【%s-->%s】", sourceEntity.getEntityType().name(),sourceEntity.getName(),sourceEntity.getName(),targetEntity.getName()));
								modifyItems.add(modifyItem);
							}else{
								Element modifyItem=createModifyItem(ModifyType.Entity_Rename, ModifyLevel.Cannot, sourceEntity.getEntityType().name(), 
										sourceEntity.getId(), null, String.format("%s【%s】实体名称修改【%s-->%s】,与当前层实体重名，无法升级", sourceEntity.getEntityType().name(),sourceEntity.getName(),sourceEntity.getName(),targetEntity.getName()));
								modifyItems.add(modifyItem);
							}
						}else{
							Element modifyItem=createModifyItem(ModifyType.Entity_Rename, ModifyLevel.Must, sourceEntity.getEntityType().name(), 
									sourceEntity.getId(), null, String.format("%s【%s】实体名称修改【%s-->%s】", sourceEntity.getEntityType().name(),sourceEntity.getName(),sourceEntity.getName(),targetEntity.getName()));
							modifyItems.add(modifyItem);
						}
					}
				}
				// The baseline entity with the same id is fetched from the original target model.
				// One entity can yield both a rename item and property items, because this
				// comparison runs whether or not the name changed.
				GOTEntity transitionEntity=originalTargetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
				modifyItems.addAll(analysisProperty(targetEntity, sourceEntity, transitionEntity));
			
			}else {//有可能id修改，需要检测name修改
				// With no id match, the entity is looked up by the target's name. A hit means an
				// entity with another id already holds this name in the source.
				sourceEntity= sourceGOT.getEntityByName(targetEntity.getEntityType(), targetEntity.getName());
				if(sourceEntity!=null){ //同名的实体已存在
					// The clash blocks the add (Cannot) only when isSourceDeployment holds for the
					// existing entity's modified layer. Otherwise the add is still Must.
					if(sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity.getId())){
						Element modifyItem=createModifyItem(ModifyType.Entity_Add, ModifyLevel.Cannot, targetEntity.getEntityType().name(), 
								targetEntity.getId(), null, String.format("【%s】层新增%s【 %s】实体节点，与当前实体节点重名，无法升级", targetEntity.getModifiedLayer(),targetEntity.getEntityType().name(),targetEntity.getName()));
						modifyItems.add(modifyItem);
					}else{
						Element modifyItem=createModifyItem(ModifyType.Entity_Add, ModifyLevel.Must, targetEntity.getEntityType().name(), 
								targetEntity.getId(), null, String.format("【%s】层新增%s【 %s】实体节点", targetEntity.getModifiedLayer(),targetEntity.getEntityType().name(),targetEntity.getName()));
						modifyItems.add(modifyItem);
					}
				}else{
					// When the source has neither this id nor this name, the target entity is a
					// plain addition.
					Element modifyItem=createModifyItem(ModifyType.Entity_Add, ModifyLevel.Must, targetEntity.getEntityType().name(), 
							targetEntity.getId(), null, String.format("【%s】层新增%s【 %s】实体节点", targetEntity.getModifiedLayer(),targetEntity.getEntityType().name(),targetEntity.getName()));
					modifyItems.add(modifyItem);
				}
			}
		return modifyItems;
	}
	
	/**
	 * This is the inner-node counterpart of analysisEntityNode and is not called inside this
	 * class. It requires the node's entity to exist in the source by id, because sourceEntity is
	 * used without a null check. It produces Enum value clashes, a rename item with property
	 * differences, or an add item.
	 */
	protected List<Element> analysisInnerNode(GOTNode targetNode) throws VTDException{
			List<Element> modifyItems =new ArrayList<Element>();
			
			GOTEntity targetEntity=targetNode.getEntity();
			
			//获取对应的实体
			GOTEntity sourceEntity= sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
			//对应的实体节点
			GOTNode sourceNode=sourceEntity.selectSingleNode(targetNode.getEntityXPath());
			// A FormItem that is not found at its own path is searched by id at any depth under
			// the source entity, so a FormItem located elsewhere in the tree still matches.
			if(sourceNode==null && "FormItem".equals(targetNode.getNodeType())){
				sourceNode=sourceEntity.selectSingleNode(String.format(".//FormItem[@id='%s']", targetNode.getId()));
			}
			
			/**
			 * 实体分析的枚举项Value重复
			 */
			if("EnumItem".equals(targetNode.getNodeType())){
				// For an EnumItem, each source EnumItem is scanned, and only one with an equal
				// Value text and a different id counts as a clash. For example, target item A with
				// Value "2" clashes with source item B with Value "2", but not with source item A.
				for(GOTNode node: sourceEntity.selectNodes("./EnumItem")){
					if(!(targetNode.getProperty("Value").getValue().equals(node.getProperty("Value").getValue()) && !targetNode.getId().equals(node.getId()))){
						continue;
					}
					//目标Value属性值与源已存在的EnumItem的属性值相同
					if(!sourceGOT.isSourceDeployment(node.getModifiedLayer(), sourceEntity.getId())){
						continue;
					}
					Element modifyItem;
					// Each clash adds its own Cannot item, so several source items sharing the
					// value give several items. The item points at the matched source node when
					// one exists, and otherwise at the new target node.
					if(sourceNode!=null){ //目标EnumItem节点的属性同源实体下已存在的某个EnumItem的属性值相同；
						modifyItem=createModifyItem(ModifyType.InnerNode_Property_Value,ModifyLevel.Cannot,sourceNode.getNodeType(),sourceNode.getId(),null,
								String.format("Enum【%s】实体EnumItem【%s %s】内部节点Value值冲突，无法升级", sourceEntity.getName(),sourceNode.getName(),node.getName()));
					}else{
						//新增的EnumItem节点的属性同源实体下已存在的某个EnumItem的属性值相同；
						modifyItem=createModifyItem(ModifyType.InnerNode_Property_Value,ModifyLevel.Cannot,targetNode.getNodeType(),targetNode.getId(),null,
								String.format("Enum【%s】实体新增EnumItem【%s】与EnumItem【%s】属性Value值冲突，无法升级", sourceEntity.getName(),targetNode.getName(),node.getName()));
					}
					
					modifyItems.add(modifyItem);
				}
			
			}
			
			// For a matched node, the name is checked, and then the properties are compared with
			// those of the baseline node.
			if(sourceNode!=null){ //比较内部节点的不同
				if(!targetNode.getName().equals(sourceNode.getName())){ //名称变化
					//获取相同节点类型，相同父节点下相同名称的节点
					GOTNode node=sourceEntity.selectSingleNode(String.format("%s/%s[@name='%s']", 
							targetNode.getParent().getEntityXPath(),targetNode.getNodeType(),targetNode.getName())
					);
					
					// A rename conflicts only when a different source node of the same type, under
					// the same parent, already has the new name. isSourceDeployment must also hold
					// for both that node's created layer and the entity's modified layer. In any
					// other case the rename is Must.
					if(node!=null && !node.getId().equals(sourceNode.getId()) &&
							sourceGOT.isSourceDeployment(node.getCreatedLayer(), sourceEntity.getId()) &&
							sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity.getId())){ //目标节点与以前存在的节点名称冲突
						Element modifyItem=createModifyItem(ModifyType.InnerNode_Rename, ModifyLevel.Cannot, sourceNode.getNodeType(), 
								sourceNode.getId(),null, String.format("%s【%s】实体%s【%s】内部节点名称修改【%s-->%s】,与当前新建的实体节点【%s】重名,无法升级!",
										sourceEntity.getEntityType().name(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceNode.getName(),targetNode.getName(),node.getId()));
						modifyItems.add(modifyItem);
					}else{
						Element modifyItem=createModifyItem(ModifyType.InnerNode_Rename, ModifyLevel.Must, sourceNode.getNodeType(), 
								sourceNode.getId(),null,String.format("%s【%s】实体%s【%s】内部节点名称修改【%s-->%s】",
										sourceEntity.getEntityType().name(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceNode.getName(),targetNode.getName()));
						modifyItems.add(modifyItem);
					}
				}
				//获取对应的过渡层实体
				GOTEntity transitionEntity=originalTargetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
				//获取对应的过渡层实体节点
				GOTNode transitionNode=transitionEntity.selectSingleNode(sourceNode.getEntityXPath());
				// The FormItem fallback in the baseline uses an absolute path under the form's
				// Design section. That is narrower than the any-depth search used on the source
				// entity.
				if(transitionNode==null && "FormItem".equals(sourceNode.getNodeType())){
					transitionNode=transitionEntity.selectSingleNode(String.format("/Form[@id='%s']/FormDesign[@name='Design']//FormItem[@id='%s']", sourceEntity.getId(),sourceNode.getId()));
				}
				// A missing baseline node is fatal. ERPException is unchecked here, since the
				// method declares only VTDException, so the VTDException handlers in the analysis
				// loops do not catch it. The message carries the source path that failed.
				if(transitionNode==null){
					throw new ERPException(String.format("%s【%s】过渡层中未找到%s【%s %s】对应节点【%s】",
							targetEntity.getEntityType().name(),targetEntity.getName(),targetNode.getNodeType(),targetNode.getId(),targetNode.getName(),sourceNode.getEntityXPath()));
				}
				
				// Property items for the node follow any rename item, so a renamed node can also
				// report its property changes.
				modifyItems.addAll(analysisProperty(targetNode, sourceNode, transitionNode));
			}else{ //有可能id修改，需要判断name修改
				//获取相同节点类型，相同父节点下相同名称的节点
				GOTNode node=sourceEntity.selectSingleNode(String.format("%s/%s[@name='%s']", 
						targetNode.getParent().getEntityXPath(),targetNode.getNodeType(),targetNode.getName())
				);
				//已存在与当前节点重名的高层创建的节点
				if(node!=null &&  
						(sourceGOT.getLayerLevel(node.getCreatedLayer()) > targetGOT.getTopLayerLevel()) &&
						(sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer()) > targetGOT.getTopLayerLevel())){
					// An unmatched node is blocked only when a same-named node of this type under
					// the same parent was created above the target's top layer and the entity was
					// also modified above it. This branch compares layer levels, whereas the
					// rename check uses isSourceDeployment.
					Element modifyItem=createModifyItem(ModifyType.InnerNode_Add,ModifyLevel.Cannot,targetNode.getNodeType(),targetNode.getId(),null,
							String.format("%s【%s】实体新增%s【%s】内部节点，且与当前层内部节点重名，无法升级!", 
									sourceEntity.getEntityType().name(),sourceEntity.getName(),targetNode.getNodeType(),targetNode.getName()));
					modifyItems.add(modifyItem);
					
				}else if("TableIndexItem".equals(targetNode.getNodeType())){
					//判断目标索引节点引用的字段是否与源的索引重复
					node= sourceEntity.selectSingleNode(String.format("%s/%s/Properties/Property[@innerid='%s']/Name[text()='Field']/../../..",
							targetNode.getParent().getEntityXPath(),targetNode.getNodeType(),targetNode.getProperty("Field").getAttributeValue("innerid")));
					// The XPath climbs from the Name element through Property and Properties back
					// to the index node. It finds a source index whose Field property has the same
					// innerid as the target index's Field. Only such an index with another id,
					// modified above the target's top layer, blocks the add; otherwise the add is
					// Must.
					if(node!=null && !node.getId().equals(targetNode.getId()) && sourceGOT.getLayerLevel(node.getModifiedLayer()) > targetGOT.getTopLayerLevel()){ //在高层修改的才有冲突
						Element modifyItem=createModifyItem(ModifyType.InnerNode_Add,ModifyLevel.Cannot,targetNode.getNodeType(),targetNode.getId(),null,
								String.format("%s【%s】实体新增%s【%s】内部节点，且与%s【%s %s】关联相同的TableField，无法升级!", 
										sourceEntity.getEntityType().name(),sourceEntity.getName(),targetNode.getNodeType(),targetNode.getName(),node.getNodeType(),node.getId()));
						modifyItems.add(modifyItem);
					}else{
						//生成修改提示
						Element modifyItem=createModifyItem(ModifyType.InnerNode_Add,ModifyLevel.Must,targetNode.getNodeType(),targetNode.getId(),null,
								String.format("%s【%s】实体新增%s【%s】内部节点", 
										sourceEntity.getEntityType().name(),sourceEntity.getName(),targetNode.getNodeType(),targetNode.getName()));
						modifyItems.add(modifyItem);
					}
				}
				else if(!("FormItem".equals(targetNode.getNodeType()) || //不分析表单控件及菜单项的新增
							"MenuRefMenu".equals(targetNode.getNodeType()) || 
							"MenuRefMenuItem".equals(targetNode.getNodeType()) || 
							"MenuSeperator".equals(targetNode.getNodeType())||
							"MenuSub".equals(targetNode.getNodeType())
						)){
					//其他的直接修改提示
					Element modifyItem=createModifyItem(ModifyType.InnerNode_Add,ModifyLevel.Must,targetNode.getNodeType(),targetNode.getId(),null,
							String.format("%s【%s】实体新增%s【%s】内部节点", 
									sourceEntity.getEntityType().name(),sourceEntity.getName(),targetNode.getNodeType(),targetNode.getName()));
					// Any other new node type gets a Must add item. A new FormItem, MenuRefMenu,
					// MenuRefMenuItem, MenuSeperator or MenuSub produces nothing, unless the
					// same-name clash above applies.
					modifyItems.add(modifyItem);
				}
			
				
			}
		
		// The list is empty when the node matches without changes, or when it is a new form or
		// menu node with no clash.
		return modifyItems;
	}
	
	/**
	 * Compares one node's properties across three models: the target (new), the source (current)
	 * and the transition baseline. A differing value is classified by whether the source still
	 * equals the baseline, and the attribute maps are then compared the same way. A property found
	 * only in the target becomes an Add item, and one found only in the source becomes a Delete
	 * item.
	 */
	protected List<Element> analysisProperty(GOTNode targetNode,GOTNode sourceNode,GOTNode transitionNode)throws VTDException{
		List<Element> modifyItems =new ArrayList<Element>();
		
		//遍历目标节点的属性
		for(GOTProperty targetProperty:targetNode.getPropertys()){
      //忽略特殊属性，如：CreatedDate/CreatedTime等
      if(ignoreAnalysisPropertys.contains(targetProperty.getName())){
          continue;
      }
      // A property present in both nodes is compared by value and then by attributes. The layer
      // decisions below use the owning entity's modified layer, not the node's.
      if(sourceNode.hasProperty(targetProperty.getName())){
	      	GOTEntity sourceEntity=sourceNode.getEntity();
          GOTProperty sourceProperty=sourceNode.getProperty(targetProperty.getName());
          //属性在过渡层不存在,跳过检测
          GOTProperty transitionProperty=transitionNode.getProperty(targetProperty.getName());
          // A property missing from the baseline node is skipped entirely, attribute checks
          // included.
          if(transitionProperty==null){
              continue;
          }
          
          //属性值不同时才分析属性值
          if(targetProperty.getValue()!=sourceProperty.getValue() && 
              (targetProperty.getValue()==null || !targetProperty.getValue().equals(sourceProperty.getValue())) && 
              (sourceProperty.getValue()==null || !sourceProperty.getValue().equals(targetProperty.getValue())) ){
              //如果过渡层的属性值等于底层的属性值，则说明底层属性未修改，但目标层修改了属性
              if((sourceProperty.getValue() == transitionProperty.getValue()) || 
                  (sourceProperty.getValue()!=null && sourceProperty.getValue().equals(transitionProperty.getValue())) || 
                  (transitionProperty.getValue()!=null && transitionProperty.getValue().equals(sourceProperty.getValue())) ){
                  // The three-part test above is a null-safe inequality: two nulls, or equal
                  // strings, count as no difference. Within this block the source value equals the
                  // baseline, so only the target side changed it.
                  String description= sourceNode.isEntityNode()? String.format("%s【%s】实体【%s】属性值修改【%s-->%s】",
                      sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),sourceProperty.getValue(),targetProperty.getValue())
                      :String.format("%s【%s】实体%s【%s】内部节点【%s】属性值修改【%s-->%s】",
                      sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),sourceProperty.getValue(),targetProperty.getValue());
                  // The level depends on the deployment mode of the layer where the owning entity
                  // was last modified. Source mode gives Must, and other modes give Notify.
                  if(sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode()==LayerDeploymentMode.Source){
                      if((("DataType".equals(sourceNode.getNodeType())|| "TableField".equals(sourceNode.getNodeType())) && "StringSize".equals(sourceProperty.getName()))
                          || "NumOfDecimals".equals(sourceProperty.getName())){
                          //长度或小数位数变小时不提示
                          if(StringUtils.isNotBlank(targetProperty.getValue()) && StringUtils.isNotBlank(sourceProperty.getValue()) && 
                              Integer.parseInt(targetProperty.getValue())<Integer.parseInt(sourceProperty.getValue())){
                              // A shrink is not reported. This covers StringSize on DataType or
                              // TableField, or NumOfDecimals on any node, when both values are
                              // non-blank and the target is smaller. For example, with source and
                              // baseline at "50", a target of "30" gives no item and a target of
                              // "80" gives Must. Both values are parsed as decimal integers.
                              continue;
                          }
                      }
                      Element modifyItem= createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value, 
                          ModifyLevel.Must,sourceNode.getNodeType(),sourceNode.getId(),targetProperty.getName(), description);
                      modifyItems.add(modifyItem);
                  }else{
                      //非源层修改的只进行提醒
                      Element modifyItem= createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value, 
                          ModifyLevel.Notify,sourceNode.getNodeType(),sourceNode.getId(),targetProperty.getName(), description);
                      modifyItems.add(modifyItem);
                  }
                  // Once the value change is classified, continue skips the attribute comparison
                  // for this property.
                  continue;
              }
              //如果是表字段或数据类型，则StringSize/NumOfDecimals变大也是能升级
          	if(("DataType".equals(sourceNode.getNodeType())|| "TableField".equals(sourceNode.getNodeType()))&& 
                  ("StringSize".equals(sourceProperty.getName())||"NumOfDecimals".equals(sourceProperty.getName()))){
              
              	// At this point the source value differs from the baseline too, so both sides
              	// changed it. Only a grown StringSize or NumOfDecimals on a DataType or TableField
              	// is classified. Any other change falls through to the attribute checks with no
              	// value item.
              	boolean analysis=true;
              	if("TableField".equals(sourceNode.getNodeType())){
              		GOTProperty targetExtends=targetNode.getProperty("Extends");
              		GOTProperty sourceExtends=sourceNode.getProperty("Extends");
              		//新旧都有Extends时不分析长度
              		if(StringUtils.isNotBlank(targetExtends.getValue())&& StringUtils.isNotBlank(sourceExtends.getValue())){
              			// For a TableField, a non-blank Extends value in both target and source
              			// turns off the size classification.
              			analysis=false;
              		}
              	}
                if(analysis && StringUtils.isNotBlank(targetProperty.getValue()) && StringUtils.isNotBlank(sourceProperty.getValue()) && 
                      Integer.parseInt(targetProperty.getValue())>Integer.parseInt(sourceProperty.getValue())){ //长度更改
                  
                	// Example: baseline "40", source "50", target "60". The target is larger, so
                	// an item results. It is Cannot when the entity was modified above the
                	// target's top layer in a non-Source mode, and Must otherwise. A target of
                	// "45" yields no value item.
                	if((sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer())>targetGOT.getTopLayerLevel() //是否在高层变化
                    		&& (sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode()!=LayerDeploymentMode.Source)) ){
                		String description=sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性值修改【%s-->%s】, 由于%s【%s】在【%s】层修改，无法升级", 
                				sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),sourceProperty.getValue(),targetProperty.getValue(),
                            sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getModifiedLayer())
                        :String.format("%s【%s】实体%s【%s】内部节点【%s】属性值修改【%s-->%s】, 由于%s【%s】在【%s】层修改，无法升级", 
                        		sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),sourceProperty.getValue(),targetProperty.getValue(),
                        		sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getModifiedLayer());
                        Element modifyItem=createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value,ModifyLevel.Cannot, sourceNode.getNodeType(), 
                                sourceNode.getId(),targetProperty.getName(), description);
                        modifyItems.add(modifyItem);
                    }else{
                    	String description=sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性值修改【%s-->%s】", 
                				sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),sourceProperty.getValue(),targetProperty.getValue()):
                            String.format("%s【%s】实体%s【%s】内部节点【%s】属性值修改【%s-->%s】", 
                            		sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),sourceProperty.getValue(),targetProperty.getValue());
                        Element modifyItem=createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value,ModifyLevel.Must, sourceNode.getNodeType(), 
                                sourceNode.getId(),targetProperty.getName(), description);
                        modifyItems.add(modifyItem);
                       
                    }
                    // This continue runs only for a grown size. A size that did not grow falls
                    // through to the attribute checks.
                    continue;
              	}
          	}
          } 
          
          //遍历属性下的节点
          for(Map.Entry<String,String> targetAttribute:targetProperty.getAttributes().entrySet()){
          	//相同的属性
              if(sourceProperty.hasAttribute(targetAttribute.getKey())){
                  //属性值不等则认为属性需要修改
                  if(!targetAttribute.getValue().equals( 
                  	sourceProperty.getAttributeValue(targetAttribute.getKey()))){
                      //判断原属性值是否是过渡层的属性值
                      if(sourceProperty.getAttributeValue(targetAttribute.getKey()).equals(
                      	transitionProperty.getAttributeValue(targetAttribute.getKey()))){
                          // The attribute values differ and the source still matches the baseline,
                          // so only the target changed it. The result is Notify when the entity
                          // was last modified at or below the target's top layer, Must when above
                          // in Source mode, and Cannot when above in any other mode. The item's
                          // propertyName is the property's name, not the attribute key.
                          if(sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer())<=targetGOT.getTopLayerLevel()){
                              //低层修改只进行提醒
                              String description=sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性在【%s】层修改",
                                  sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer())
                                  :String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
                                  sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer());
                              Element modifyItem=createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value,ModifyLevel.Notify, sourceNode.getNodeType(), 
                                sourceNode.getId(),targetProperty.getName(), description);
                              modifyItems.add(modifyItem);
                          }else if(sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode()==LayerDeploymentMode.Source){
                          	 String description=sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性值在【%s】层修改", 
                          	 		sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer())
 	                            :String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改", 
 	                            		sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer());
                              Element modifyItem=createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value,ModifyLevel.Must, sourceNode.getNodeType(), 
                                sourceNode.getId(),targetProperty.getName(), description);
	                            modifyItems.add(modifyItem);
                          }else{
	                            //高层非源层修改的属性，无法升级
	                            String description= sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级", 
	                            		sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer(),sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getModifiedLayer())
	                            		:String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级", 
	                            		sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer(),sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getModifiedLayer());
	                            Element modifyItem= createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value, 
	                            ModifyLevel.Cannot,sourceNode.getNodeType(),sourceNode.getId(),targetProperty.getName(), description);
		                        modifyItems.add(modifyItem);
                          	
                          }
                      }else{
                      		// The source attribute differs from the baseline as well. Only a
                      		// non-Source layer above the target's top layer gives Cannot; every
                      		// other case is Must.
                      		if(sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode()!=LayerDeploymentMode.Source && 
                          	 sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer())>targetGOT.getTopLayerLevel()){
                          
                          String description= sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
                          		sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer(),sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getModifiedLayer())
                          		:String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
                          		sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer(),sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getModifiedLayer());
                          Element modifyItem= createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value, 
                          	ModifyLevel.Cannot,sourceNode.getNodeType(),sourceNode.getId(),targetProperty.getName(), description);
                          modifyItems.add(modifyItem);
                      	}else {
	                        String description= sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性值在【%s】层修改",
	                            sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer())
	                            :String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
	                            sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer());
		                        Element modifyItem= createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value, 
		                            ModifyLevel.Must,sourceNode.getNodeType(),sourceNode.getId(),targetProperty.getName(), description);
		                        modifyItems.add(modifyItem);
                      	}
                          
                      }
                  }
                  
              }else{
                  //源属性中不存在该属性
                  if(sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer())>targetGOT.getTopLayerLevel()){ //高层修改
                      // The attribute exists in the target but not in the source property. Above
                      // the top layer, a non-Source mode gives Cannot and Source mode gives Must.
                      // At or below the top layer the result is Notify.
                      if(sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode()!=LayerDeploymentMode.Source){
                      	String description= sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级", 
                      			sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer(),sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getModifiedLayer())
                      			:String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级", 
                      			sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer(),sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getModifiedLayer());
	                      Element modifyItem= createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value, 
	                      	ModifyLevel.Cannot,sourceNode.getNodeType(),sourceNode.getId(),targetProperty.getName(), description);
	                      modifyItems.add(modifyItem);
                      }else{
                      	String description= sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性值在【%s】层修改",
                      			sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer())
                      			:String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
                      			sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer());
                      Element modifyItem= createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value, 
                      	ModifyLevel.Must,sourceNode.getNodeType(),sourceNode.getId(),targetProperty.getName(), description);
	                      modifyItems.add(modifyItem);
                      }
                   
                  }else if(sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer())<= targetGOT.getTopLayerLevel()){ //提示低层属性修改
                      String description= sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性在【%s】层修改",
                              sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer())
                              :String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
                              sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer());
	                      Element modifyItem= createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value, 
	                          ModifyLevel.Notify,sourceNode.getNodeType(),sourceNode.getId(),targetProperty.getName(), description );
		                  modifyItems.add(modifyItem);
                  }
                  
              }
          }
          //判断目标属性中的属性是否有删除
          for(Map.Entry<String,String> sourceAttribute:sourceProperty.getAttributes().entrySet()){
              // An attribute removed in the target is reported only if the baseline has it with
              // the same value as the source, meaning the source did not touch it. The levels
              // follow the same Notify, Must and Cannot split. Otherwise nothing is reported.
              if(!targetProperty.hasAttribute(sourceAttribute.getKey())){
                  //属性删除
                  if(transitionProperty.hasAttribute(sourceAttribute.getKey())){
                      //在目标过渡属性下有，说明是低层的属性删除
                      if(transitionProperty.getAttributeValue(sourceAttribute.getKey()).equals(
                              sourceAttribute.getValue())){
	                      //低层修改的属性则提示修改、高层修改的属性则按部署方式处理
	                      if(sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer())<= targetGOT.getTopLayerLevel()){
		                      String description= sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性在【%s】层修改",
		                              sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer())
		                              :String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
		                              sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer());
		                      Element modifyItem= createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value, 
		                              ModifyLevel.Notify,sourceNode.getNodeType(),sourceNode.getId(),targetProperty.getName(), description);
		                      modifyItems.add(modifyItem);
	                      }else {
	                      	if(sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer()).getDeploymentMode()==LayerDeploymentMode.Source){
	                      		String description= sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性值在【%s】层修改",
		                              sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer())
		                              :String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改",
		                              sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer());
			                      Element modifyItem= createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value, 
			                              ModifyLevel.Must,sourceNode.getNodeType(),sourceNode.getId(),targetProperty.getName(), description);
			                      modifyItems.add(modifyItem);
	                      	}else{
			                      String description= sourceNode.isEntityNode()?String.format("%s【%s】实体【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
			                              sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer(),sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getModifiedLayer())
			                              :String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
			                              sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName(),targetNode.getModifiedLayer(),sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getModifiedLayer());
			                      Element modifyItem= createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Value:ModifyType.InnerNode_Property_Value, 
		                          	ModifyLevel.Cannot,sourceNode.getNodeType(),sourceNode.getId(),targetProperty.getName(), description);
                            modifyItems.add(modifyItem);
	                      	}
	                      }
                      }
                  }
              }
          }
          
      }else{
          //源节点不存在该属性，属性增加
          Element modifyItem=createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Add:ModifyType.InnerNode_Property_Add,
              ModifyLevel.Must,sourceNode.getNodeType(),sourceNode.getId(),targetProperty.getName(), String.format("【%s %s】节点增加【%s】属性", sourceNode.getNodeType(),sourceNode.getName(),targetProperty.getName()));
          // A property found only in the target node is a Must add, with no baseline or layer
          // check.
          modifyItems.add(modifyItem);
      }
  }
  
	//处理源节点的属性在目标节点不存在的情况，即属性删除
	for (GOTProperty sourceProperty :sourceNode.getPropertys()) {
	    // Deletions are checked without the ignore list and without the baseline, so any source
	    // property absent from the target gives a Must delete item.
	    if(!targetNode.hasProperty(sourceProperty.getName())){
	        Element modifyItem=createModifyItem(sourceNode.isEntityNode()?ModifyType.Entity_Property_Delete:ModifyType.InnerNode_Property_Delete,
	            ModifyLevel.Must,sourceNode.getNodeType(),sourceNode.getId(),sourceProperty.getName(), 
	            String.format("【%s %s】节点删除【%s】属性", sourceNode.getNodeType(),sourceNode.getName(),sourceProperty.getName()));
	        modifyItems.add(modifyItem);
	    }
	}
	return modifyItems;
	}
	
	/**
	 * This backward check reports an entity that the target deleted but the source still has. An
	 * entity created above the target's top layer is left alone, and that case returns an empty
	 * immutable list.
	 */
	protected List<Element> analysisReverseEntityNode(GOTEntity sourceEntity)throws VTDException{
		
		//源实体在高于目标顶层的层创建，则不分析
		if(sourceGOT.getLayerLevel(sourceEntity.getCreatedLayer())>targetGOT.getTopLayerLevel()){
			return Collections.emptyList();
		}
		List<Element> modifyItems =new ArrayList<Element>();
		
		// When the target entity is present, this method returns an empty list; differences in
		// that entity are left to the forward pass and the hooks.
		GOTEntity targetEntity=targetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
		if(targetEntity==null){ //如果在目标层级没找到，说明目标层级对当前实体节点是删除状态
			//判断是否有引用，有引用则不能删除
			boolean validRef=false;
			// Each source property that refers to this entity id is checked. Every blocking
			// reference adds its own Cannot item, so one entity can receive several.
			List<GOTProperty> refPropertys=sourceGOT.getRefEntityPropertys(sourceEntity.getId());
			for(GOTProperty refProperty:refPropertys){
				GOTNode refNode=refProperty.getGOTNode();
				GOTEntity refEntity=refNode.getEntity();
				// A referencing entity created above the target's top layer blocks the deletion,
				// whatever the target contains.
				if(sourceGOT.getLayerLevel(refEntity.getCreatedLayer())>targetGOT.getTopLayerLevel()){
					//高层有引用
					validRef=true;
					Element modifyItem=createModifyItem(ModifyType.Entity_Delete,ModifyLevel.Cannot,sourceEntity.getNodeType(),sourceEntity.getId(),null,
							String.format("升级层删除实体%s【%s】,【%s】层创建的%s【%s】实体%s【%s %s】存在引用，无法升级！", 
									sourceEntity.getNodeType(),sourceEntity.getName(),refEntity.getCreatedLayer(),refEntity.getEntityType().name(),refEntity.getName(),refNode.getNodeType(),refNode.getName(),refProperty.getName()));
					modifyItems.add(modifyItem);
				}else{
					//低层的引用实体在目标层中是否仍然引用当前实体
					GOTEntity entity=targetGOT.getEntityById(refEntity.getEntityType(), refEntity.getId());
					
					// A referrer at or below the top layer blocks only if the target still has the
					// same entity, node path and property, and that property still refers to the
					// same entity id. A referrer that was dropped or repointed in the target does
					// not block.
					if(entity!=null){
						GOTNode node= entity.selectSingleNode(refNode.getEntityXPath());
						if(node!=null){
							GOTProperty property=node.getProperty(refProperty.getName());
							if(property!=null && refProperty.getRefEntityId().equals(property.getRefEntityId())){ 
								//目标层中引用仍然存在
								Element modifyItem=createModifyItem(ModifyType.Entity_Delete,ModifyLevel.Cannot,sourceEntity.getNodeType(),sourceEntity.getId(),null,
										String.format("升级层删除实体%s【%s】,【%s】层创建的%s【%s】实体%s【%s %s】存在引用，无法升级！",
												sourceEntity.getNodeType(),sourceEntity.getName(),refEntity.getCreatedLayer(),refEntity.getEntityType().name(),refEntity.getName(),refNode.getNodeType(),refNode.getName(),refProperty.getName()));
								modifyItems.add(modifyItem);
								
								validRef=true;
							}
						}
					}
				}
			}
			if(!validRef){ //没有引用，则升级层删除实体
				// With no blocking reference, the level depends on where the source entity was
				// last modified: at or below the target's top layer it is Must, and above it
				// Cannot.
				if(sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer())<=targetGOT.getTopLayerLevel()){
					//升级层删除实体
					Element modifyItem=createModifyItem(ModifyType.Entity_Delete,ModifyLevel.Must, sourceEntity.getNodeType(), sourceEntity.getId(), null, String.format("升级层删除%s【%s】实体", sourceEntity.getNodeType(),sourceEntity.getName()));
					modifyItems.add(modifyItem);
				}else {
					//在高层修改过的实体，无法升级，只能让人工处理
					Element modifyItem=createModifyItem(ModifyType.Entity_Delete,ModifyLevel.Cannot, sourceEntity.getNodeType(), sourceEntity.getId(), null, String.format("升级层删除%s【%s】实体,在【%s】层提升，无法升级", sourceEntity.getNodeType(),sourceEntity.getName(),sourceEntity.getModifiedLayer()));
					modifyItems.add(modifyItem);
				}
			}
		}
		
		return modifyItems;
	}
	
	
	/**
	 * This backward check for one inner node is not called inside this class. It reports a node
	 * that the target entity no longer has. A null node, a node created above the target's top
	 * layer, or one created in "ent" gives an empty immutable list.
	 */
	protected List<Element> analysisReverseInnerNode(GOTNode sourceNode)throws VTDException {
		
		//源节点为空或在高于目标顶层的层创建，则不分析
	  if(sourceNode==null || (sourceGOT.getLayerLevel(sourceNode.getCreatedLayer())>targetGOT.getTopLayerLevel())){
	      return Collections.emptyList();
	  }
	  
	 if("ent".equals(sourceNode.getCreatedLayer())){
	 	return Collections.emptyList();
	 }
		
		//实体节点分析
		GOTEntity sourceEntity=sourceNode.getEntity();
		
		List<Element> modifyItems =new ArrayList<Element>();
		

	 	GOTEntity targetEntity=targetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
	 	
		// If the target lacks the whole entity, nothing is reported here; only a missing node
		// inside a present entity counts.
		if(targetEntity!=null){
		 	GOTNode targetNode=targetEntity.selectSingleNode(sourceNode.getEntityXPath());
		 	if(targetNode==null){
		 		//判断是否存在引用
		 		boolean validRef=false;
		 		// References are looked up by entity id and by the node's inner id. The entity id
		 		// comes from the target entity, which has the same id as the source entity.
		 		List<GOTProperty> refPropertys=sourceGOT.getRefInnerPropertys(targetEntity.getId(), sourceNode.getId());
		 		for(GOTProperty refProperty:refPropertys){
		 			GOTNode refNode=refProperty.getGOTNode();
		 			GOTEntity refEntity=refNode.getEntity();
		 			// A TableField referenced from a FormDataSourceField is ignored: that
		 			// reference neither blocks the deletion nor adds an item.
		 			if("TableField".equals(sourceNode.getNodeType()) && "FormDataSourceField".equals(refNode.getNodeType())){ //表单数据集字段的引用,不判断
		 			}else if(sourceGOT.getLayerLevel(refEntity.getCreatedLayer())<=targetGOT.getTopLayerLevel()){
		 				//低层有引用
		 				if(targetGOT.getEntityById(refEntity.getEntityType(), refEntity.getId())!=null && //存在引用实体
	 						sourceGOT.getLayerLevel(refNode.getCreatedLayer()) > targetGOT.getTopLayerLevel()){ //高层新建的引用节点 就会冲突，失去引用目标
	 						// A referrer whose entity was created at or below the top layer blocks
	 						// only if that entity still exists in the target and the referencing
	 						// node was created above the top layer. For example, with top level 2,
	 						// a referrer entity at level 1 and a referring node at level 3, the
	 						// deletion is blocked.
	 						Element modifyItem=createModifyItem(ModifyType.InnerNode_Delete,ModifyLevel.Cannot,sourceNode.getNodeType(),sourceNode.getId(),null, 
	 								String.format("%s【%s】实体删除%s【%s】内部节点,%s【%s】实体【%s】层新建的%s【%s %s】存在引用，无法升级！", 
	 								sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),
	 								refEntity.getNodeType(),refEntity.getName(),refNode.getCreatedLayer(),refNode.getNodeType(),refNode.getName(),refProperty.getName()));
	 						modifyItems.add(modifyItem);
	 						validRef=true;
		 				}
		 			}else {
		 				//高层有引用，无法删除当前节点
		 				Element modifyItem=createModifyItem(ModifyType.InnerNode_Delete,ModifyLevel.Cannot,sourceNode.getNodeType(),sourceNode.getId(),null, 
									String.format("%s【%s】实体删除%s【%s】内部节点,【%s】层创建的%s【%s】实体%s【%s %s】存在引用，无法升级！", 
											  sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName(),
											  	refEntity.getCreatedLayer(),refEntity.getNodeType(),refEntity.getName(),refNode.getNodeType(),refNode.getName(),refProperty.getName()));
		 						// When the referring entity was created above the target's top
		 						// layer, it blocks unconditionally, whether or not the target
		 						// still has it.
		 						modifyItems.add(modifyItem);
		 						validRef=true;
		 			}
		 		}
		 		// With no blocking reference the deletion is Must. Ignored FormDataSourceField
		 		// references do not prevent it.
		 		if(!validRef){ //没有阻止删除的引用,则可以删除当前节点
		 				Element modifyItem=createModifyItem(ModifyType.InnerNode_Delete,ModifyLevel.Must,sourceNode.getNodeType(),sourceNode.getId(),null,
		 						String.format("%s【%s】实体删除%s【%s】内部节点",
		 							sourceEntity.getNodeType(),sourceEntity.getName(),sourceNode.getNodeType(),sourceNode.getName()));
		 				modifyItems.add(modifyItem);
		 		}
		 	}
		}
	
		return modifyItems;
	}
	/**
	 * 创建修改项Item元素
	 * @param modifyType
	 * @param modifyLevel
	 * @param nodeType
	 * @param innerId
	 * @param propertyName 为空时写入空字符串
	 * @param description
	 * @return
	 */
	protected Element createModifyItem(ModifyType modifyType,ModifyLevel modifyLevel,String nodeType,String innerId,String propertyName,String description){
		// Creates a detached Item element. Blank inputs (null, empty or whitespace-only per
		// StringUtils.isNotBlank) become empty attribute values, so all seven attributes are
		// present on each item.
		Element modifyItem = DocumentHelper.createElement("Item");
		modifyItem.addAttribute("modifyType", modifyType.name());
		modifyItem.addAttribute("modifyLevel", modifyLevel.name());
		modifyItem.addAttribute("nodeType", StringUtils.isNotBlank(nodeType)?nodeType:"");
		modifyItem.addAttribute("innerId", StringUtils.isNotBlank(innerId)?innerId:"");
		modifyItem.addAttribute("propertyName", StringUtils.isNotBlank(propertyName)?propertyName:"");
		modifyItem.addAttribute("description", StringUtils.isNotBlank(description)?description:"");
		// The select attribute is "true" exactly for Must items; Cannot and Notify items get
		// "false".
		modifyItem.addAttribute("select",Boolean.toString(modifyLevel==ModifyLevel.Must));
		return modifyItem;
	}
	/**
	 * 将实体的修改项汇总到以实体类型命名的元素下
	 * @param entity
	 * @param items
	 * @return
	 */
	protected Element aggregationEntityResult(GOTEntity entity,List<Element> items){
		// The items are wrapped under an element named by the entity type's enum constant,
		// carrying the entity's id and name. The items keep the order in which they were added; in
		// the forward pass that is the rename or add item, then the property items, then the hook
		// items.
		Element entityResult = DocumentHelper.createElement(entity.getEntityType().name());
		entityResult.addAttribute("id",entity.getId());
		entityResult.addAttribute("name",entity.getName());
		
		for(Element element:items){
			entityResult.add(element);
		}
		return entityResult;
	}
	

}
