/*
 * Base class for every kind of database: it keeps the JDBC executer and configuration given at
 * construction and hands queries straight to the executer.
 */
package info.dravedor.got.database;

import info.dravedor.got.jdbc.JDBCExecuterImpl;

import java.util.List;
import java.util.Map;

/**
 * 数据库:在JDBC执行器与数据库配置上工作
 */
public abstract class Database {

    protected final JDBCExecuterImpl executer;
    protected final DatabaseConfigImpl config;

    protected Database(JDBCExecuterImpl executer, DatabaseConfigImpl config) {
        this.executer = executer;
        this.config = config;
    }

    /**
     * 查询,每行为 列名-值
     */
    public List<Map<String, Object>> query(String sql, Object... args) {
        // Rows come back exactly as the executer returns them.
        return this.executer.queryForList(sql, args);
    }

}
