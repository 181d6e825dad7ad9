/*
 * Thin wrapper over Spring's JdbcTemplate, built once on the given data source and reused for
 * every query.
 */
package info.dravedor.got.jdbc;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 在数据源上执行SQL
 */
public class JDBCExecuterImpl {

    private final JdbcTemplate jdbcTemplate;

    public JDBCExecuterImpl(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * 查询,每行为 列名-值
     */
    public List<Map<String, Object>> queryForList(String sql, Object... args) {
        // Arguments bind to the ? placeholders in order, and a query with no rows gives an empty
        // list.
        return this.jdbcTemplate.queryForList(sql, args);
    }

}
