/*
 * Merges an upgrade package into an ERP installation's layers in three steps that must run in
 * order. initGOTModel unpacks the .lyrs archive and builds three models. analysis compares the
 * models type by type, and modifys applies the selected changes, then overwrites the installed
 * layers and package files. The source model reads the real layers directory, while the target and
 * original-target models read copies in a temporary directory. packageLayers and packageFiles,
 * filled by initGOTModel, are read again by replaceLayers, so one instance must serve all steps;
 * analysis and modifys report errors to the ProgressMonitor instead of throwing.
 */
package dravedor.gdt.layer.upgrade;

import com.ximpleware.VTDException;

import core.util.ZipUtil;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.layer.upgrade.analysis.Analysis;
import dravedor.gdt.layer.upgrade.analysis.ClassAnalysis;
import dravedor.gdt.layer.upgrade.analysis.DataTypeAnalysis;
import dravedor.gdt.layer.upgrade.analysis.EnumAnalysis;
import dravedor.gdt.layer.upgrade.analysis.FormAnalysis;
import dravedor.gdt.layer.upgrade.analysis.MenuAnalysis;
import dravedor.gdt.layer.upgrade.analysis.MenuItemAnalysis;
import dravedor.gdt.layer.upgrade.analysis.TableAnalysis;
import dravedor.gdt.layer.upgrade.modify.ClassModify;
import dravedor.gdt.layer.upgrade.modify.DataTypeModify;
import dravedor.gdt.layer.upgrade.modify.EnumModify;
import dravedor.gdt.layer.upgrade.modify.FormModify;
import dravedor.gdt.layer.upgrade.modify.MenuItemModify;
import dravedor.gdt.layer.upgrade.modify.MenuModify;
import dravedor.gdt.layer.upgrade.modify.Modify;
import dravedor.gdt.layer.upgrade.modify.TableModify;
import dravedor.gdt.layer.upgrade.node.GOTEntity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 层升级服务：
 * 源模型为安装目录的各层；目标模型为升级包的层及其下的安装目录各层（带上升级包中的方案、插件、扩展）；
 * 原目标模型（过渡层）为安装目录中与目标模型相同的各层。
 */
public class LayerUpgradeService {

	/**
	 * Here this list only totals the progress work, so it should name the same seven types that
	 * analysis creates analyses for.
	 */
	private static final List<EntityType> ENTITY_TYPES = Arrays.asList(EntityType.Enum, EntityType.DataType,
			EntityType.Table, EntityType.MenuItem, EntityType.Menu, EntityType.Form, EntityType.Class);

	/**
	 * Set only by initGOTModel; analysis or modifys called before it fail on a null model, and
	 * that error goes to progressMonitor.done.
	 */
	private GOTModel sourceGOT;
	private GOTModel targetGOT;
	private GOTModel originalTargetGOT;

	/**
	 * The real installation directory, changed in place by saveEntitys and replaceLayers.
	 */
	private File layersDir;
	/**
	 * Holds lyrs (unpacked archive), package/<lyr file name> (each unpacked layer), target/layers
	 * and original/layers; deleted at each initGOTModel and after a successful modifys.
	 */
	private File tempDir;
	/** 升级包中的层：层名到解压目录 */
	private Map<String, File> packageLayers = new LinkedHashMap<>();
	/** 升级包中的方案、插件、扩展文件：文件到安装目录中的位置（相对layers目录） */
	private Map<File, String> packageFiles = new LinkedHashMap<>();

