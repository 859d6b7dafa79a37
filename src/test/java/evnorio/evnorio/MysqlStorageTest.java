/*
 * Reruns the SQLite storage tests against a MySQL-protocol server by overriding the storage type
 * and the setup hook. beforeEnable connects with the credentials from the environment. It drops
 * the plugin's two tables so each test starts empty, then writes config.yml to point the plugin at
 * that same database before the plugin is enabled.
 */
package evnorio.evnorio;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/**
 * The SQLite storage test on a real MariaDB (`storage.type: mysql`), set by the EVNORIO_MYSQL_* variables
 * that .ci/run exports; skipped only when they are absent.
 */
@EnabledIfEnvironmentVariable(named = "EVNORIO_MYSQL_HOST", matches = ".+")
class MysqlStorageTest extends SqliteStorageTest {

    @Override
    String storageType() {
        return "MYSQL";
    }

    @Override
    void beforeEnable() {
        String host = System.getenv("EVNORIO_MYSQL_HOST");
        String port = System.getenv("EVNORIO_MYSQL_PORT");
        String database = System.getenv("EVNORIO_MYSQL_DATABASE");
        String user = System.getenv("EVNORIO_MYSQL_USER");
        String password = System.getenv("EVNORIO_MYSQL_PASSWORD");
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
             Statement s = c.createStatement()) {
            // Dropping both tables before enable means each run starts with no rows, whatever an
            // earlier run left behind.
            s.execute("DROP TABLE IF EXISTS animal_data, meta_data");
            dataFolder().mkdirs();
            // The config is written from the same variables used for the JDBC connection above, so
            // the plugin and the cleanup both reach one database.
            Files.writeString(new File(dataFolder(), "config.yml").toPath(), "storage:\n  type: mysql\n  mysql:\n"
                    + "    host: '" + host + "'\n    port: " + port + "\n    database: '" + database + "'\n"
                    + "    username: '" + user + "'\n    password: '" + password + "'\n    maxRetries: 1\n");
        } catch (Exception e) {
            // Any failure here, whether connecting, dropping or writing the file, fails the setup
            // instead of skipping the test, because the set variables say a server is expected.
            throw new IllegalStateException("EVNORIO_MYSQL_* are set but the server cannot be used", e);
        }
    }
}
