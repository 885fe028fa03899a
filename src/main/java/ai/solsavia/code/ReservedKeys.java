package ai.solsavia.code;

import java.util.HashSet;
import java.util.Set;

public class ReservedKeys {
    public static final Set<String> reservedEventKeys;
    public static final Set<String> userOperationKeys;
    public static final Set<String> utmKeys;

    static {
        // Event names that the SDK reserves: the user operations plus SDK init.
        HashSet hashSet = new HashSet();
        reservedEventKeys = hashSet;
        hashSet.add("#user_add");
        hashSet.add("#user_set");
        hashSet.add("#user_set_once");
        hashSet.add("#user_unset");
        hashSet.add("#user_append");
        hashSet.add("#user_uniq_append");
        hashSet.add("#user_del");
        hashSet.add("#sdk_init");
        // The same user operation names without "#sdk_init"; both sets must be kept in step.
        HashSet hashSet2 = new HashSet();
        userOperationKeys = hashSet2;
        hashSet2.add("#user_add");
        hashSet2.add("#user_set");
        hashSet2.add("#user_set_once");
        hashSet2.add("#user_unset");
        hashSet2.add("#user_append");
        hashSet2.add("#user_uniq_append");
        hashSet2.add("#user_del");
        // Attribution keys, including "#mmp" alongside the UTM fields.
        HashSet hashSet3 = new HashSet();
        utmKeys = hashSet3;
        hashSet3.add("#utm_source");
        hashSet3.add("#utm_campaign");
        hashSet3.add("#utm_adset");
        hashSet3.add("#utm_ad");
        hashSet3.add("#mmp");
    }
}
