// Stand-in for the Bukkit API's org.bukkit.persistence.PersistentDataType (plain replacement for the Minecraft server).
package org.bukkit.persistence;

public interface PersistentDataType<T, Z> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<Z> getComplexType();

    record Primitive<P>(Class<P> getComplexType) implements PersistentDataType<P, P> {
    }
}
