/*
 * The MySQL kind of database; all its behaviour, including querying, comes from the base class.
 */
package info.dravedor.got.database;

import info.dravedor.got.jdbc.JDBCExecuterImpl;

/**
 * MySQL 数据库
 */
public class MySQLDatabaseImpl extends Database {

    public MySQLDatabaseImpl(JDBCExecuterImpl executer, DatabaseConfigImpl config) {
        super(executer, config);
    }

}