	/**
	 * 解压升级包，建立源、目标、原目标三个层模型
	 * @param layersFile .lyrs文件
	 */
	public void initGOTModel(File layersFile, Collection<File> solutionFiles, Collection<File> solutionPluginFiles,
			Collection<File> solutionExtensionFiles) throws VTDException, IOException {
		// Dropping the previous temp directory and both maps lets the same instance be initialised
		// again without mixing two packages.
		FileUtils.deleteQuietly(tempDir);
		tempDir = FileUtils.mkTempDir();
		packageLayers.clear();
		packageFiles.clear();
		layersDir = new File(FrameworkEnvironment.getBaseDir(), "layers");
		ZipUtil.extractAllFiles(layersFile, new File(tempDir, "lyrs"));
		File[] lyrFiles = new File(tempDir, "lyrs").listFiles((dir, name) -> name.endsWith(".lyr"));
		for (File lyrFile : lyrFiles) {
			File layerDir = new File(tempDir, "package/" + lyrFile.getName());
			ZipUtil.extractAllFiles(lyrFile, layerDir);
			String[] gotNames = new File(layerDir, "model").list((dir, name) -> name.startsWith("layer_") && name.endsWith(".got"));
			if (gotNames == null || gotNames.length == 0) {
				throw new ERPException("层文件中没有model/layer_<层名>.got：" + lyrFile.getName());
			}
			// The layer name sits between layer_ and .got, e.g. layer_abc.got gives abc; when
			// several files match, the first listed one is used.
			packageLayers.put(gotNames[0].substring("layer_".length(), gotNames[0].length() - ".got".length()), layerDir);
		}
		// Values are paths relative to layersDir without suffix, e.g. app/crm, plg/crm/crmplus or
		// ext/crm; putPackageFile chooses the suffix from these prefixes.
		for (File file : solutionFiles) {
			packageFiles.put(file, "app/" + new SolutionDefinition(file, false).getSolutionName());
		}
		for (File file : solutionPluginFiles) {
			SolutionPluginDefinition definition = new SolutionPluginDefinition(file, false);
			packageFiles.put(file, String.format("plg/%s/%s", definition.getSolutionName(), definition.getName()));
		}
		for (File file : solutionExtensionFiles) {
			packageFiles.put(file, "ext/" + new SolutionExtensionDefinition(new File(layersDir, "ext"), file, false).getSolutionName());
		}

		sourceGOT = new GOTModel(layersDir);
		// 目标模型到升级包中最上面的层为止
		List<LayerDefination> layers = sourceGOT.getLayerDefinations();
		int topIndex = layers.size();
		// Scanning downwards leaves topIndex at the smallest matching index. A layer matches when
		// the package has it or a file whose path starts with its name, e.g. app/crm matches app.
		// With five layers and matches at 1 and 3, topIndex is 1 and indexes 1 to 4 are copied.
		for (int i = layers.size() - 1; i >= 0; i--) {
			String layerName = layers.get(i).getLayerName();
			if (packageLayers.containsKey(layerName) || packageFiles.values().stream().anyMatch(path -> path.startsWith(layerName + "/"))) {
				topIndex = i;
			}
		}
		if (topIndex == layers.size()) {
			throw new ERPException("升级包中的层在安装目录中都不存在");
		}
		File targetDir = new File(tempDir, "target/layers");
		File originalTargetDir = new File(tempDir, "original/layers");
		for (int i = topIndex; i < layers.size(); i++) {
			File layerDir = new File(layers.get(i).getLayerDir());
			// Both copies start identical, so the original-target model holds the installed state
			// of exactly the layers the target model covers.
			copyModel(layerDir, new File(originalTargetDir, layerDir.getName()));
			copyModel(layerDir, new File(targetDir, layerDir.getName()));
		}
		for (Map.Entry<String, File> packageLayer : packageLayers.entrySet()) {
			// Deleting first keeps files that the package layer no longer has out of the target
			// copy; package layers absent from the installation are added here too.
			FileUtils.deleteDirectory(new File(targetDir, packageLayer.getKey()));
			copyModel(packageLayer.getValue(), new File(targetDir, packageLayer.getKey()));
		}
		for (Map.Entry<File, String> packageFile : packageFiles.entrySet()) {
			putPackageFile(packageFile.getKey(), targetDir, packageFile.getValue());
		}
		targetGOT = new GOTModel(targetDir);
		originalTargetGOT = new GOTModel(originalTargetDir);
	}

