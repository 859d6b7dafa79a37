/*
 * Persists per-animal records and key/value metadata in either a local SQLite file or a MySQL
 * server, chosen by the storage.type config, behind one set of load, save, delete and cleanup
 * methods. The constructor only reads settings and builds a worker pool; initialize() must run
 * before any data call, since it opens the SQLite connection or builds the HikariCP pool and then
 * creates tables, indexes and missing columns. Every data method borrows a Connection from
 * getConnection() in try-with-resources. For MySQL that is a pooled connection; for SQLite it is a
 * proxy over one shared connection whose close() does nothing. Async save and delete run the same
 * synchronous methods on a private executor, and close() sets a shutdown flag, drains that
 * executor, then closes the connection and pool.
 */
package evnorio.evnorio.storage;

import evnorio.evnorio.AnimalData;
import evnorio.evnorio.EvnoRio;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.ChatColor;

/**
 * One instance is used from the caller's thread and from the executor threads at the same time, so
 * the SQLite connection fields are guarded by sqliteConnectionLock and the driver and shutdown
 * flags are volatile.
 */
public class DatabaseManager {
    
    private final EvnoRio plugin;
    /**
     * Raw shared SQLite connection, opened lazily by ensureSQLiteConnection and read or replaced
     * only while holding sqliteConnectionLock; stays null in MySQL mode.
     */
    private Connection connection;
    /**
     * Proxy handed out by getConnection in SQLite mode; callers may close it freely because the
     * proxy swallows close, and it is rebuilt lazily after close() sets it to null.
     */
    private Connection sqliteConnectionView;
    private final StorageType storageType;
    /**
     * Single table name used by every animal query; the migration code and the metadata lookup
     * below spell "animal_data" literally, so both must change together with this value.
     */
    private final String tableName = "animal_data";
    /**
     * Null in SQLite mode, before initialize, and after a failed MySQL attempt, which closes the
     * pool and clears this field.
     */
    private HikariDataSource hikari;
    /**
     * Only numbers worker threads, so they are named EvnoRio-DB-1, EvnoRio-DB-2 and so on.
     */
    private final AtomicInteger asyncThreadCounter = new AtomicInteger(0);
    private final int maxConnections;
    /**
     * Monitor for the shared SQLite connection; Java monitors are reentrant, which lets the proxy
     * hold it while ensureSQLiteConnection takes it again.
     */
    private final Object sqliteConnectionLock = new Object();
    /**
     * Runs saveAnimalDataAsync and deleteAnimalDataAsync; it is built once in the constructor and
     * shut down only by close().
     */
    private final ExecutorService asyncExecutor;
    
    // MySQL configuration
    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    private final boolean useSSL;
    private final int connectionTimeout;
    private final int maxRetries;
    
    // Driver management
    private volatile boolean mysqlDriverLoaded = false;
    /**
     * Volatile because close() sets it on one thread while async tasks and the SQLite proxy read
     * it on others; once true, async calls return false and the proxy stops reopening the
     * connection.
     */
    private volatile boolean shuttingDown = false;

    public DatabaseManager(EvnoRio plugin) {
        this.plugin = plugin;
        
        // Determine storage type
        String typeStr = plugin.getConfig().getString("storage.type", "sqlite").toUpperCase(Locale.ROOT);
        try {
            // Any value other than the two enum names, such as "postgres", aborts construction
            // with a RuntimeException, before any connection or thread pool exists.
            this.storageType = StorageType.valueOf(typeStr);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Invalid storage type: " + typeStr + ". Use 'sqlite' or 'mysql'");
        }
        
        // Load MySQL configuration
        this.host = plugin.getConfig().getString("storage.mysql.host", "localhost");
        this.port = plugin.getConfig().getInt("storage.mysql.port", 3306);
        this.database = plugin.getConfig().getString("storage.mysql.database", "evnorio");
        this.username = plugin.getConfig().getString("storage.mysql.username", "root");
        this.password = plugin.getConfig().getString("storage.mysql.password", "password");
        this.useSSL = plugin.getConfig().getBoolean("storage.mysql.useSSL", false);
        this.connectionTimeout = plugin.getConfig().getInt("storage.mysql.connectionTimeout", 30);
        this.maxRetries = plugin.getConfig().getInt("storage.mysql.maxRetries", 3);
        // Clamped to at least 1, so a configured 0 or -5 becomes a single connection for the pool
        // size and for the worker count below.
        this.maxConnections = Math.max(1, plugin.getConfig().getInt("storage.pool.maxConnections", 10));
        // Must come after storageType and maxConnections are assigned, because createAsyncExecutor
        // reads both to size the pool.
        this.asyncExecutor = createAsyncExecutor();
        
        if (plugin.shouldLogDatabaseDetails()) {
            plugin.getLogger().info("Database Manager initialized - Type: " + storageType + 
                                  ", Max Connections: " + maxConnections);
        }
    }
    
    /**
     * Builds the fixed-size worker pool for async saves and deletes; its threads are daemons, so a
     * pool that is never closed does not keep the JVM alive.
     */
    private ExecutorService createAsyncExecutor() {
        int poolSize;

        if (storageType == StorageType.SQLITE) {
            // SQLite gets a single worker thread
            poolSize = 1;
        } else {
            // MySQL worker count is the smaller of the pool limit and the CPU count, but never
            // below 2; with maxConnections 10 on 4 cores it is 4, with maxConnections 1 on 8 cores
            // min gives 1 and max raises it to 2.
            poolSize = Math.max(2, Math.min(maxConnections, Runtime.getRuntime().availableProcessors()));
        }

        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "EvnoRio-DB-" + asyncThreadCounter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        return Executors.newFixedThreadPool(poolSize, factory);
    }
    
    public enum StorageType {
        SQLITE, MYSQL
    }
    
