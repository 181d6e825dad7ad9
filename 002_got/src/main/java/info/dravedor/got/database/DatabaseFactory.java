/*
 * Builds Database objects for MySQL or SQL Server from a JDBC URL with credentials, an existing
 * Connection, a DataSource, or a data-area XML file under the Dravedor directory. Every path ends
 * in createDatabase(DataSource, ...), which borrows one connection to read the URL from its
 * metadata, picks the dialect implementation by URL prefix, and wraps the data source in a
 * JDBCExecuterImpl. Paths that build their own Druid pool go through createPooledDatabase, so the
 * pool is closed if dialect detection fails. The ignore-reader regexes are copied into a fresh
 * DatabaseConfigImpl for each Database.
 */
package info.dravedor.got.database;

import com.alibaba.druid.pool.DruidDataSource;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import info.dravedor.got.jdbc.JDBCExecuterImpl;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public abstract class DatabaseFactory {

    /**
     * 创建数据库
     *
     * @param ignoreReaderRegexs Reader Regex
     */
    public static Database createDatabase(String url, String username, String password, Collection<String> ignoreReaderRegexs) {
        // The driver class is chosen from the URL prefix, so an unrecognised prefix throws before
        // any pool is built.
        String driverClass = getDriverClass(url);
        DruidDataSource dataSource = createDataSource(url, username, password, driverClass);
        return createPooledDatabase(dataSource, ignoreReaderRegexs);
    }

    public static Database createDatabase(Connection connection, Collection<String> ignoreReaderRegexs) {
        // suppressClose is true, so the close done by the try-with-resources in createDatabase
        // leaves the caller's connection open; the caller keeps ownership of it.
        SingleConnectionDataSource dataSource = new SingleConnectionDataSource(connection, true);
        return createDatabase(dataSource, ignoreReaderRegexs);
    }

    public static Database createDatabase(DataSource dataSource, Collection<String> ignoreReaderRegexs) {
        Database database = null;
        DatabaseConfigImpl databaseConfigImpl = new DatabaseConfigImpl();
        // A null collection means no ignore regexes; entries are added in iteration order as
        // given, duplicates included.
        if (ignoreReaderRegexs != null) {
            for (String ignoreReaderRegex : ignoreReaderRegexs) {
                databaseConfigImpl.addIgnoreReaderRegex(ignoreReaderRegex);
            }
        }
        // The connection is borrowed only to read the metadata URL and is closed right after; the
        // Database itself works through the data source.
        try (Connection connection = dataSource.getConnection()) {
            String url = connection.getMetaData().getURL();
            // Detection uses the URL reported by the driver rather than one passed in, so data
            // sources from every entry point are classified the same way. Only these two prefixes
            // are accepted; the unsupported-URL RuntimeException is not caught by the SQLException
            // handler and propagates unchanged.
            if (url.startsWith("jdbc:mysql")) {
                database = new MySQLDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfigImpl);
            } else if (url.startsWith("jdbc:sqlserver")) {
                database = new SQLServerDatabaseImpl(new JDBCExecuterImpl(dataSource), databaseConfigImpl);
            } else {
                throw new RuntimeException(String.format("暂不支持的数据库连接【%s】", url));
            }
        } catch (SQLException e) {
            throw new RuntimeException("数据库连接异常!", e);
        }
        return database;
    }

    public static Database createDatabaseFromDataArea(String dataArea, Collection<String> ignoreReaderRegexs) {
        // The data area name becomes part of the file name, e.g. dataArea "001" reads
        // Project/Server/DravedorERP/WEB-INF/config/dataArea/dataArea.001.xml under the Dravedor
        // directory.
        Objects.requireNonNull(dataArea, "dataArea账套不允许null。");
        DravedorEnvironment dravedorEnvironment = ObjectContainer.getInstance(DravedorEnvironment.class);
        File configuration = new File(dravedorEnvironment.getDravedorDir(),
                "Project/Server/DravedorERP/WEB-INF/config/dataArea/dataArea." + dataArea + ".xml");
        if (!configuration.exists()) {
            throw new RuntimeException(String.format("账套【%s】配置文件不存在。", dataArea));
        }
        DruidDataSource dataSource;
        try {
            Document document = DocumentHelper.parseText(FileUtils.readFileToString(configuration, "UTF-8"));
            // Connection settings come from the Hibernate session-factory properties under the
            // root element; a missing element or property fails here and is rethrown with the data
            // area and the file path.
            Element sessionFactory = document.getRootElement().element("hibernate-configuration").element("session-factory");
            Element connectionUrl = (Element) sessionFactory.selectSingleNode("property[@name='hibernate.connection.url']");
            Element connectionUserName = (Element) sessionFactory.selectSingleNode("property[@name='hibernate.connection.username']");
            Element connectionPassword = (Element) sessionFactory.selectSingleNode("property[@name='hibernate.connection.password']");
            Element driverClass = (Element) sessionFactory.selectSingleNode("property[@name='hibernate.connection.driver_class']");
            dataSource = createDataSource(connectionUrl.getTextTrim(), connectionUserName.getTextTrim(), connectionPassword.getTextTrim(), driverClass.getTextTrim());
        } catch (Exception e) {
            throw new RuntimeException(String.format("解析账套【%s】配置文件异常【%s】", dataArea, configuration.getAbsolutePath()));
        }
        return createPooledDatabase(dataSource, ignoreReaderRegexs);
    }

    /**
     * 用新建的连接池创建数据库，失败时关闭连接池
     */
    private static Database createPooledDatabase(DruidDataSource dataSource, Collection<String> ignoreReaderRegexs) {
        // The pool holds no connection until createDatabase borrows one; if that fails or the URL
        // is unsupported, the pool is closed to release its resources and the same exception is
        // rethrown.
        try {
            return createDatabase(dataSource, ignoreReaderRegexs);
        } catch (RuntimeException e) {
            dataSource.close();
            throw e;
        }
    }

    /**
     * 根据连接信息创建数据源
     */
    private static DruidDataSource createDataSource(String url, String username, String password, String driverClass) {
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setName("GotDatabase");
        dataSource.setUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        dataSource.setDriverClassName(driverClass);
        // Idle connections are checked every 10 s, become evictable after 60 s idle and are
        // evicted after 10 minutes; each is validated with select 1 (5 s timeout) on borrow and
        // while idle.
        dataSource.setTimeBetweenEvictionRunsMillis(10000);
        dataSource.setMinEvictableIdleTimeMillis(60000);
        dataSource.setMaxEvictableIdleTimeMillis(600000);
        dataSource.setValidationQuery("select 1");
        dataSource.setValidationQueryTimeout(5);
        dataSource.setTestOnBorrow(true);
        dataSource.setTestWhileIdle(true);
        // Abandoned-connection removal is off, so the 30-minute timeout below only matters if
        // removal is turned on.
        dataSource.setRemoveAbandoned(false);
        dataSource.setRemoveAbandonedTimeoutMillis(1800000);
        dataSource.setLogAbandoned(true);
        // Pool size equals the CPU count, e.g. 8 cores allow at most 8 active connections;
        // failFast makes borrowers fail quickly when connections cannot be created instead of
        // waiting.
        dataSource.setMaxActive(Runtime.getRuntime().availableProcessors());
        dataSource.setFailFast(true);
        return dataSource;
    }

    /**
     * 根据数据库连接进行判断数据库类型
     */
    private static String getDriverClass(String url) {
        String driverClass;
        // Used only for pools built from a raw URL; data-area configurations supply their own
        // driver class.
        if (url.startsWith("jdbc:mysql")) {
            driverClass = "com.mysql.cj.jdbc.Driver";
        } else if (url.startsWith("jdbc:sqlserver")) {
            driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        } else if (url.startsWith("jdbc:oracle")) {
            driverClass = "\toracle.jdbc.driver.OracleDriver";
        } else {
            throw new RuntimeException(String.format("无法识别的数据库类型【%s】", url));
        }
        return driverClass;
    }

}