	// 复制层的模型（不含binary）
	private static void copyModel(File layerDir, File toDir) throws IOException {
		// Directories named binary are rejected, so the model copies carry no built artefacts.
		FileUtils.copyDirectory(layerDir, toDir, file -> !(file.isDirectory() && "binary".equals(file.getName())));
	}

	// 用方案、插件、扩展的包文件替换layers目录中同名的源码目录或包文件
	private static void putPackageFile(File file, File layersDir, String path) throws IOException {
		String suffix = path.startsWith("app/") ? SolutionDefinition.SUFFIX
				: path.startsWith("plg/") ? SolutionPluginDefinition.SUFFIX : SolutionExtensionDefinition.SUFFIX;
		// Removing the source-mode directory at the same path leaves only the packaged file, e.g.
		// app/crm is deleted and app/crm plus the solution suffix is written.
		FileUtils.deleteDirectory(new File(layersDir, path));
		FileUtils.copyFile(file, new File(layersDir, path + suffix));
	}

	/**
	 * 依次分析枚举、数据类型、表、菜单项、菜单、表单、类，逐个实体报告分析结果
	 */
	public void analysis(ProgressMonitor progressMonitor) {
		try {
			int totalWork = 0;
			for (EntityType entityType : ENTITY_TYPES) {
				// Work is target plus source entity counts for each of the seven types.
				totalWork += targetGOT.getEntitys(entityType).size() + sourceGOT.getEntitys(entityType).size();
			}
			progressMonitor.beginTask(totalWork);
			// The reference cache is built before any analysis and cleared in finally, even when
			// an analysis throws.
			sourceGOT.cacheRefInnerId();
			List<Analysis> analyses = Arrays.asList(new EnumAnalysis(sourceGOT, targetGOT, originalTargetGOT),
					new DataTypeAnalysis(sourceGOT, targetGOT, originalTargetGOT),
					new TableAnalysis(sourceGOT, targetGOT, originalTargetGOT),
					new MenuItemAnalysis(sourceGOT, targetGOT, originalTargetGOT),
					new MenuAnalysis(sourceGOT, targetGOT, originalTargetGOT),
					new FormAnalysis(sourceGOT, targetGOT, originalTargetGOT),
					new ClassAnalysis(sourceGOT, targetGOT, originalTargetGOT));
			for (Analysis analysis : analyses) {
				analysis.analysis(progressMonitor);
			}
			progressMonitor.done(null);
		} catch (Throwable e) {
			progressMonitor.done(e);
		} finally {
			if (sourceGOT != null) {
				sourceGOT.clearCacheRefInnerId();
			}
		}
	}

