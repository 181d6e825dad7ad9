/*
 * Command-line demo that reads a local data dictionary and prints each table's field and index
 * counts. It then opens a database and prints the database's kind and server version.
 */
package info.dravedor.got.example;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.LocalDatadictionary;

import java.io.File;

/**
 * 示例:读取数据字典目录(enums、datatypes、tables)并打开数据库
 * 参数:数据字典目录 jdbc连接 用户名 密码
 */
public class GotExample {

    public static void main(String[] args) {
        LocalDatadictionary datadictionary = new LocalDatadictionary(new File(args[0]));
        for (Table table : datadictionary.readerTables()) {
            System.out.println(String.format("表 %s:字段 %d 个,索引 %d 个", table.getGOTTableName(),
                    table.getTableFields().size(), table.getTableIndexes().size()));
        }
        Database database = DatabaseFactory.createDatabase(args[1], args[2], args[3], null);
        // The @@version query works on both MySQL and SQL Server, and get(0) takes the single row
        // it returns.
        System.out.println(String.format("数据库 %s:%s", database.getClass().getSimpleName(),
                database.query("select @@version as version").get(0).get("version")));
    }

}
