// Stand-in for MythicMobs' mob registry (the object MythicBukkit.getMobManager() returns; plain replacement).
package io.lumine.mythic.core.mobs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Entity;

public class MobManager {
    private final Map<UUID, ActiveMob> mobs = new ConcurrentHashMap<>();

    public ActiveMob mark(Entity entity, String mobType) {
        ActiveMob mob = new ActiveMob(mobType);
        mobs.put(entity.getUniqueId(), mob);
        return mob;
    }

    public boolean isActiveMob(UUID uuid) {
        return uuid != null && mobs.containsKey(uuid);
    }

    public ActiveMob getMythicMobInstance(Entity entity) {
        return entity == null ? null : mobs.get(entity.getUniqueId());
    }
}