	/**
	 * 把选中的修改项（select=true，即Must级别）合入安装目录的源码层，保存修改过的实体、删除被删除的实体，
	 * 再用升级包中的层、方案、插件、扩展替换安装目录中原有的
	 * @param got 分析结果：GOT/DataDictionary/Enums|DataTypes|Tables、Menus、MenuItems、Forms、Classes
	 */
	public void modifys(Element got, ProgressMonitor progressMonitor) {
		try {
			Element dataDictionary = got.element("DataDictionary");
			// Groups and the modifys array pair up by index; menus come before menu items here,
			// unlike the analysis order.
			Element[] groups = { dataDictionary.element("Enums"), dataDictionary.element("DataTypes"),
					dataDictionary.element("Tables"), got.element("Menus"), got.element("MenuItems"),
					got.element("Forms"), got.element("Classes") };
			Modify[] modifys = { new EnumModify(sourceGOT, targetGOT, originalTargetGOT),
					new DataTypeModify(sourceGOT, targetGOT, originalTargetGOT),
					new TableModify(sourceGOT, targetGOT, originalTargetGOT),
					new MenuModify(sourceGOT, targetGOT, originalTargetGOT),
					new MenuItemModify(sourceGOT, targetGOT, originalTargetGOT),
					new FormModify(sourceGOT, targetGOT, originalTargetGOT),
					new ClassModify(sourceGOT, targetGOT, originalTargetGOT) };
			int totalWork = 0;
			for (Element group : groups) {
				// Total work counts every entity element passed in, before unselected items are
				// filtered out.
				totalWork += group.elements().size();
			}
			progressMonitor.beginTask(totalWork);
			for (int i = 0; i < groups.length; i++) {
				// 未选中的修改项（无法升级、仅提示）不合入
				Element group = groups[i].createCopy();
				for (Object entity : group.elements()) {
					for (Object item : ((Element) entity).elements("Item")) {
						// A missing select attribute parses as false, so such items are dropped as
						// well.
						if (!Boolean.parseBoolean(((Element) item).attributeValue("select"))) {
							((Element) entity).remove((Element) item);
						}
					}
				}
				modifys[i].modify(group, progressMonitor);
			}
			// Entity files are saved before package layers overwrite their directories.
			saveEntitys(progressMonitor);
			replaceLayers(progressMonitor);
			// After a failure the temp directory stays until the next initGOTModel.
			FileUtils.deleteQuietly(tempDir);
			progressMonitor.done(null);
		} catch (Throwable e) {
			progressMonitor.done(e);
		}
	}

	// 修改过的实体写回其文件（改名时换文件名），删除被删除实体的文件
	private void saveEntitys(ProgressMonitor progressMonitor) throws IOException {
		// Walks every entity type, not only the seven analysed, and writes only entities flagged
		// as modified.
		for (EntityType entityType : EntityType.values()) {
			for (GOTEntity entity : sourceGOT.getEntitys(entityType).values()) {
				if (!entity.hasModify()) {
					continue;
				}
				progressMonitor.worked(0, String.format("正在保存%s【%s】", entityType.name(), entity.getName()));
				File file = sourceGOT.getEntityFile(entity);
				// The file takes the entity's current name in the same folder; after a rename from
				// A to B, B.xml is written and A.xml deleted.
				File newFile = new File(file.getParentFile(), entity.getName() + ".xml");
				FileUtils.writeStringToFile(newFile, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + entity.dumpFragment(),
						StandardCharsets.UTF_8);
				if (!newFile.equals(file)) {
					FileUtils.deleteQuietly(file);
				}
			}
		}
		for (GOTEntity entity : sourceGOT.getRemoveEntitys()) {
			FileUtils.deleteQuietly(sourceGOT.getEntityFile(entity));
		}
	}

	// 升级包中的层替换安装目录中的层（前端文件放到客户端目录），方案、插件、扩展替换原有的
	private void replaceLayers(ProgressMonitor progressMonitor) throws IOException {
		for (Map.Entry<String, File> packageLayer : packageLayers.entrySet()) {
			progressMonitor.worked(0, String.format("正在替换%s层", packageLayer.getKey()));
			File layerDir = new File(layersDir, packageLayer.getKey());
			FileUtils.deleteDirectory(layerDir);
			// The installed layer is replaced in full by the unpacked package layer, binary
			// included, unlike the filtered model copies.
			FileUtils.copyDirectory(packageLayer.getValue(), layerDir);
			File frontendDir = new File(layerDir, "frontend");
			// A frontend folder is moved out of the layer into the client layers folder, replacing
			// what was there.
			if (frontendDir.exists()) {
				File clientLayerDir = new File(FrameworkEnvironment.getDravedorDir(),
						"Project/Client/DravedorERP/layers/" + packageLayer.getKey());
				FileUtils.deleteDirectory(clientLayerDir);
				FileUtils.moveDirectory(frontendDir, clientLayerDir);
			}
		}
		// Same replacement as done for the target model, now in the real layers directory.
		for (Map.Entry<File, String> packageFile : packageFiles.entrySet()) {
			putPackageFile(packageFile.getKey(), layersDir, packageFile.getValue());
		}
	}
}