    /**
     * Initialize database connection and create tables
     */
    public boolean initialize() {
        // Returns false instead of throwing for both backends; SQLite failures arrive as an
        // exception rethrown by initializeSQLite and are logged here, MySQL failures are logged
        // inside initializeMySQL.
        try {
            if (storageType == StorageType.SQLITE) {
                boolean success = initializeSQLite();
                if (success && plugin.shouldLogDatabaseDetails()) {
                    plugin.getLogger().info("SQLite database initialized successfully");
                }
                return success;
            } else {
                boolean success = initializeMySQL();
                if (success && plugin.shouldLogDatabaseDetails()) {
                    plugin.getLogger().info("MySQL database initialized successfully");
                }
                return success;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize database", e);
            return false;
        }
    }

    /**
     * Opening the connection here also creates the schema, since ensureSQLiteConnection runs
     * table, index and column setup whenever it opens a new connection.
     */
    private boolean initializeSQLite() throws SQLException {
        try {
            ensureSQLiteConnection();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "SQLite initialization failed: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Opens the shared SQLite connection if it is missing or closed, and builds the proxy view if
     * needed; all of this happens under sqliteConnectionLock so two threads cannot open two
     * connections.
     */
    private void ensureSQLiteConnection() throws SQLException {
        synchronized (sqliteConnectionLock) {
            // Fast path when the connection is already open: it only makes sure the view exists
            // and skips schema work.
            if (connection != null && !connection.isClosed()) {
                if (sqliteConnectionView == null) {
                    sqliteConnectionView = createSQLiteConnectionView();
                }
                return;
            }

            // A closed or missing connection is not reopened after close() has begun; callers then
            // get an SQLException instead of a fresh connection that nothing would close.
            if (shuttingDown) {
                throw new SQLException("Database manager is shutting down");
            }

            // The database file is data.db inside the plugin's data folder; saveAnimalsBatch and
            // getStats build the same path separately, so all three must agree.
            String path = plugin.getDataFolder().getAbsolutePath() + "/data.db";
            String url = "jdbc:sqlite:" + path;
            connection = DriverManager.getConnection(url);
            configureSQLiteConnection(connection);

            // The view must exist before createTables, because the schema methods obtain their
            // connection through getConnection, which returns this view.
            if (sqliteConnectionView == null) {
                sqliteConnectionView = createSQLiteConnectionView();
            }

            // These calls re-enter getConnection and ensureSQLiteConnection on the same thread;
            // the lock is reentrant and the connection is now open, so they take the fast path and
            // work on the new connection.
            createTables();
            createIndexes();
            checkAndAddMissingColumns();
        }
    }

    private void configureSQLiteConnection(Connection sqliteConnection) {
        try (Statement statement = sqliteConnection.createStatement()) {
            // WAL lets readers continue while another connection writes, and busy_timeout makes a
            // blocked connection wait up to 5000 ms for a lock instead of failing at once; the
            // batch save's separate connection relies on this.
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=NORMAL");
            statement.execute("PRAGMA busy_timeout=5000");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.FINE, "Unable to apply SQLite PRAGMA settings", e);
        }
    }

    /**
     * JDK dynamic proxy implementing only Connection; it answers close, equals, hashCode, toString
     * and some wrapper checks itself and forwards every other call to the current raw connection.
     */
    private Connection createSQLiteConnectionView() {
        return (Connection) Proxy.newProxyInstance(
            Connection.class.getClassLoader(),
            new Class<?>[] { Connection.class },
            (proxy, method, args) -> {
                String methodName = method.getName();

                // Every method here closes its connection through try-with-resources, so this
                // no-op is what keeps the shared connection open after each call.
                if ("close".equals(methodName)) {
                    return null; // Prevent accidental closure of the shared connection
                }

                // Equality and hashing are by proxy identity, so the view never touches the raw
                // connection for them and stays usable as a map key after reconnects.
                if ("equals".equals(methodName)) {
                    return args != null && args.length == 1 && proxy == args[0];
                }

                if ("hashCode".equals(methodName)) {
                    return System.identityHashCode(proxy);
                }

                if ("toString".equals(methodName)) {
                    return "SQLiteConnectionView";
                }

                // Only isWrapperFor(Connection.class) is answered here; any other class falls
                // through to the raw connection below.
                if ("isWrapperFor".equals(methodName) && args != null && args.length == 1 && args[0] instanceof Class<?> wrapper) {
                    if (wrapper == Connection.class) {
                        return true;
                    }
                }

                // unwrap for Connection or a type the proxy implements returns the proxy itself,
                // so callers cannot reach the raw connection through it and close it; other types
                // are forwarded to the driver.
                if ("unwrap".equals(methodName) && args != null && args.length == 1 && args[0] instanceof Class<?> wrapper) {
                    if (wrapper == Connection.class || wrapper.isInstance(proxy)) {
                        return proxy;
                    }
                }

                // Holding the lock serializes every forwarded Connection call across threads and
                // keeps the connection from being swapped mid-call; Statements and ResultSets it
                // returns are the driver's own objects and are not routed through this lock.
                synchronized (sqliteConnectionLock) {
                    Connection activeConnection = connection;
                    if (activeConnection == null || activeConnection.isClosed()) {
                        ensureSQLiteConnection();
                        activeConnection = connection;
                    }

                    try {
                        // Reflection wraps any exception from the driver in
                        // InvocationTargetException, which the handler below unwraps so callers
                        // see the driver's own SQLException.
                        return method.invoke(activeConnection, args);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();

                        // One reconnect and retry is attempted only for errors that
                        // isConnectionClosedError recognises and only when not shutting down; a
                        // failure of the retry is unwrapped and thrown without further attempts.
                        if (!shuttingDown && cause instanceof SQLException sqlEx && isConnectionClosedError(sqlEx)) {
                            ensureSQLiteConnection();
                            activeConnection = connection;
                            try {
                                return method.invoke(activeConnection, args);
                            } catch (InvocationTargetException retryException) {
                                throw retryException.getCause();
                            }
                        }

                        // Any other error cause is rethrown as it came from the driver, with no
                        // retry.
                        throw cause;
                    }
                }
            }
        );
    }

    /**
     * Decides whether an SQLException means the connection itself is gone, by checking the SQL
     * state and a few lower-cased message phrases on the exception and every exception chained
     * behind it.
     */
    private boolean isConnectionClosedError(SQLException exception) {
        SQLException current = exception;
        // Follows getNextException, so a closed-connection error nested behind another exception
        // still counts; it returns false only when no link in the chain matches.
        while (current != null) {
            String sqlState = current.getSQLState();
            if ("08003".equals(sqlState)) {
                return true;
            }

            String message = current.getMessage();
            if (message != null) {
                String lowerMessage = message.toLowerCase(Locale.ROOT);
                if (lowerMessage.contains("connection closed")
                    || lowerMessage.contains("database connection closed")
                    || lowerMessage.contains("database is closed")
                    || lowerMessage.contains("closed connection")) {
                    return true;
                }
            }

            current = current.getNextException();
        }

        return false;
    }
    
    /**
     * Tries up to maxRetries times to build the pool and set up the schema, returning true on the
     * first success; with maxRetries of 0 or less the loop never runs and it returns false.
     */
    private boolean initializeMySQL() {
        SQLException lastException = null;
        
        // Retry logic for MySQL connection
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                loadMySQLDriver();
                
                // Configure HikariCP
                HikariConfig config = new HikariConfig();
                config.setJdbcUrl(buildMySQLConnectionUrl());
                config.setUsername(username);
                config.setPassword(password);
                config.setMaximumPoolSize(maxConnections);
                // The timeout is configured in seconds and Hikari takes milliseconds, so 30
                // becomes 30000.
                config.setConnectionTimeout(connectionTimeout * 1000L); // ms
                config.setPoolName("EvnoRio-HikariCP");
                
                // Assigned before the test connection so that createTables and the other schema
                // calls, which go through getConnection, already see the pool.
                this.hikari = new HikariDataSource(config);
                if (plugin.shouldLogDatabaseDetails()) {
                    plugin.getLogger().info("HikariCP connection pool created.");
                }

                // Borrowing one connection first confirms the pool can reach the server; the
                // schema calls borrow their own connections, and this one returns to the pool when
                // the block ends.
                try (Connection conn = hikari.getConnection()) {
                    createTables();
                    createIndexes();
                    checkAndAddMissingColumns();
                    if (plugin.shouldLogDatabaseDetails()) {
                        plugin.getLogger().info("MySQL connection established and tables verified");
                    }
                    return true;
                }
                
            } catch (Exception e) {
                // Only SQLExceptions are kept for the final log; a failure of another type, such
                // as a pool start-up error, is logged per attempt but leaves lastException
                // unchanged.
                if (e instanceof SQLException) {
                    lastException = (SQLException) e;
                }
                plugin.getLogger().log(Level.WARNING, "MySQL connection attempt " + attempt + " failed: " + e.getMessage(), e);
                // A failed attempt discards its pool, so the next attempt builds a new one and
                // getConnection never hands out a connection from a half-initialised pool.
                if (hikari != null) {
                    hikari.close();
                    hikari = null;
                }
                // No sleep after the last attempt; with maxRetries 3, failures wait 2000 ms after
                // attempt 1 and 4000 ms after attempt 2, then give up. An interrupt during the
                // sleep restores the interrupt flag and the loop moves on to the next attempt at
                // once.
                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(2000 * attempt); // Linear backoff: 2s, 4s, 6s, ...
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        // lastException may be null here when no attempt failed with an SQLException.
        plugin.getLogger().log(Level.SEVERE, "MySQL initialization failed after " + maxRetries + " attempts", lastException);
        return false;
    }
    
    /**
     * Makes a MySQL JDBC driver available before the pool is built; success is cached in
     * mysqlDriverLoaded, so later retries skip the lookup.
     */
    private void loadMySQLDriver() throws SQLException {
        if (mysqlDriverLoaded) {
            return;
        }
        
        // Tried in order and the first class that loads wins; loading a JDBC 4 driver class
        // registers it with DriverManager.
        String[] driverClasses = {
            "com.mysql.cj.jdbc.Driver",
            "com.mysql.jdbc.Driver",

            "evnorio.libs.mysql.cj.jdbc.Driver",
            "evnorio.libs.mysql.jdbc.Driver"
        };
        
        for (String driverClass : driverClasses) {
            try {
                Class.forName(driverClass);
                mysqlDriverLoaded = true;
                if (plugin.shouldLogDatabaseDetails()) {
                    plugin.getLogger().info("Loaded MySQL driver: " + driverClass);
                }
                return;
            } catch (ClassNotFoundException ignored) {
                // Try next driver class
            }
        }
        
        // Fallback when none of the listed classes is present: asks DriverManager whether any
        // registered driver accepts the MySQL URL; DriverManager throws SQLException when none
        // does, which is caught so the clearer error below is thrown.
        try {
            Driver driver = DriverManager.getDriver(buildMySQLConnectionUrl());
            if (driver != null) {
                mysqlDriverLoaded = true;
                if (plugin.shouldLogDatabaseDetails()) {
                    plugin.getLogger().info("Detected MySQL driver via DriverManager: " + driver.getClass().getName());
                }
                return;
            }
        } catch (SQLException ignored) {
        }
        
        throw new SQLException("MySQL JDBC driver not found in classpath");
    }
    
    /**
     * Builds the JDBC URL from the config fields, for use by both the driver lookup and the pool.
     */
    private String buildMySQLConnectionUrl() {
        // SSL is either required or only preferred, so useSSL=false still lets the connection use
        // SSL when the server offers it.
        String sslMode = useSSL ? "REQUIRED" : "PREFERRED";
        
        // The connectTimeout placeholder is followed by three literal zeros, turning the
        // configured seconds into milliseconds: connectionTimeout 30 yields connectTimeout=30000.
        return String.format(
            "jdbc:mysql://%s:%d/%s?useSSL=%s&sslMode=%s&allowPublicKeyRetrieval=true&serverTimezone=UTC&connectTimeout=%d000&useUnicode=true&characterEncoding=UTF-8&cachePrepStmts=true&prepStmtCacheSize=250&prepStmtCacheSqlLimit=2048",
            host, port, database, useSSL, sslMode, connectionTimeout
        );
    }
    
    /**
     * Creates the animal table and the metadata table when they do not exist; existing tables are
     * left untouched, so columns added later come from checkAndAddMissingColumns.
     */
    private void createTables() throws SQLException {
        String sql;

        if (storageType == StorageType.SQLITE) {
            sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                  "uuid TEXT PRIMARY KEY NOT NULL," +
                  "hunger INTEGER NOT NULL," +
                  "max_hunger INTEGER NOT NULL," +
                  "level INTEGER NOT NULL," +
                  "feed_count INTEGER NOT NULL," +
                  "bond_level INTEGER NOT NULL," +
                  "resource_count INTEGER NOT NULL," +
                  "custom_name TEXT," +
                  "name_color TEXT," +
                  "animal_id INTEGER," +
                  "thirst INTEGER NOT NULL DEFAULT 20," +
                  "max_thirst INTEGER NOT NULL DEFAULT 20," +
                  "is_sick INTEGER NOT NULL DEFAULT 0," +
                  "home_center_world TEXT," +
                  "home_center_x REAL," +
                  "home_center_y REAL," +
                  "home_center_z REAL," +
                  "home_radius INTEGER," +
                  "last_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                  ")";
        } else {
            // The MySQL table declares its three indexes inline, so on a fresh table createIndexes
            // finds them already present and ensureIndex ignores the duplicate errors.
            sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                  "uuid VARCHAR(36) PRIMARY KEY NOT NULL," +
                  "hunger INT NOT NULL," +
                  "max_hunger INT NOT NULL," +
                  "level INT NOT NULL," +
                  "feed_count INT NOT NULL," +
                  "bond_level INT NOT NULL," +
                  "resource_count INT NOT NULL," +
                  "custom_name VARCHAR(32)," +
                  "name_color VARCHAR(16)," +
                  "animal_id INT," +
                  "thirst INT NOT NULL DEFAULT 20," +
                  "max_thirst INT NOT NULL DEFAULT 20," +
                  "is_sick TINYINT(1) NOT NULL DEFAULT 0," +
                  "home_center_world VARCHAR(255)," +
                  "home_center_x DOUBLE," +
                  "home_center_y DOUBLE," +
                  "home_center_z DOUBLE," +
                  "home_radius INT," +
                  "last_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP," +
                  "INDEX idx_animal_id (animal_id)," +
                  "INDEX idx_last_update (last_update)," +
                  "INDEX idx_custom_name (custom_name)" +
                  ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";
        }

        // In SQLite mode this closes only the proxy view, which leaves the shared connection open.
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }

        // Create metadata table if it doesn't exist
        createMetaDataTable();
    }

