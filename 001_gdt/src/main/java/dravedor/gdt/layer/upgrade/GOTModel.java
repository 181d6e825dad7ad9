/*
 * Loads a chain of layers from a root directory, together with the solutions, plugins and
 * extensions found in its app, plg and ext subdirectories, checks their declared version
 * dependencies, and parses every entity XML file into GOTEntity objects indexed by type and id.
 * All loading happens in the constructor. If any dependency check fails, the collected messages
 * are thrown at once and no entity is parsed. Entity files are merged from the bottom of the chain
 * upward, so a file from a layer nearer the top replaces one with the same key from below. After
 * construction, callers look up layers, definitions and entities, and search for properties that
 * reference an entity or an inner id. They can also record removed entities and build a reference
 * cache that getRefInnerPropertys then reads instead of scanning.
 */
package dravedor.gdt.layer.upgrade;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.layer.upgrade.node.GOTEntity;
import dravedor.gdt.layer.upgrade.node.GOTProperty;
import dravedor.gdt.util.VTDUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 层模型
 */
public class GOTModel {

	/**
	 * Ordered with the top layer first: index 0 is the top, and getLayerLevel counts levels from
	 * the end of this list.
	 */
	private List<LayerDefination> layerDefinations = new ArrayList<>();
	/**
	 * Stays empty when the app directory is absent; the plugin checks look up solutions here by
	 * name.
	 */
	private List<SolutionDefinition> solutionDefinitions = new ArrayList<>();
	private List<SolutionPluginDefinition> solutionPluginDefinitions = new ArrayList<>();
	private List<SolutionExtensionDefinition> solutionExtensionDefinitions = new ArrayList<>();
	/**
	 * Maps entity type to id to entity; getEntityIdMap creates the inner LinkedHashMaps on demand,
	 * so within a type entities keep the order they were registered in.
	 */
	private Map<EntityType, Map<String, GOTEntity>> entityIdMaps = new ConcurrentHashMap<>();
	/**
	 * Holds the entities passed to removeEntity, in call order; none of them is still in
	 * entityIdMaps.
	 */
	private List<GOTEntity> removeEntitys = new ArrayList<>();
	/**
	 * Records each parsed entity's source file; removeEntity leaves entries here, so the file of a
	 * removed entity can still be found.
	 */
	private Map<GOTEntity, File> entityFileMap = new HashMap<>();
	/**
	 * Built by cacheRefInnerId with keys of the form refEntityId-refInnerId, each mapped to every
	 * property carrying that pair.
	 */
	private Map<String, List<GOTProperty>> cacheRefInnerIdMap = new HashMap<>();
	/**
	 * When true, getRefInnerPropertys answers from cacheRefInnerIdMap instead of running XPath
	 * over all entities.
	 */
	private boolean cacheRefInnerId = false;

