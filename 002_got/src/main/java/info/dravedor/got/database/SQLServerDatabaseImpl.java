/*
 * The SQL Server kind of database; all its behaviour, including querying, comes from the base
 * class.
 */
package info.dravedor.got.database;

import info.dravedor.got.jdbc.JDBCExecuterImpl;

/**
 * SQLServer 数据库
 */
public class SQLServerDatabaseImpl extends Database {

    public SQLServerDatabaseImpl(JDBCExecuterImpl executer, DatabaseConfigImpl config) {
        super(executer, config);
    }

}
