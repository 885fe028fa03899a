/*
 * Holds three fixed sets of reserved names, all starting with "#": the seven user-operation names,
 * those same seven plus "#sdk_init" as reserved event names, and five attribution keys.
 */
package ai.solsavia.code;

import java.util.HashSet;
import java.util.Set;

public class ReservedKeys {
    public static final Set<String> reservedEventKeys;
    public static final Set<String> userOperationKeys;
    public static final Set<String> utmKeys;

    static {
        reservedEventKeys = new HashSet<>();
        reservedEventKeys.add("#user_add");
        reservedEventKeys.add("#user_set");
        reservedEventKeys.add("#user_set_once");
        reservedEventKeys.add("#user_unset");
        reservedEventKeys.add("#user_append");
        reservedEventKeys.add("#user_uniq_append");
        reservedEventKeys.add("#user_del");
        // The only entry not also in userOperationKeys.
        reservedEventKeys.add("#sdk_init");
        userOperationKeys = new HashSet<>();
        userOperationKeys.add("#user_add");
        userOperationKeys.add("#user_set");
        userOperationKeys.add("#user_set_once");
        userOperationKeys.add("#user_unset");
        userOperationKeys.add("#user_append");
        userOperationKeys.add("#user_uniq_append");
        userOperationKeys.add("#user_del");
        // Four utm names plus "#mmp"; none appear in the other two sets.
        utmKeys = new HashSet<>();
        utmKeys.add("#utm_source");
        utmKeys.add("#utm_campaign");
        utmKeys.add("#utm_adset");
        utmKeys.add("#utm_ad");
        utmKeys.add("#mmp");
    }
}
