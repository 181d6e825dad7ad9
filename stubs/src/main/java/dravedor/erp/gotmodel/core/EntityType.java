/*
 * Stand-in for the Dravedor ERP GOT model's entity types. The folder is where a model keeps
 * the entity files of the type (<folder>/<EntityName>.xml).
 */
package dravedor.erp.gotmodel.core;

public enum EntityType {
	Enum("enums"), DataType("datatypes"), Table("tables"), Form("forms"), MenuItem("menuitems"), Menu("menus"),
	Class("classes"), Report("reports");

	private final String folder;

	EntityType(String folder) {
		this.folder = folder;
	}

	public String getFolder() {
		return folder;
	}
}
