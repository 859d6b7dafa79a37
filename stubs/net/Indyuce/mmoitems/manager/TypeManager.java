// Stand-in for MMOItems' net.Indyuce.mmoitems.manager.TypeManager (plain replacement).
package net.Indyuce.mmoitems.manager;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.Indyuce.mmoitems.api.Type;

public class TypeManager {
    private final Map<String, Type> types = new ConcurrentHashMap<>();

    public Type register(String id) {
        return types.computeIfAbsent(id.toUpperCase(Locale.ROOT), Type::new);
    }

    public Type get(String id) {
        return id == null ? null : types.get(id);
    }

    public Collection<Type> getAll() {
        return types.values();
    }
}
