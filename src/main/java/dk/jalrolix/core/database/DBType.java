package dk.jalrolix.core.database;

/**
 * This class describes the different types of databases which are supported.
 */
public enum DBType {
    /**
     * Each Database reports exactly one of these through getDBType.
     */
    SQLITE, POSTGRES, ORACLE
}
