/*
 * Builds a small data dictionary on disk once for the class and checks how LocalDatadictionary
 * turns entity XML into Table, TableField and TableIndex objects. It holds three DataTypes and
 * tables Customer and Vendor. Field settings come from the field's own properties or from the
 * DataType it extends, and Component fields expand into one array item per DataTypeArrayItem.
 * Index items become index fields, and a missing table, field or index gives null from the reader
 * methods and false from the exit checks. A separate instance shows that an unknown field type
 * raises an ERPException when the table is read.
 */
package info.dravedor.got.datadictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalDatadictionaryTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built once in setUp and shared by every test.
     */
    private static LocalDatadictionary datadictionary;

    /** 节点的 Properties:name, value[, Property元素的属性] ... 以 | 分隔 */
    private static String props(String... props) {
        StringBuilder xml = new StringBuilder("<Properties>");
        for (String prop : props) {
            // Each argument is "name|value|attributes", with the attribute text optional and
            // inserted raw into the Property tag. "Field||innerid='1'" splits into Field, an empty
            // value and innerid='1'. A bare "Field||" would split into one part, since split drops
            // trailing empty strings.
            String[] p = prop.split("\\|");
            xml.append(String.format("<Property %s><Name>%s</Name><Value>%s</Value></Property>", p.length > 2 ? p[2] : "", p[0], p[1]));
        }
        return xml.append("</Properties>").toString();
    }

    private static File write(String path, String xml) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        write("dd/datatypes/Name.xml", "<DataType id='dt1' name='Name' type='String'>" + props("StringSize|30") + "</DataType>");
        write("dd/datatypes/Amount.xml", "<DataType id='dt2' name='Amount' type='Decimal'>" + props("NumOfDecimals|2") + "</DataType>");
        // Address is a Component whose City item takes Name's settings and whose Fee item takes
        // Amount's.
        write("dd/datatypes/Address.xml", "<DataType id='dt3' name='Address' type='Component'><DataTypeArray>"
                + "<DataTypeArrayItem id='1' name='City'>" + props("RefDataType|Name") + "</DataTypeArrayItem>"
                + "<DataTypeArrayItem id='2' name='Fee'>" + props("RefDataType|Amount") + "</DataTypeArrayItem></DataTypeArray></DataType>");
        // Name's Extends value OldName is no data type's name, yet the test expects length 30 from
        // dt1, so resolution goes by refentityid. CityIdx's item uses field 5 plus array item
        // City.
        write("dd/tables/Customer.xml", "<Table id='t1' name='Customer'><TableFields>"
                + "<TableField id='1' name='RecId' type='Int64'/>"
                + "<TableField id='2' name='Name' type='String'>" + props("Extends|OldName|refentityid='dt1'") + "</TableField>"
                + "<TableField id='3' name='Credit' type='Decimal'>" + props("NumOfDecimals|4") + "</TableField>"
                + "<TableField id='4' name='Birthday' type='Date'>" + props("NotNull|false") + "</TableField>"
                + "<TableField id='5' name='Address' type='Component'>" + props("Extends|Address|refentityid='dt3'") + "</TableField>"
                + "</TableFields><TableIndexes>"
                + "<TableIndex id='6' name='RecIdx'>" + props("Unique|true")
                + "<TableIndexItem id='7' name='RecId'>" + props("Field||innerid='1'") + "</TableIndexItem></TableIndex>"
                + "<TableIndex id='8' name='CityIdx'><TableIndexItem id='9' name='City'>" + props("Field||innerid='5'", "ArrayItem|City")
                + "</TableIndexItem></TableIndex></TableIndexes></Table>");
        write("dd/tables/Vendor.xml", "<Table id='t2' name='Vendor'><TableFields><TableField id='1' name='RecId' type='Int64'/></TableFields>"
                + "<TableIndexes><TableIndex id='2' name='RecIdx'><TableIndexItem id='3' name='RecId'>" + props("Field||innerid='1'")
                + "</TableIndexItem></TableIndex></TableIndexes></Table>");
        datadictionary = new LocalDatadictionary(new File(tmp.getRoot(), "dd"));
    }

    @Test
    public void testReadDatadictionary() {
        List<String> names = new ArrayList<>();
        for (Table table : datadictionary.readerTables()) {
            names.add(table.getGOTTableName() + ":" + table.getTableFields().size() + "/" + table.getTableIndexes().size());
        }
        // Five fields and two indexes for Customer, one of each for Vendor; the list is compared
        // in that order.
        assertEquals("[Customer:5/2, Vendor:1/1]", names.toString());

        TableField recId = datadictionary.readerColumn("Customer", "RecId");
        // RecId is read as auto-increment and not null; Name is not auto-increment and has length
        // 30 from dt1 with an empty default.
        assertTrue(recId.isAutoIncrement());
        assertFalse(recId.isAllowNull());
        TableField name = datadictionary.readerColumn("Customer", "Name");
        assertEquals(30, name.getMax_length());
        assertEquals("", name.getDefaultValue());
        assertFalse(name.isAutoIncrement());
        assertEquals(4, datadictionary.readerColumn("Customer", "Credit").getScale());
        TableField birthday = datadictionary.readerColumn("Customer", "Birthday");
        assertEquals(GOTDataType.Date, birthday.getDataType());
        // NotNull false on the field makes it nullable.
        assertTrue(birthday.isAllowNull());

        TableField address = datadictionary.readerColumn("Customer", "Address");
        // Address's two items come from dt3. City gets String and 30 through Name, and Fee gets
        // scale 2 through Amount.
        assertEquals(2, address.getArrayItems().size());
        TableField.ArrayItem city = address.getArrayItems().get(0);
        assertEquals("City", city.getItemName());
        assertEquals(GOTDataType.String, city.getDataType());
        assertEquals(30, city.getMax_length());
        assertEquals(2, address.getArrayItems().get(1).getScale());
        assertTrue(datadictionary.exitColumn(address));
        assertTrue(datadictionary.exitColumn(name));

        TableIndex recIdx = datadictionary.readerIndex("Customer", "RecIdx");
        // RecIdx is unique and indexes RecId, and is also reported as primary key; CityIdx is
        // neither.
        assertTrue(recIdx.isPrimarykey() && recIdx.isUnique());
        assertEquals("[RecId]", recIdx.getIndexFields().toString());
        TableIndex cityIdx = datadictionary.readerIndex("Customer", "CityIdx");
        assertFalse(cityIdx.isPrimarykey() || cityIdx.isUnique());
        // A Component index field is named field plus underscore plus item, Address_City, and
        // getArrayItem maps that name back to City.
        assertEquals("[Address_City]", cityIdx.getIndexFields().toString());
        assertEquals("City", cityIdx.getArrayItem("Address_City"));
        assertTrue(datadictionary.exitIndex(cityIdx));
    }

    @Test
    public void testMissingTableColumnIndex() {
        assertTrue(datadictionary.exitTable("Vendor"));
        assertFalse(datadictionary.exitTable("Nothing"));
        assertNull(datadictionary.readerTable("Nothing"));
        assertNull(datadictionary.readerColumn("Customer", "Nothing"));
        assertNull(datadictionary.readerIndex("Customer", "Nothing"));

        // A hand-built column: an unknown field name and then an unknown table both report false.
        TableField column = new TableField();
        column.setTableName("Customer");
        column.setFieldName("Nothing");
        column.setDataType(GOTDataType.String);
        assertFalse(datadictionary.exitColumn(column));
        column.setTableName("Nothing");
        assertFalse(datadictionary.exitColumn(column));

        TableField address = datadictionary.readerColumn("Customer", "Address");
        // ArrayItem is an inner class, so it needs the owning field. One unknown item, Street,
        // makes the whole Component column report false.
        TableField.ArrayItem street = address.new ArrayItem();
        street.setItemName("Street");
        address.addArrayItem(street);
        assertFalse(datadictionary.exitColumn(address));

        TableIndex index = datadictionary.readerIndex("Vendor", "RecIdx");
        // Renaming the index, then its table, makes each lookup report false.
        index.setIndexName("Nothing");
        assertFalse(datadictionary.exitIndex(index));
        index.setTableName("Nothing");
        assertFalse(datadictionary.exitIndex(index));
    }

    @Test
    public void testUnknownFieldType() throws Exception {
        LocalDatadictionary bad = new LocalDatadictionary();
        // Adding the file succeeds; the unknown type Text only fails when readerTable parses the
        // table.
        bad.addEntityFile(EntityType.Table, write("bad/Bad.xml", "<Table id='t3' name='Bad'><TableFields>"
                + "<TableField id='1' name='Memo' type='Text'/></TableFields></Table>"));
        try {
            bad.readerTable("Bad");
            fail();
        } catch (ERPException e) {
            assertEquals("解析Bad表Memo字段错误", e.getMessage());
        }
    }

}
