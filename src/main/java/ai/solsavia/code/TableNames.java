/*
 * Maps table id 1 to "events" and 2 to "campaigns"; other ids throw NullPointerException.
 */
package ai.solsavia.code;

public final class TableNames {
    public TableNames() {
    }

    public static String getTableName(int tableId) {
        if (tableId == 1) {
            return "events";
        }
        if (tableId == 2) {
            return "campaigns";
        }
        throw null;
    }
}
