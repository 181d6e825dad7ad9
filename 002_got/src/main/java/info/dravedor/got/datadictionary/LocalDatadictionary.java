/*
 * Resolves data-dictionary entries (enums, data types and tables) to the root XML elements of
 * local files. Each entry is registered under a name in a per-type map of files. That map is
 * filled by scanning the enums, datatypes and tables subfolders of a directory, by copying a
 * caller's map, or through the add methods. Name lookups parse a file on first use and keep its
 * root element in a per-type concurrent cache, so later calls return the same Element object.
 * Listing all tables and searching data types by id reread the files on every call and never touch
 * the caches.
 */
package info.dravedor.got.datadictionary;

import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class LocalDatadictionary extends AbstractDatadictionary {
	
	/**
	 * Maps each entity type to name→file. The no-arg constructor creates the three inner maps that
	 * every other method reaches through get(entityType).
	 */
	protected Map<EntityType, Map<String, File>> datadictionaryFiles = new HashMap<EntityType, Map<String, File>>();
	
	/**
	 * These caches hold only successfully parsed roots, keyed by lookup name. Nothing removes
	 * entries, so a file replaced after its first load is not reread.
	 */
	private Map<String, Element> tableCache = new ConcurrentHashMap<String, Element>();
	private Map<String, Element> datatypeCache = new ConcurrentHashMap<String, Element>();
	private Map<String, Element> enumCache = new ConcurrentHashMap<String, Element>();
	
	/**
	 * Every other constructor calls this first so the three type keys exist before any entries are
	 * put.
	 */
	public LocalDatadictionary() {
		datadictionaryFiles = new HashMap<EntityType, Map<String, File>>();
		datadictionaryFiles.put(EntityType.Enum, new HashMap<String, File>());
		datadictionaryFiles.put(EntityType.DataType, new HashMap<String, File>());
		datadictionaryFiles.put(EntityType.Table, new HashMap<String, File>());
	}
	
	/**
	 * Registers each xml file under its base name, so tables/Order.xml becomes table "Order". A
	 * later file with the same base name replaces the earlier entry.
	 */
	public LocalDatadictionary(File datadictionaryPath) {
		this();
		Collection<File> enumFiles = FileUtils.listFiles(new File(datadictionaryPath, "enums"), new String[]{"xml"}, false);
		for(File enumFile : enumFiles) {
			this.datadictionaryFiles.get(EntityType.Enum).put(FilenameUtils.getBaseName(enumFile.getName()), enumFile);
		}
		
		Collection<File> datatypeFiles = FileUtils.listFiles(new File(datadictionaryPath, "datatypes"), new String[]{"xml"}, false);
		for(File datatypeFile : datatypeFiles) {
			this.datadictionaryFiles.get(EntityType.DataType).put(FilenameUtils.getBaseName(datatypeFile.getName()), datatypeFile);
		}
		
		Collection<File> tableFiles = FileUtils.listFiles(new File(datadictionaryPath, "tables"), new String[]{"xml"}, false);
		for(File tableFile : tableFiles) {
			this.datadictionaryFiles.get(EntityType.Table).put(FilenameUtils.getBaseName(tableFile.getName()), tableFile);
		}
	}
	
	/**
	 * Copies only inner maps that are non-null and non-empty. Keys are kept as given rather than
	 * derived from file names, and types other than the three are ignored.
	 */
	public LocalDatadictionary(Map<EntityType, Map<String, File>> datadictionaryFiles) {
		this();
		
		if(datadictionaryFiles.containsKey(EntityType.Enum)) {
			Map<String, File> enumFiles = datadictionaryFiles.get(EntityType.Enum);
			if(enumFiles != null && !enumFiles.isEmpty())
				this.datadictionaryFiles.get(EntityType.Enum).putAll(enumFiles);
		}
		
		if(datadictionaryFiles.containsKey(EntityType.DataType)) {
			Map<String, File> datatypeFiles = datadictionaryFiles.get(EntityType.DataType);
			if(datatypeFiles != null && !datatypeFiles.isEmpty())
				this.datadictionaryFiles.get(EntityType.DataType).putAll(datatypeFiles);
		}
		
		if(datadictionaryFiles.containsKey(EntityType.Table)) {
			Map<String, File> tableFiles = datadictionaryFiles.get(EntityType.Table);
			if(tableFiles != null && !tableFiles.isEmpty())
				this.datadictionaryFiles.get(EntityType.Table).putAll(tableFiles);
		}
	}
	
	/**
	 * entityType must be Enum, DataType or Table, the only keys the constructor creates. A null
	 * map is ignored, and existing names are overwritten.
	 */
	public void addEntityFiles(EntityType entityType, Map<String, File> entityFiles) {
		if(entityFiles != null) {
			this.datadictionaryFiles.get(entityType).putAll(entityFiles);
		}

	}
	
	/**
	 * The key is the file's base name. Adding Order.xml replaces any earlier "Order" file but not
	 * an element already cached under that name.
	 */
	public void addEntityFile(EntityType entityType, File entityFile) {
		this.datadictionaryFiles.get(entityType).put(FilenameUtils.getBaseName(entityFile.getName()), entityFile);
		
	}
	
	@Override
	public Element getTableElement(String tableName) {
		Element tableElement = null;
		try {
			tableElement = tableCache.get(tableName);
			// On a miss the name is looked up in the file map. An unknown name or a file no longer
			// on disk returns null, and because null is not cached, the lookup repeats on the next
			// call.
			if(tableElement == null) {
				File entityXml = this.datadictionaryFiles.get(EntityType.Table).get(tableName);
				if(entityXml != null && entityXml.exists()) {
					Document document = FileUtils.readFileToDocument(entityXml);
					tableElement = document.getRootElement();
					tableCache.put(tableName, tableElement);
				}
				
			}
			
			return tableElement;
		}
		catch(Exception e) {
			// Parse failures are rethrown unchecked, with the table name in the message.
			throw new RuntimeException(String.format("加载Table【%s】失败", tableName), e);
		}
		
	}
	
	@Override
	public Collection<Element> getTableElements() {
		List<Element> tableElements = new ArrayList<Element>();
		
		// Sorting a copy leaves the map untouched and gives an order independent of HashMap
		// iteration. The comparison is case-sensitive, so Zeta.xml sorts before alpha.xml.
		List<File> tableFiles = new ArrayList<>(this.datadictionaryFiles.get(EntityType.Table).values());
		
		Collections.sort(tableFiles, new Comparator<File>(){
			@Override
			public int compare(File o1, File o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		// Each file is parsed afresh, bypassing tableCache. The first unreadable file aborts the
		// whole list with an exception naming that file.
		for (File tableFile: tableFiles) {
			
			try {
				Document document = FileUtils.readFileToDocument(tableFile);
				
				Element tableElement = document.getRootElement();
				tableElements.add(tableElement);
			}
			catch(Exception e) {
				throw new RuntimeException(String.format("加载Table【%s】失败", tableFile.getName()), e);
			}
		}
		
		return tableElements;
	}
	
	@Override
	public Element getDataTypeElement(String dataTypeName) {
		Element dataTypeElement = null;
		try {
			dataTypeElement = this.datatypeCache.get(dataTypeName);
			if(dataTypeElement == null) {
				File entityXml = this.datadictionaryFiles.get(EntityType.DataType).get(dataTypeName);
				if(entityXml != null && entityXml.exists()) {
					dataTypeElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					this.datatypeCache.put(dataTypeName, dataTypeElement);
				}
			}
			
			return dataTypeElement;
		}
		catch(Exception e) {
			throw new RuntimeException(String.format("加载DataType【%s】失败", dataTypeName), e);
		}
		
	}
	
	@Override
	public Element getDataTypeElementById(String dataTypeId) {
		//直接遍历文件
		for(File entityXml : this.datadictionaryFiles.get(EntityType.DataType).values()) {
				// Parses every registered data-type file in map iteration order, without the
				// cache, and returns the first whose root id attribute equals dataTypeId, or null
				// if none match.
				Element entityElement = FileUtils.readFileToDocument(entityXml).getRootElement();
				if(entityElement.attributeValue("id").equals(dataTypeId)) {
					return entityElement;
				}
		}
		
		return null;
	}
	
	@Override
	public Element getEnumElement(String enumName) {
		Element enumElement = null;
		try {
			enumElement = this.enumCache.get(enumName);
			if(enumElement == null) {
				// Uses the same load-once pattern as getTableElement, with the enum file map and
				// enumCache.
				File entityXml = this.datadictionaryFiles.get(EntityType.Enum).get(enumName);
				if(entityXml != null && entityXml.exists()) {
					enumElement = FileUtils.readFileToDocument(entityXml).getRootElement();
					this.enumCache.put(enumName, enumElement);
				}
			}
			
			return enumElement;
		}
		catch(Exception e) {
			throw new RuntimeException(String.format("加载Enum【%s】失败", enumName), e);
		}
	}

}