	/**
	 * Any IOException from the resolvers becomes a RuntimeException naming the root directory, and
	 * entity parsing starts only after every check has passed.
	 */
	public GOTModel(File layersRootDir) {
		try {
			List<LayerDefination> layerDefinations = ObjectContainer
					.getInstance(LayerResolver.class).resolveLayers(layersRootDir.getAbsolutePath());
			// An optional subdirectory that does not exist leaves its list empty rather than null,
			// so the later loops simply do nothing.
			List<SolutionDefinition> solutionDefinitions = Collections.emptyList();
			File solutionsRootDir = new File(layersRootDir, "app");
			if(solutionsRootDir.exists()){
				solutionDefinitions = ObjectContainer
						.getInstance(SolutionResolver.class).resolveSolutions(solutionsRootDir.getAbsolutePath());
			}
			List<SolutionPluginDefinition> solutionPluginDefinitions = Collections.emptyList();
			File solutionPluginsRootDir = new File(layersRootDir, "plg");
			if(solutionPluginsRootDir.exists()){
				solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginResolver.class)
						.resolveSolutionPlugins(solutionPluginsRootDir.getAbsolutePath());
			}
			List<SolutionExtensionDefinition> solutionExtensionDefinitions = Collections.emptyList();
			File solutionExtensionsRootDir = new File(layersRootDir, "ext");
			if(solutionExtensionsRootDir.exists()){
				solutionExtensionDefinitions = ObjectContainer.getInstance(SolutionExtensionResolver.class)
						.resolveSolutionExtensions(solutionExtensionsRootDir.getAbsolutePath());
			}
			// Checked only after all resolvers ran; an empty chain is rejected because
			// getTopLayerDefination and getLayerLevel index into it.
			if(layerDefinations==null || layerDefinations.isEmpty()){
				throw new ERPException("无效的层定义列表");
			}
			this.layerDefinations = layerDefinations;
			// Collects every version mismatch so that one exception reports them all, rather than
			// stopping at the first.
			StringBuilder errorBuilder = new StringBuilder();
			if(solutionDefinitions!=null){
				solutionDefinitions.forEach(definition->{
					definition.getLayerDependencies().forEach(dependency->{
						// Every dependency must name a layer in the chain; otherwise Optional.get
						// throws NoSuchElementException, which is not collected into errorBuilder.
						LayerDefination dependencyLayerDefination = layerDefinations.stream()
								.filter(layerDefination->layerDefination.getLayerName().equals(dependency.getLayerName()))
								.findFirst().get();
						try{
							// Versions compare as decimal numbers: a solution needing 2.1 against
							// a layer at 2.0 gives compareTo 1 and an error. Note that 1.10 counts
							// as lower than 1.9, so requiring 1.10 of a 1.9 layer passes.
							BigDecimal solutionDependencyVersion = new BigDecimal(dependency.getLayerVersion());
							BigDecimal layerVersion = new BigDecimal(dependencyLayerDefination.getLayerVersion());
							if(solutionDependencyVersion.compareTo(layerVersion)==1){
								errorBuilder.append(String.format("方案%s依赖【%s】层【%s】版本，"
										+ "【%s】层实际版本【%s】，不符合依赖要求",
										definition.getSolutionName(),
										dependency.getLayerName(),
										dependency.getLayerVersion(),
										dependencyLayerDefination.getLayerName(),
										dependencyLayerDefination.getLayerVersion()))
										.append(System.getProperty("line.separator"));
							}
						}
						catch(NumberFormatException e){
							// 版本号不是数字时不做比较
						}
					});
				});
				// Assigned before the plugin checks, which read this.solutionDefinitions to find
				// each plugin's solution.
				this.solutionDefinitions = solutionDefinitions;
			}

			if(solutionPluginDefinitions!=null){
				solutionPluginDefinitions.forEach(definition->{
					// A plugin's solution name must match a resolved solution or get throws; when
					// the app directory was absent this list is empty, so any plugin fails here.
					SolutionDefinition solutionDefinition  = this.solutionDefinitions.stream()
							.filter(solution->solution.getSolutionName().equals(definition.getSolutionName()))
							.findFirst().get();
					try{
						BigDecimal solutionVersion = new BigDecimal(solutionDefinition.getSolutionVersion());
						BigDecimal dependencySolutionVersion = new BigDecimal(definition.getSolutionVersion());
						// Here the test runs the other way: the actual solution version must not
						// be below the plugin's requirement. For example, solution 3.0 with a
						// plugin requiring 3.2 gives compareTo -1 and an error.
						if(solutionVersion.compareTo(dependencySolutionVersion)==-1){
							errorBuilder.append(String.format("【%s】方案【%s】插件依赖方案【%s】版本，方案实际版本为【%s】,不符合依赖要求",
									definition.getSolutionName(), definition.getName(),definition.getSolutionVersion(),
									solutionDefinition.getSolutionVersion()))
									.append(System.getProperty("line.separator"));
						}
					}
					catch(NumberFormatException e){
						// 版本号不是数字时不做比较
					}
					// Plugin layer dependencies follow the same rule as the solution layer
					// dependencies above.
					definition.getSolutionPluginLayerDependencies().forEach(layerDependency->{
						LayerDefination dependencyLayerDefination = layerDefinations.stream()
								.filter(layerDefination->layerDefination.getLayerName().equals(layerDependency.getLayerName()))
								.findFirst().get();
						try{
							BigDecimal solutionDependencyVersion = new BigDecimal(layerDependency.getLayerVersion());
							BigDecimal layerVersion = new BigDecimal(dependencyLayerDefination.getLayerVersion());
							if(solutionDependencyVersion.compareTo(layerVersion)==1){
								errorBuilder.append(String.format("【%s】方案【%s】插件依赖【%s】层【%s】版本，"
										+ "【%s】层实际版本【%s】，不符合依赖要求",
										definition.getSolutionName(), definition.getName(),
										layerDependency.getLayerName(), layerDependency.getLayerVersion(),
										dependencyLayerDefination.getLayerName(),
										dependencyLayerDefination.getLayerVersion()))
										.append(System.getProperty("line.separator"));
							}
						}
						catch(NumberFormatException e){
							// 版本号不是数字时不做比较
						}
					});
				});
				this.solutionPluginDefinitions = solutionPluginDefinitions;
			}
			// Extensions are stored without any version check.
			if(solutionExtensionDefinitions!=null){
				this.solutionExtensionDefinitions = solutionExtensionDefinitions;
			}

			// Thrown before initModelEntitys runs; the constructor then ends without an object, so
			// no entity file is read.
			if(errorBuilder.length()>0){
				throw new RuntimeException(errorBuilder.toString());
			}
		}
		catch(IOException e){
			throw new RuntimeException("层模型解析错误："+layersRootDir.getAbsolutePath(), e);
		}
		// Runs only after all definitions are resolved and checked, since it reads the layer,
		// solution, plugin and extension lists.
		initModelEntitys();
	}

	/**
	 * Merges entity files into one TreeMap per type, then parses each file. Because putAll
	 * replaces existing keys and the loop runs from the last index down to 0, a higher layer
	 * overrides lower ones: with layers [a, b, c], c's files go in first, b's replace any with the
	 * same key, and a's replace both.
	 */
	private void initModelEntitys(){
		// Only these eight entity types are loaded; files of any other type are never requested
		// from the definitions.
		Map<EntityType, Map<String, File>> entityFiles = new HashMap<>();
		entityFiles.put(EntityType.Enum, new TreeMap<>());
		entityFiles.put(EntityType.DataType, new TreeMap<>());
		entityFiles.put(EntityType.Table, new TreeMap<>());
		entityFiles.put(EntityType.Form, new TreeMap<>());
		entityFiles.put(EntityType.MenuItem, new TreeMap<>());
		entityFiles.put(EntityType.Menu, new TreeMap<>());
		entityFiles.put(EntityType.Class, new TreeMap<>());
		entityFiles.put(EntityType.Report, new TreeMap<>());
		for(int i = layerDefinations.size(); i>0; i--){
			LayerDefination layerDefination = layerDefinations.get(i-1);
			// The app, plg and ext layers take their files from the solution, plugin or extension
			// definitions instead of the layer itself; among those definitions, a later one in the
			// list wins for a duplicate key.
			if("app".equals(layerDefination.getLayerName())){
				for(SolutionDefinition solutionDefinition : solutionDefinitions){
					entityFiles.get(EntityType.Enum).putAll(solutionDefinition.getEntityFiles(EntityType.Enum));
					entityFiles.get(EntityType.DataType).putAll(solutionDefinition.getEntityFiles(EntityType.DataType));
					entityFiles.get(EntityType.Table).putAll(solutionDefinition.getEntityFiles(EntityType.Table));
					entityFiles.get(EntityType.Form).putAll(solutionDefinition.getEntityFiles(EntityType.Form));
					entityFiles.get(EntityType.MenuItem).putAll(solutionDefinition.getEntityFiles(EntityType.MenuItem));
					entityFiles.get(EntityType.Menu).putAll(solutionDefinition.getEntityFiles(EntityType.Menu));
					entityFiles.get(EntityType.Class).putAll(solutionDefinition.getEntityFiles(EntityType.Class));
					entityFiles.get(EntityType.Report).putAll(solutionDefinition.getEntityFiles(EntityType.Report));
				}
			}
			else if("plg".equals(layerDefination.getLayerName())){
				for(SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions){
					entityFiles.get(EntityType.Enum).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Enum));
					entityFiles.get(EntityType.DataType).putAll(solutionPluginDefinition.getEntityFiles(EntityType.DataType));
					entityFiles.get(EntityType.Table).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Table));
					entityFiles.get(EntityType.Form).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Form));
					entityFiles.get(EntityType.MenuItem).putAll(solutionPluginDefinition.getEntityFiles(EntityType.MenuItem));
					entityFiles.get(EntityType.Menu).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Menu));
					entityFiles.get(EntityType.Class).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Class));
					entityFiles.get(EntityType.Report).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Report));
				}
			} else if ("ext".equals(layerDefination.getLayerName())){
				for(SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensionDefinitions){
					entityFiles.get(EntityType.Enum).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Enum));
					entityFiles.get(EntityType.DataType).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.DataType));
					entityFiles.get(EntityType.Table).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Table));
					entityFiles.get(EntityType.Form).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Form));
					entityFiles.get(EntityType.MenuItem).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.MenuItem));
					entityFiles.get(EntityType.Menu).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Menu));
					entityFiles.get(EntityType.Class).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Class));
					entityFiles.get(EntityType.Report).putAll(solutionExtensionDefinition.getEntityFiles(EntityType.Report));
				}
			}
			else{
				entityFiles.get(EntityType.Enum).putAll(layerDefination.getEntityFiles(EntityType.Enum));
				entityFiles.get(EntityType.DataType).putAll(layerDefination.getEntityFiles(EntityType.DataType));
				entityFiles.get(EntityType.Table).putAll(layerDefination.getEntityFiles(EntityType.Table));
				entityFiles.get(EntityType.Form).putAll(layerDefination.getEntityFiles(EntityType.Form));
				entityFiles.get(EntityType.MenuItem).putAll(layerDefination.getEntityFiles(EntityType.MenuItem));
				entityFiles.get(EntityType.Menu).putAll(layerDefination.getEntityFiles(EntityType.Menu));
				entityFiles.get(EntityType.Class).putAll(layerDefination.getEntityFiles(EntityType.Class));
				entityFiles.get(EntityType.Report).putAll(layerDefination.getEntityFiles(EntityType.Report));
			}
		}
		// Files are parsed in TreeMap key order within each type; the order of types follows
		// HashMap iteration.
		Iterator<Map.Entry<EntityType, Map<String, File>>> iterator = entityFiles.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<EntityType, Map<String, File>> entry = iterator.next();
			Iterator<File> entityFileIterator = entry.getValue().values().iterator();
			while(entityFileIterator.hasNext()){
				File entityFile = entityFileIterator.next();
				try{
					// The entity is filed under the type it reports itself, not under the bucket
					// its file came from. A second file with the same id replaces the first in the
					// id map, while both stay in entityFileMap.
					GOTEntity entity = new GOTEntity(VTDUtils.parseXML(Paths.get(entityFile.toURI())));
					getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
					entityFileMap.put(entity, entityFile);
				}
				catch(Exception e){
					throw new RuntimeException(String.format("解析%s实体文件%s错误",
							entry.getKey().name(), entityFile.getName()), e);
				}
			}
		}
	}

	/**
	 * Returns the parent of the sys layer's directory; the chain must contain a layer named sys,
	 * since getLayerDefination returns null otherwise.
	 */
	public File getLayersRootDir(){
		LayerDefination systemLayerDefination = getLayerDefination("sys");
		File systemLayerDir = new File(systemLayerDefination.getLayerDir());
		return systemLayerDir.getParentFile();
	}

	/**
	 * Returns a read-only view over the live list, so callers cannot add or remove definitions.
	 */
	public List<SolutionDefinition> getSolutionDefinitions() {
		return Collections.unmodifiableList(solutionDefinitions);
	}

	/**
	 * Searches linearly by solution name and returns the first match, or null.
	 */
	public SolutionDefinition getSolutionDefinition(String solutionName){
		for(SolutionDefinition solutionDefinition : solutionDefinitions){
			if(solutionDefinition.getSolutionName().equals(solutionName)){
				return solutionDefinition;
			}
		}
		return null;
	}

	public List<SolutionPluginDefinition> getSolutionPluginDefinitions() {
		return Collections.unmodifiableList(solutionPluginDefinitions);
	}

	/**
	 * Matches on the plugin's own name, not on the name of its solution.
	 */
	public SolutionPluginDefinition getSolutionPluginDefinition(String solutionPluginName){
		for(SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions){
			if(solutionPluginDefinition.getName().equals(solutionPluginName)){
				return solutionPluginDefinition;
			}
		}
		return null;
	}

	public List<SolutionExtensionDefinition> getSolutionExtensionDefinitions() {
		return Collections.unmodifiableList(solutionExtensionDefinitions);
	}

	/**
	 * Matches on the name of the solution the extension belongs to and returns the first match, or
	 * null.
	 */
	public SolutionExtensionDefinition getSolutionExtensionDefinition(String solutionName){
		for(SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensionDefinitions){
			if(solutionExtensionDefinition.getSolutionName().equals(solutionName)){
				return solutionExtensionDefinition;
			}
		}
		return null;
	}

	/**
	 * The chain is never empty after construction, so index 0 exists.
	 */
	public LayerDefination getTopLayerDefination(){
		return layerDefinations.get(0);
	}

	public LayerDefination getLayerDefination(String layerName){
		for(LayerDefination layerDefination : layerDefinations){
			if(layerDefination.getLayerName().equals(layerName)){
				return layerDefination;
			}
		}
		return null;
	}

	/**
	 * Levels count up from the bottom as size minus index: with four layers the top (index 0) is
	 * level 4 and the last is level 1. A name not in the chain throws IllegalArgumentException.
	 */
	public int getLayerLevel(String layerName){
		LayerDefination layerDefination = getLayerDefination(layerName);
		if(layerDefination==null){
			throw new IllegalArgumentException(String.format("获取层级信息错误，%s层在层链中不存在", layerName));
		}
		return layerDefinations.size() - layerDefinations.indexOf(layerDefination);
	}

	/**
	 * Equals the number of layers, since the top layer sits at index 0.
	 */
	public int getTopLayerLevel(){
		LayerDefination topLayerDefination = getTopLayerDefination();
		return getLayerLevel(topLayerDefination.getLayerName());
	}

	public List<LayerDefination> getLayerDefinations() {
		return Collections.unmodifiableList(layerDefinations);
	}

	/**
	 * Creates the bucket for a type lazily, so even a lookup such as getEntityById leaves an empty
	 * map behind for a type not seen before.
	 */
	private Map<String, GOTEntity> getEntityIdMap(EntityType entityType){
		Map<String, GOTEntity> entityIdMap = entityIdMaps.get(entityType);
		if(entityIdMap==null){
			entityIdMap = new LinkedHashMap<>();
			entityIdMaps.put(entityType, entityIdMap);
		}
		return entityIdMap;
	}

	/**
	 * Unlike the lookups, this creates no bucket; it returns an unmodifiable view, or an empty map
	 * when the type has no entities.
	 */
	public Map<String, GOTEntity> getEntitys(EntityType entityType){
		Map<String, GOTEntity> entityMap = entityIdMaps.get(entityType);
		return entityMap!=null ? Collections.unmodifiableMap(entityMap) : Collections.emptyMap();
	}

	public GOTEntity getEntityById(EntityType entityType, String entityId){
		return getEntityIdMap(entityType).get(entityId);
	}

	/**
	 * Scans in registration order and returns the first entity with that name, or null; getName
	 * may throw NavException.
	 */
	public GOTEntity getEntityByName(EntityType entityType, String entityName) throws NavException{
		Iterator<GOTEntity> iterator = getEntityIdMap(entityType).values().iterator();
		while(iterator.hasNext()){
			GOTEntity entity = iterator.next();
			if(entity.getName().equals(entityName)){
				return entity;
			}
		}
		return null;
	}

	/**
	 * Scans every entity of every type for Property elements at any depth whose refentityid equals
	 * the given id. Removed entities are not searched. The result is a new list, empty when
	 * nothing refers to the id.
	 */
	public List<GOTProperty> getRefEntityPropertys(String entityId) throws VTDException{
		Objects.requireNonNull(entityId, "查找节点引用列表entityId为null");
		List<GOTProperty> propertys = new ArrayList<>();
		String xpath = String.format(".//Property[@refentityid='%s']", entityId);
		for(Map<String, GOTEntity> entityMap : entityIdMaps.values()){
			for(GOTEntity entity : entityMap.values()){
				propertys.addAll(entity.selectPropertys(xpath));
			}
		}
		return propertys;
	}

	/**
	 * With the cache on, looks up the key entityId-innerId and returns a copy of the cached list,
	 * so callers may change the result. A null innerId becomes the text null in both the key and
	 * the XPath.
	 */
	public List<GOTProperty> getRefInnerPropertys(String entityId, String innerId) throws VTDException{
		Objects.requireNonNull(entityId, "查找节点引用列表entityId为null");
		List<GOTProperty> propertys = new ArrayList<>();
		// Cached lists reflect the entities as they were when cacheRefInnerId last ran;
		// removeEntity does not update them.
		if(cacheRefInnerId){
			List<GOTProperty> list = cacheRefInnerIdMap.get(new StringBuilder(entityId).append("-").append(innerId).toString());
			if(list!=null){
				propertys.addAll(list);
			}
			return propertys;
		}
		// Without the cache, every entity is scanned for properties carrying both attributes with
		// the given values.
		String xpath = String.format(".//Property[@%s='%s' and @%s='%s']",
				GOTProperty.ATTRIBUTE_REFENTITYID, entityId,
				GOTProperty.ATTRIBUTE_REFINNERID, innerId);
		for(Map<String, GOTEntity> entityMap : entityIdMaps.values()){
			for(GOTEntity entity : entityMap.values()){
				propertys.addAll(entity.selectPropertys(xpath));
			}
		}
		return propertys;
	}

	/**
	 * Drops the entity from its id map so that lookups and reference scans no longer see it, and
	 * queues it in removeEntitys; its file stays recorded in entityFileMap.
	 */
	public void removeEntity(GOTEntity entity) throws VTDException{
		getEntityIdMap(entity.getEntityType()).remove(entity.getId());
		removeEntitys.add(entity);
	}

	/** 实体所在的文件 */
	public File getEntityFile(GOTEntity entity) {
		return entityFileMap.get(entity);
	}

	/**
	 * Returns a read-only view of removed entities in removal order.
	 */
	public List<GOTEntity> getRemoveEntitys() {
		return Collections.unmodifiableList(removeEntitys);
	}

	/**
	 * Decides by the owning definition's deployment mode. For app, ext and plg, the owner's name
	 * is the entity id up to its last dot, so sales.Order gives sales. The id must contain a dot
	 * and the owner must exist, or substring or the null definition throws. Any other layer uses
	 * its own mode.
	 */
	public boolean isSourceDeployment(String layerName, String entityId){
		if("app".equals(layerName)){
			String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
			SolutionDefinition solutionDefinition = getSolutionDefinition(solutionName);
			if(solutionDefinition.getDeploymentMode()==SolutionDeploymentMode.Source){
				return true;
			}
			return false;
		}
		else if("ext".equals(layerName)){
			String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
			SolutionExtensionDefinition solutionExtensionDefinition = getSolutionExtensionDefinition(solutionName);
			if(solutionExtensionDefinition.getDeploymentMode()==SolutionExtensionDeploymentMode.Source){
				return true;
			}
			return false;
		}
		else if ("plg".equals(layerName)){
			String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
			SolutionPluginDefinition solutionPluginDefinition = getSolutionPluginDefinition(solutionPluginName);
			if(solutionPluginDefinition.getDeploymentMode()==SolutionPluginDeploymentMode.Source){
				return true;
			}
			return false;
		}
		LayerDefination layerDefination = getLayerDefination(layerName);
		if(layerDefination.getDeploymentMode()==LayerDeploymentMode.Source){
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the cache from scratch: it selects every Property that has both reference
	 * attributes and groups them by refEntityId-refInnerId. The flag is set only after the loop,
	 * so if a selection throws, the cache stays off and getRefInnerPropertys keeps scanning.
	 */
	public void cacheRefInnerId() throws VTDException{
		clearCacheRefInnerId();
		String xpath = String.format(".//Property[@%s and @%s]", GOTProperty.ATTRIBUTE_REFENTITYID, GOTProperty.ATTRIBUTE_REFINNERID);
		for(Map<String, GOTEntity> entityMap : entityIdMaps.values()){
			for(GOTEntity entity : entityMap.values()){
				List<GOTProperty> propertys = entity.selectPropertys(xpath);
				for(GOTProperty property : propertys){
					List<GOTProperty> refList = cacheRefInnerIdMap.get(String.format("%s-%s", property.getRefEntityId(), property.getRefInnerId()));
					if(refList==null){
						refList = new ArrayList<>();
						cacheRefInnerIdMap.put(String.format("%s-%s", property.getRefEntityId(), property.getRefInnerId()), refList);
					}
					refList.add(property);
				}
			}
		}
		cacheRefInnerId = true;
	}

	/**
	 * Empties the cache and turns it off; calling cacheRefInnerId again turns it back on.
	 */
	public void clearCacheRefInnerId(){
		cacheRefInnerIdMap.clear();
		cacheRefInnerId = false;
	}
}
