/*
 * Tests the ways DatabaseFactory builds a Database and the messages it raises on bad input. A
 * Database can be built from a URL with credentials, from an open Connection, from a data-area
 * file under dravedor.dir, or from a DataSource. Most tests need a MySQL server reachable at URL
 * with user and password got. testDatabaseTypes passes DataSource proxies that only report a URL,
 * so those calls need no server. The data-area tests write config files into a per-test temporary
 * folder and point dravedor.dir at it.
 */
package info.dravedor.got.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.util.Arrays;

import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseFactoryTest {

    /**
     * got.test.url overrides the default local MySQL database got_test.
     */
    static final String URL = System.getProperty("got.test.url", "jdbc:mysql://127.0.0.1:3306/got_test");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void assertWorks(Database database) {
        assertTrue(database instanceof MySQLDatabaseImpl);
        // A real round trip: the bound parameter 1 comes back in column one, read through Number
        // so any numeric type the driver returns is accepted.
        assertEquals(1, ((Number) database.query("select ? as one", 1).get(0).get("one")).intValue());
    }

    @Test
    public void testCreateDatabaseFromUrl() {
        assertWorks(DatabaseFactory.createDatabase(URL, "got", "got", Arrays.asList("^tmp_.*")));
    }

    @Test
    public void testCreateDatabaseFromConnection() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "got", "got")) {
            // The factory is given the caller's connection, which must still be open after the
            // factory returns.
            assertWorks(DatabaseFactory.createDatabase(connection, null));
            assertFalse(connection.isClosed());
        }
    }

    private void writeDataArea(String name, String xml) throws Exception {
        System.setProperty("dravedor.dir", tmp.getRoot().getAbsolutePath());
        // Data area name maps to config/dataArea/dataArea.<name>.xml under dravedor.dir.
        File file = new File(tmp.getRoot(), "Project/Server/DravedorERP/WEB-INF/config/dataArea/dataArea." + name + ".xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void testCreateDatabaseFromDataArea() throws Exception {
        // & is escaped so a URL with several query parameters still parses as XML.
        writeDataArea("test", "<dataArea><hibernate-configuration><session-factory>"
                + "<property name='hibernate.connection.url'>" + URL.replace("&", "&amp;") + "</property>"
                + "<property name='hibernate.connection.username'>got</property>"
                + "<property name='hibernate.connection.password'>got</property>"
                + "<property name='hibernate.connection.driver_class'>com.mysql.cj.jdbc.Driver</property>"
                + "</session-factory></hibernate-configuration></dataArea>");
        assertWorks(DatabaseFactory.createDatabaseFromDataArea("test", null));
    }

    /** 只回答连接URL的数据源 */
    private static DataSource dataSource(String url) {
        // Chain: getConnection returns the Connection, whose getMetaData returns metaData, whose
        // getURL returns url.
        DatabaseMetaData metaData = proxy(DatabaseMetaData.class, url);
        Connection connection = proxy(Connection.class, metaData);
        return proxy(DataSource.class, connection);
    }

    private static <T> T proxy(Class<T> type, Object result) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> method.getName().startsWith("get") ? result : null));
    }

    @Test
    public void testDatabaseTypes() {
        // The type comes from the URL prefix. The same h2 URL gives different messages through a
        // DataSource and through a URL string.
        assertTrue(DatabaseFactory.createDatabase(dataSource("jdbc:sqlserver://db:1433"), null) instanceof SQLServerDatabaseImpl);
        try {
            DatabaseFactory.createDatabase(dataSource("jdbc:h2:mem:x"), null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("暂不支持的数据库连接【jdbc:h2:mem:x】", e.getMessage());
        }
        try {
            DatabaseFactory.createDatabase("jdbc:h2:mem:x", "got", "got", null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("无法识别的数据库类型【jdbc:h2:mem:x】", e.getMessage());
        }
    }

    /** 密码错误时报连接异常，不一直等待连接 */
    @Test(timeout = 30000)
    public void testWrongPassword() {
        try {
            DatabaseFactory.createDatabase(URL, "got", "wrong", null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("数据库连接异常!", e.getMessage());
        }
    }

    @Test
    public void testDataAreaErrors() throws Exception {
        // broken exists but has no connection settings, while missing has no file at all; only the
        // start of the parse message is fixed.
        writeDataArea("broken", "<dataArea/>");
        try {
            DatabaseFactory.createDatabaseFromDataArea("missing", null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("账套【missing】配置文件不存在。", e.getMessage());
        }
        try {
            DatabaseFactory.createDatabaseFromDataArea("broken", null);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("解析账套【broken】配置文件异常"));
        }
    }

}
