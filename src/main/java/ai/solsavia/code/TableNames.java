package ai.solsavia.code;

public final class TableNames {
    public TableNames() {
    }

    /**
     * Only 1 and 2 are valid; any other value throws a NullPointerException.
     */
    public static String getTableName(int i) {
        if (i == 1) {
            return "events";
        }
        if (i == 2) {
            return "campaigns";
        }
        throw null;
    }
}