    /**
     * Adds the lookup indexes on animal_id, last_update and custom_name; it runs on every
     * initialisation, so it must succeed when the indexes already exist.
     */
    private void createIndexes() throws SQLException {
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            // The SQLite index names differ from the MySQL ones, so each backend keeps its own set
            // of names.
            if (storageType == StorageType.SQLITE) {
                // SQLite supports CREATE INDEX IF NOT EXISTS
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_animal_data_animal_id ON " + tableName + " (animal_id)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_animal_data_last_update ON " + tableName + " (last_update)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_animal_data_custom_name ON " + tableName + " (custom_name)");
            } else {
                // MySQL: try creating indexes, ignore if they already exist
                ensureIndex(stmt, "idx_animal_id", "CREATE INDEX idx_animal_id ON " + tableName + " (animal_id)");
                ensureIndex(stmt, "idx_last_update", "CREATE INDEX idx_last_update ON " + tableName + " (last_update)");
                ensureIndex(stmt, "idx_custom_name", "CREATE INDEX idx_custom_name ON " + tableName + " (custom_name)");
            }
        }
    }

    /**
     * Runs one CREATE INDEX and swallows the error when it concerns an index that already exists.
     */
    private void ensureIndex(Statement stmt, String indexName, String sql) throws SQLException {
        try {
            stmt.execute(sql);
        } catch (SQLException e) {
            // A null message becomes empty, so it matches none of the checks and the error is
            // rethrown; a message naming this index, such as one containing "idx_last_update", is
            // treated as already existing.
            String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
            // Only rethrow errors that don't indicate an existing index
            if (!message.contains("duplicate key name") && !message.contains("already exists")
                    && !message.contains(indexName.toLowerCase(Locale.ROOT))) {
                throw e;
            }
            // Index already exists, that's fine
        }
    }

    /**
     * Creates the key/value table used by saveMetaData and loadMetaData.
     */
    private void createMetaDataTable() throws SQLException {
        String sql;
        if (storageType == StorageType.SQLITE) {
            // The key column is quoted with backticks because KEY is a reserved word in MySQL;
            // SQLite also accepts backticks around identifiers, so the same queries work on both
            // backends.
            sql = "CREATE TABLE IF NOT EXISTS meta_data (" +
                  "`key` TEXT PRIMARY KEY NOT NULL," +
                  "value TEXT NOT NULL" +
                  ")";
        } else {
            // On MySQL keys are limited to the 32-character column.
            sql = "CREATE TABLE IF NOT EXISTS meta_data (" +
                  "`key` VARCHAR(32) PRIMARY KEY NOT NULL," +
                  "value TEXT NOT NULL" +
                  ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        }
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * Checks for missing columns in the animal_data table and adds them if necessary.
     * Used to support database schema migration for new versions.
     */
    private void checkAndAddMissingColumns() {
        // Columns that tables created before these fields existed may lack; a freshly created
        // table already has all of them, so nothing is altered.
        String[] columns = {"home_center_world", "home_center_x", "home_center_y", "home_center_z", "home_radius", "thirst", "max_thirst", "is_sick"};
        // Any SQLException is logged as a warning and not thrown, so initialisation goes on even
        // if a column could not be added.
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            DatabaseMetaData md = conn.getMetaData();
            for (String col : columns) {
                // Each column is looked up by name in the table's metadata, and an empty result
                // means it must be added.
                try (ResultSet rs = md.getColumns(null, null, "animal_data", col)) {
                    if (!rs.next()) {
                        addMissingColumn(col, stmt);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error checking/adding missing columns", e);
        }
    }

    /**
     * Adds a missing column to the animal_data table.
     * @param column The column name to add
     * @param stmt The statement used to execute the ALTER TABLE
     * @throws SQLException If SQL error occurs
     */
    private void addMissingColumn(String column, Statement stmt) throws SQLException {
        // Maps a column name to its ALTER TABLE for the current backend; the final else branch
        // serves home_radius and also any name not matched above.
        String alterSql;
        if (storageType == StorageType.SQLITE) {
            if ("home_center_world".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN home_center_world TEXT";
            } else if ("home_center_x".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN home_center_x REAL";
            } else if ("home_center_y".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN home_center_y REAL";
            } else if ("home_center_z".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN home_center_z REAL";
            } else if ("thirst".equals(column)) {
                // Added columns carry a default but no NOT NULL, unlike CREATE TABLE, so older
                // rows get 20 for thirst without being rejected.
                alterSql = "ALTER TABLE animal_data ADD COLUMN thirst INTEGER DEFAULT 20";
            } else if ("max_thirst".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN max_thirst INTEGER DEFAULT 20";
            } else if ("is_sick".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN is_sick INTEGER DEFAULT 0";
            } else { // home_radius
                alterSql = "ALTER TABLE animal_data ADD COLUMN home_radius INTEGER";
            }
        } else {
            if ("home_center_world".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN home_center_world VARCHAR(255)";
            } else if ("home_center_x".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN home_center_x DOUBLE";
            } else if ("home_center_y".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN home_center_y DOUBLE";
            } else if ("home_center_z".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN home_center_z DOUBLE";
            } else if ("thirst".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN thirst INT DEFAULT 20";
            } else if ("max_thirst".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN max_thirst INT DEFAULT 20";
            } else if ("is_sick".equals(column)) {
                alterSql = "ALTER TABLE animal_data ADD COLUMN is_sick TINYINT(1) DEFAULT 0";
            } else { // home_radius
                alterSql = "ALTER TABLE animal_data ADD COLUMN home_radius INT";
            }
        }
        // "already exists" or "Duplicate" in the message, checked case-sensitively, means the
        // column was added after the metadata check ran; that case is ignored and any other error
        // goes back to checkAndAddMissingColumns, which logs it.
        try {
            stmt.executeUpdate(alterSql);
            plugin.getLogger().info("Added missing column: " + column);
        } catch (SQLException e) {
            String message = e.getMessage() == null ? "" : e.getMessage();
            if (!message.contains("already exists") && !message.contains("Duplicate")) {
                throw e;
            }
        }
    }

    /**
     * Upserts all given animals in one transaction: either every row is written and every entry is
     * marked saved, or the batch is rolled back and none are. Errors are logged, not thrown.
     */
    public void saveAnimalsBatch(Map<UUID, AnimalData> animalsToSave, Map<UUID, Integer> uuidToIdMap) {
        // An empty map returns before any SQL connection is opened.
        if (animalsToSave.isEmpty()) return;

        String sql;
        if (storageType == StorageType.SQLITE) {
            // The upsert writes only the core columns; home_center_* and home_radius are not in
            // the statement, so an update leaves existing home values unchanged.
            sql = "INSERT INTO " + tableName + " (uuid, hunger, max_hunger, level, feed_count, bond_level, resource_count, custom_name, name_color, animal_id, thirst, max_thirst, is_sick) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                  "ON CONFLICT(uuid) DO UPDATE SET hunger=excluded.hunger, max_hunger=excluded.max_hunger, level=excluded.level, " +
                  "feed_count=excluded.feed_count, bond_level=excluded.bond_level, resource_count=excluded.resource_count, " +
                  "custom_name=excluded.custom_name, name_color=excluded.name_color, animal_id=excluded.animal_id, " +
                  "thirst=excluded.thirst, max_thirst=excluded.max_thirst, is_sick=excluded.is_sick, last_update=CURRENT_TIMESTAMP";
        } else {
            sql = "INSERT INTO " + tableName + " (uuid, hunger, max_hunger, level, feed_count, bond_level, resource_count, custom_name, name_color, animal_id, thirst, max_thirst, is_sick) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                  "ON DUPLICATE KEY UPDATE hunger=VALUES(hunger), max_hunger=VALUES(max_hunger), level=VALUES(level), " +
                  "feed_count=VALUES(feed_count), bond_level=VALUES(bond_level), resource_count=VALUES(resource_count), " +
                  "custom_name=VALUES(custom_name), name_color=VALUES(name_color), animal_id=VALUES(animal_id), " +
                  "thirst=VALUES(thirst), max_thirst=VALUES(max_thirst), is_sick=VALUES(is_sick), last_update=CURRENT_TIMESTAMP";
        }

        // Like a pooled MySQL connection, the SQLite batch gets its own connection, so writes on the shared one stay out of its transaction
        try (Connection conn = storageType == StorageType.SQLITE
                ? DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/data.db")
                : getConnection()) {
            if (storageType == StorageType.SQLITE) {
                configureSQLiteConnection(conn);
            }
            // Autocommit is restored in finally, so a pooled MySQL connection goes back to the
            // pool in its original mode.
            boolean originalAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false); // Transaction start
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Map.Entry<UUID, AnimalData> entry : animalsToSave.entrySet()) {
                    UUID uuid = entry.getKey();
                    AnimalData data = entry.getValue();

                    ps.setString(1, uuid.toString());
                    ps.setInt(2, data.getHunger());
                    ps.setInt(3, data.getMaxHunger());
                    ps.setInt(4, data.getLevel());
                    ps.setInt(5, data.getFeedCount());
                    ps.setInt(6, data.getBondLevel());
                    ps.setInt(7, data.getResourceCount());
                    ps.setString(8, data.getCustomName());
                    ps.setString(9, getSafeColorName(data));

                    // Missing or negative ids are stored as SQL NULL: a uuid absent from
                    // uuidToIdMap or mapped to -1 gives NULL, while 0 is stored as 0.
                    Integer animalIdObj = uuidToIdMap.get(uuid);
                    if (animalIdObj != null && animalIdObj >= 0) {
                        ps.setInt(10, animalIdObj);
                    } else {
                        ps.setNull(10, Types.INTEGER);
                    }

                    ps.setInt(11, data.getThirst());
                    ps.setInt(12, data.getMaxThirst());
                    ps.setInt(13, data.isSick() ? 1 : 0);
                    ps.addBatch();
                }

                // The batch is sent only once every row has been bound, so a failure while binding
                // a row also reaches the rollback below.
                ps.executeBatch();
                conn.commit(); // Transaction commit

                // Only after the commit succeeds are entries marked saved; on rollback markSaved
                // is not called, so those entries keep their unsaved state.
                animalsToSave.values().forEach(AnimalData::markSaved);
            } catch (SQLException e) {
                // The rolled-back error is logged but not rethrown, so callers cannot tell from
                // the return whether the batch was written.
                conn.rollback(); // Transaction rollback on error
                plugin.getLogger().log(Level.SEVERE, "Failed to save animal batch! Rolling back.", e);
            } finally {
                conn.setAutoCommit(originalAutoCommit);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database error during batch save", e);
        }
    }

    /**
     * Saves animal data to the database.
     * @param uuid The UUID of the animal
     * @param data The AnimalData object
     * @param animalId The animal's numeric ID (negative stores NULL)
     * @return true if successful; failures are thrown as SQLException
     */
    public boolean saveAnimalData(UUID uuid, AnimalData data, int animalId) throws SQLException {
        // Upserts a single row on the connection from getConnection, in its current autocommit
        // mode; unlike the batch it never returns false, since every failure is logged and
        // rethrown.
        String sql;

        if (storageType == StorageType.SQLITE) {
            sql = "INSERT INTO " + tableName + " (uuid, hunger, max_hunger, level, feed_count, bond_level, " +
                  "resource_count, custom_name, name_color, animal_id, thirst, max_thirst, is_sick) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                  "ON CONFLICT(uuid) DO UPDATE SET hunger=excluded.hunger, max_hunger=excluded.max_hunger, level=excluded.level, " +
                  "feed_count=excluded.feed_count, bond_level=excluded.bond_level, resource_count=excluded.resource_count, " +
                  "custom_name=excluded.custom_name, name_color=excluded.name_color, animal_id=excluded.animal_id, " +
                  "thirst=excluded.thirst, max_thirst=excluded.max_thirst, is_sick=excluded.is_sick, last_update=CURRENT_TIMESTAMP";
        } else {
            sql = "INSERT INTO " + tableName + " (uuid, hunger, max_hunger, level, feed_count, bond_level, " +
                  "resource_count, custom_name, name_color, animal_id, thirst, max_thirst, is_sick) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                  "ON DUPLICATE KEY UPDATE " +
                  "hunger=VALUES(hunger), max_hunger=VALUES(max_hunger), level=VALUES(level), " +
                  "feed_count=VALUES(feed_count), bond_level=VALUES(bond_level), resource_count=VALUES(resource_count), " +
                  "custom_name=VALUES(custom_name), name_color=VALUES(name_color), animal_id=VALUES(animal_id), " +
                  "thirst=VALUES(thirst), max_thirst=VALUES(max_thirst), is_sick=VALUES(is_sick), last_update=CURRENT_TIMESTAMP";
        }

        // In SQLite mode this is the shared view, so the write runs on the shared connection under
        // its lock.
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, data.getHunger());
            ps.setInt(3, data.getMaxHunger());
            ps.setInt(4, data.getLevel());
            ps.setInt(5, data.getFeedCount());
            ps.setInt(6, data.getBondLevel());
            ps.setInt(7, data.getResourceCount());
            ps.setString(8, data.getCustomName());
            ps.setString(9, getSafeColorName(data));
            // A negative animalId stores NULL, matching the batch path; 0 and above are stored as
            // given.
            if (animalId >= 0) {
                ps.setInt(10, animalId);
            } else {
                ps.setNull(10, Types.INTEGER);
            }
            ps.setInt(11, data.getThirst());
            ps.setInt(12, data.getMaxThirst());
            ps.setInt(13, data.isSick() ? 1 : 0);
            ps.executeUpdate();
            // markSaved runs only after executeUpdate returns, so a failed write leaves the object
            // unsaved.
            data.markSaved(); // Reset dirty flag after successful save
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error saving animal data for UUID: " + uuid, e);
            throw e; // Re-throw to caller for proper handling
        }
    }

    /**
     * Saves animal data asynchronously.
     * @param uuid The UUID of the animal
     * @param data The AnimalData object
     * @param animalId The animal's numeric ID
     * @return CompletableFuture representing the async operation
     */
    public CompletableFuture<Boolean> saveAnimalDataAsync(UUID uuid, AnimalData data, int animalId) {
        // Fast refusal once close() has begun; the future completes with false and no task is
        // queued.
        if (shuttingDown || asyncExecutor.isShutdown()) {
            return CompletableFuture.completedFuture(false);
        }
        // The catch covers the race where close() shuts the executor between the check above and
        // submission. SQLExceptions become a false result, while other runtime exceptions complete
        // the future exceptionally.
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return saveAnimalData(uuid, data, animalId);
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.WARNING, "Async save failed for UUID: " + uuid, e);
                    return false;
                }
            }, asyncExecutor);
        } catch (RejectedExecutionException e) {
            plugin.getLogger().log(Level.FINE, "Async save task rejected during shutdown for UUID: " + uuid, e);
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Loads animal data from the database by UUID.
     * @param uuid The UUID of the animal
     * @return AnimalData object or null if not found
     */
    public AnimalData loadAnimalData(UUID uuid) throws SQLException {
        // SELECT * lets parseAnimalData probe columns that older databases may lack.
        String sql = "SELECT * FROM " + tableName + " WHERE uuid = ?";
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // The uuid is the primary key, so at most one row can match; no row makes the
                // method return null.
                if (rs.next()) {
                    return parseAnimalData(rs);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error loading animal data for UUID: " + uuid, e);
            throw e;
        }
        return null;
    }

    /**
     * Loads all animal data from the database.
     * @return Map of UUID to AnimalData for all recorded animals
     */
    public Map<UUID, AnimalData> loadAllAnimalData() throws SQLException {
        Map<UUID, AnimalData> dataMap = new HashMap<>();
        String sql = "SELECT * FROM " + tableName;
        
        // The whole table is read into memory in one pass on one connection.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            
            while (rs.next()) {
                // A uuid value that is not a valid UUID throws IllegalArgumentException, which the
                // SQLException handler does not catch.
                UUID uuid = UUID.fromString(rs.getString("uuid"));
                AnimalData data = parseAnimalData(rs);
                dataMap.put(uuid, data);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error loading all animal data", e);
            throw e;
        }
        return dataMap;
    }
    
    /**
     * Safely retrieves the color name from AnimalData, defaulting to YELLOW if null.
     */
    private String getSafeColorName(AnimalData data) {
        // Stores the enum constant's name, so a null color is written as "YELLOW" and
        // parseAnimalData reads it back with ChatColor.valueOf.
        return data.getNameColor() == null ? ChatColor.YELLOW.name() : data.getNameColor().name();
    }
    
    /**
     * Parses ResultSet into AnimalData object.
     */
    private AnimalData parseAnimalData(ResultSet rs) throws SQLException {
        // Defaults used when the thirst and sickness columns cannot be read.
        int thirst = 20;
        int maxThirst = 20;
        boolean isSick = false;
        
        // Try to read new columns, but handle gracefully if they don't exist
        try {
            thirst = rs.getInt("thirst");
            maxThirst = rs.getInt("max_thirst");
            // Only the value 1 means sick; 0, NULL and any other number give false.
            isSick = rs.getInt("is_sick") == 1;
        } catch (SQLException e) {
            // Columns don't exist in old databases - use defaults
        }
        
        AnimalData data = new AnimalData(
            rs.getInt("hunger"),
            rs.getInt("max_hunger"),
            rs.getInt("level"),
            rs.getInt("feed_count"),
            rs.getInt("bond_level"),
            rs.getInt("resource_count"),
            thirst,
            maxThirst,
            isSick
        );
        data.setCustomName(rs.getString("custom_name"));
        String colorName = rs.getString("name_color");
        // When name_color is NULL, setNameColor is not called and AnimalData keeps whatever color
        // it starts with.
        if (colorName != null) {
            try {
                data.setNameColor(ChatColor.valueOf(colorName));
            } catch (IllegalArgumentException e) {
                data.setNameColor(ChatColor.YELLOW);
            }
        }
        
        // Mark as saved after parsing (data is fresh from database)
        data.markSaved();
        
        return data;
    }

    /**
     * Loads all animal IDs and their associated UUIDs for efficient lookup.
     * @return Map of numeric animal ID to UUID
     */
    public Map<Integer, UUID> loadAnimalIdMap() throws SQLException {
        // Builds the reverse lookup from numeric id to uuid.
        Map<Integer, UUID> idMap = new HashMap<>();
        // Rows with NULL animal_id are left out, and animal_id has only an index and no unique
        // constraint, so two rows may share an id; the row read later then replaces the earlier
        // one in the map.
        String sql = "SELECT uuid, animal_id FROM " + tableName + " WHERE animal_id IS NOT NULL";
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                int animalId = rs.getInt("animal_id");
                UUID uuid = UUID.fromString(rs.getString("uuid"));
                idMap.put(animalId, uuid);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error loading animal ID map", e);
            throw e;
        }
        return idMap;
    }

    /**
     * Deletes animal data from the database asynchronously.
     * @param uuid The UUID of the animal to delete
     * @return future completing with true if deleted, false otherwise
     */
    public CompletableFuture<Boolean> deleteAnimalDataAsync(UUID uuid) {
        if (shuttingDown || asyncExecutor.isShutdown()) {
            return CompletableFuture.completedFuture(false);
        }
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return deleteAnimalData(uuid);
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.WARNING, "Async delete failed for UUID: " + uuid, e);
                    return false;
                }
            }, asyncExecutor);
        } catch (RejectedExecutionException e) {
            plugin.getLogger().log(Level.FINE, "Async delete task rejected during shutdown for UUID: " + uuid, e);
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Returns true once the DELETE runs, whether or not a row matched, because the update count is
     * not read; SQL errors are logged and rethrown.
     */
    public boolean deleteAnimalData(UUID uuid) throws SQLException {
        String sql = "DELETE FROM " + tableName + " WHERE uuid = ?";
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error deleting animal data for UUID: " + uuid, e);
            throw e;
        }
    }
    
    /**
     * Saves a key-value pair to the metadata table.
     * @param key The metadata key
     * @param value The metadata value
     */
    public void saveMetaData(String key, String value) throws SQLException {
        // Both statements replace the value of an existing key, so saving the same key twice keeps
        // only the last value.
        String sql = storageType == StorageType.SQLITE
            ? "INSERT OR REPLACE INTO meta_data (`key`, value) VALUES (?, ?)"
            : "INSERT INTO meta_data (`key`, value) VALUES (?, ?) ON DUPLICATE KEY UPDATE value=VALUES(value)";

        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error saving metadata: " + key, e);
            throw e;
        }
    }

    /**
     * Loads a value from the metadata table by its key.
     * @param key The metadata key to look for
     * @return The value as a String, or null if not found
     */
    public String loadMetaData(String key) throws SQLException {
        // Returns null when the key has no row; a row always has a value, since the column is NOT
        // NULL.
        String sql = "SELECT value FROM meta_data WHERE `key` = ?";
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("value");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error loading metadata: " + key, e);
            throw e;
        }
        return null;
    }

    /**
     * Gets database connection.
     */
    public Connection getConnection() throws SQLException {
        // SQLite returns the same proxy object on every call, so closing it is harmless; MySQL
        // returns a distinct pooled connection that the caller must close to give back to the
        // pool.
        if (storageType == StorageType.SQLITE) {
            ensureSQLiteConnection();
            if (sqliteConnectionView == null) {
                sqliteConnectionView = createSQLiteConnectionView();
            }
            return sqliteConnectionView;
        }
        return getMySQLConnection();
    }

    /**
     * Gets MySQL connection from HikariCP pool.
     */
    private Connection getMySQLConnection() throws SQLException {
        // Throws until initializeMySQL has built a pool, and again after a failed attempt or
        // close() has closed it.
        if (hikari != null && !hikari.isClosed()) {
            return hikari.getConnection();
        } else {
            throw new SQLException("HikariCP is not initialized or closed");
        }
    }
                
    /**
     * Cleanup methods for database maintenance.
     */
    public void cleanupOldRecords(int daysOld) throws SQLException {
        // Deletes rows whose last_update is older than the given number of days; last_update is
        // refreshed by every upsert, so an animal saved recently is kept.
        String sql = storageType == StorageType.SQLITE
            ? "DELETE FROM " + tableName + " WHERE last_update < datetime('now', '-' || ? || ' days')"
            : "DELETE FROM " + tableName + " WHERE last_update < DATE_SUB(NOW(), INTERVAL ? DAY)";
        
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // The parameter joins the SQLite modifier string: 30 becomes '-30 days', so rows older
            // than now minus 30 days are removed; MySQL uses the same number as an INTERVAL in
            // days.
            ps.setInt(1, daysOld);
            int deletedRows = ps.executeUpdate();
            plugin.getLogger().info("Cleaned up " + deletedRows + " old records");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error cleaning up old records", e);
            throw e;
        }
    }
       
    /**
     * Closes all database connections.
     */
    public void close() {
        // Setting the flag first makes new async calls return false at once and stops the SQLite
        // proxy from reopening a connection while the executor drains.
        shuttingDown = true;
        asyncExecutor.shutdown();
        try {
            // Queued saves get up to 10 seconds to finish against the still-open connections;
            // after that, running tasks are interrupted and queued ones dropped.
            if (!asyncExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                asyncExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            asyncExecutor.shutdownNow();
        }
        // Connections are closed only after the executor has stopped, so draining tasks never find
        // them closed.
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
            // Clearing the view means getConnection would build a new proxy, but
            // ensureSQLiteConnection refuses to reopen because shuttingDown is set, so later
            // SQLite calls fail with an SQLException.
            sqliteConnectionView = null;
            if (hikari != null && !hikari.isClosed()) {
                hikari.close();
            }
            plugin.getLogger().info("Database connections closed");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error closing database connections", e);
        }
    }
    
    /**
     * Collects the row count, storage size, backend type and a connection count into a fresh
     * DatabaseStats; SQL errors propagate to the caller.
     */
    public DatabaseStats getStats() throws SQLException {
        DatabaseStats stats = new DatabaseStats();
        
        // Get total records
        String countSql = "SELECT COUNT(*) as total FROM " + tableName;
        try (Connection conn = getConnection();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(countSql)) {
            if (rs.next()) {
                stats.totalRecords = rs.getInt("total");
            }
        }
        
        // Get database size (SQLite file size or MySQL table info)
        if (storageType == StorageType.SQLITE) {
            // For SQLite the size is the main database file's length in bytes; File.length gives 0
            // when the file does not exist.
            String path = plugin.getDataFolder().getAbsolutePath() + "/data.db";
            java.io.File dbFile = new java.io.File(path);
            stats.databaseSize = dbFile.length();
        } else {
            // information_schema reports data plus index bytes for this table, converted to
            // megabytes and rounded to two decimals.
            String sizeSql = "SELECT ROUND(SUM(data_length + index_length) / 1024 / 1024, 2) as size_mb " +
                           "FROM information_schema.tables WHERE table_schema = ? AND table_name = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sizeSql)) {
                ps.setString(1, database);
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // Converts the rounded megabytes back to bytes, so precision is lost: 1.5
                        // MB becomes 1572864 bytes, and a table under about 5 KB rounds to 0.
                        stats.databaseSize = (long) (rs.getDouble("size_mb") * 1024 * 1024);
                    }
                }
            }
        }
        
        stats.storageType = storageType;
        
        // Get HikariCP pool info
        if (hikari != null) {
            // For MySQL this is the number of pooled connections currently borrowed, read from
            // Hikari's pool MXBean.
            stats.activeConnections = hikari.getHikariPoolMXBean().getActiveConnections();
        } else {
            // SQLite, or MySQL without a pool, reports a fixed 1.
            stats.activeConnections = 1;
        }
        
        return stats;
    }
    
    /**
     * Stats record for logging and monitoring.
     */
    public static class DatabaseStats {
        /**
         * Row count of the animal table at the time of the query.
         */
        public int totalRecords;
        /**
         * Size in bytes: the file length for SQLite, or the rounded information_schema figure for
         * MySQL.
         */
        public long databaseSize;
        public StorageType storageType;
        /**
         * For MySQL, the connections borrowed from the pool when the stats were taken; otherwise
         * the fixed value 1.
         */
        public int activeConnections;
        
        /**
         * Picks the largest unit that keeps the number at 1 or more, using 1024 steps: 500 gives
         * "500 B", 1536 gives "1.50 KB", and 3145728 gives "3.00 MB".
         */
        public String getFormattedSize() {
            if (databaseSize < 1024) return databaseSize + " B";
            if (databaseSize < 1024 * 1024) return String.format("%.2f KB", databaseSize / 1024.0);
            return String.format("%.2f MB", databaseSize / 1024.0 / 1024.0);
        }
    }
}
