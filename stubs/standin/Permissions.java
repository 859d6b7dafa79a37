// Stand-in for the server's default permissions: the plugin.yml `permissions:` defaults (true/false/op/not op) and children.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Permissions {
    private static final Map<String, Map<?, ?>> DECLARED = new ConcurrentHashMap<>();

    private Permissions() {
    }

    public static void register(Map<String, Object> permissions) {
        permissions.forEach((name, props) -> DECLARED.put(name.toLowerCase(Locale.ROOT), props instanceof Map<?, ?> m ? m : Map.of()));
    }

    public static void clear() { DECLARED.clear(); }

    // What a player without explicit permissions has: the defaults that apply to op/non-op, with their children;
    // an undeclared permission defaults to op.
    public static boolean byDefault(String permission, boolean op) {
        Map<String, Boolean> granted = new HashMap<>();
        DECLARED.forEach((name, props) -> {
            if (applies(props, op)) {
                grant(name, true, granted);
            }
        });
        Boolean value = granted.get(permission.toLowerCase(Locale.ROOT));
        Map<?, ?> props = DECLARED.get(permission.toLowerCase(Locale.ROOT));
        return value != null ? value : props == null ? op : applies(props, op);
    }

    private static boolean applies(Map<?, ?> props, boolean op) {
        // Only spaces are stripped; Bukkit also drops underscores, so "not_op" counts as op here.
        String d = String.valueOf(props.get("default")).toLowerCase(Locale.ROOT).replace(" ", "");
        return switch (d) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "!op" -> !op;
            default -> op;
        };
    }

    // A child's value is flipped when the parent is granted false.
    private static void grant(String name, boolean value, Map<String, Boolean> granted) {
        if (granted.put(name, value) != null) {
            return;
        }
        Map<?, ?> props = DECLARED.get(name);
        if (props != null && props.get("children") instanceof Map<?, ?> children) {
            children.forEach((child, v) -> grant(String.valueOf(child).toLowerCase(Locale.ROOT), Boolean.TRUE.equals(v) == value, granted));
        }
    }
}
