// Stand-in for the Bukkit API's org.bukkit.configuration.MemorySection (plain replacement for the Minecraft server).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    protected MemorySection defaults; // root only: consulted by the getters without a default value

    protected MemorySection() {
        root = this;
        path = "";
    }

    private MemorySection(MemorySection root, String path) {
        this.root = root;
        this.path = path;
    }

    private String child(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    private Object find(String p) {
        if (p.isEmpty()) return this;
        Object cur = this;
        for (String k : p.split("\\.", -1)) {
            if (!(cur instanceof MemorySection s)) return null;
            cur = s.map.get(k);
        }
        return cur;
    }

    /**
     * Lists only keys stored here, while Bukkit's getKeys also adds the defaults' keys when
     * copyDefaults is on.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            out.add(k);
            if (deep && v instanceof MemorySection s) for (String d : s.getKeys(true)) out.add(k + "." + d);
        });
        return out;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        // Defaults never count here; Bukkit's isSet counts them when copyDefaults is on.
        return find(path) != null;
    }

    /**
     * When only the defaults hold a section at this path, getConfigurationSection returns the
     * defaults' own section object, so writes to it change the defaults, whereas Bukkit creates a
     * new section in this configuration.
     */
    public Object get(String path) {
        Object v = find(path);
        MemorySection d = root.defaults;
        return v == null && d != null ? d.find(child(path)) : v;
    }

    public Object get(String path, Object def) {
        Object v = find(path);
        return v == null ? def : v;
    }

    public void set(String path, Object value) {
        String[] keys = path.split("\\.", -1);
        MemorySection s = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = s.map.get(keys[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection(root, s.child(keys[i]));
                s.map.put(keys[i], next);
            }
            s = (MemorySection) next;
        }
        String k = keys[keys.length - 1];
        // Maps and sections are rebuilt as new child sections here, whereas Bukkit's set stores
        // the given object as it is.
        if (value instanceof MemorySection m) value = m.toMap();
        if (value == null) {
            s.map.remove(k);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection sec = new MemorySection(root, s.child(k));
            s.map.put(k, sec);
            m.forEach((mk, mv) -> sec.set(String.valueOf(mk), mv));
        } else {
            s.map.put(k, value);
        }
    }

    public void addDefault(String path, Object value) {
        if (root.defaults == null) root.defaults = new MemorySection();
        root.defaults.set(child(path), value);
    }

    public void setDefaults(MemorySection defaults) {
        root.defaults = defaults;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }

    private static Number num(Object v, Number def) {
        return v instanceof Number n ? n : def;
    }

    private static String str(Object v, String def) {
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public String getString(String path) {
        return str(get(path), null);
    }

    public String getString(String path, String def) {
        return str(find(path), def);
    }

    public int getInt(String path) {
        return num(get(path), 0).intValue();
    }

    public int getInt(String path, int def) {
        return num(find(path), def).intValue();
    }

    public long getLong(String path, long def) {
        return num(find(path), def).longValue();
    }

    public double getDouble(String path) {
        return num(get(path), 0).doubleValue();
    }

    public double getDouble(String path, double def) {
        return num(find(path), def).doubleValue();
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    public boolean isList(String path) {
        return getList(path) != null;
    }

    private List<?> list(String path) {
        List<?> l = getList(path);
        return l == null ? List.of() : l;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof Character c) out.add((int) c);
            else if (o instanceof String s) try {
                out.add(Integer.valueOf(s.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : list(path)) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection c ? c : null;
    }
}
