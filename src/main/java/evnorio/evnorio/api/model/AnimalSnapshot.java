/*
 * Combines an animal's stored AnimalData values with its entity's type, validity and position into
 * a read-only value for API callers. The from factory reads everything once, so later changes to
 * the entity or data do not show up in a snapshot that already exists.
 */
package evnorio.evnorio.api.model;

import evnorio.evnorio.AnimalData;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * Immutable animal state exposed by the public API.
 */
public final class AnimalSnapshot {
    private final UUID uniqueId;
    private final EntityType entityType;
    private final int hunger;
    private final int maxHunger;
    private final int level;
    private final int feedCount;
    private final int bondLevel;
    private final int resourceCount;
    private final String customName;
    private final ChatColor nameColor;
    /**
     * Copied from the caller's tracked argument; the snapshot does not check it.
     */
    private final boolean tracked;
    /**
     * True only if an entity was given and it reported isValid when the snapshot was taken.
     */
    private final boolean valid;
    /**
     * Null when there was no entity, location or world; x, y and z are 0 when there was no
     * location.
     */
    private final String worldName;
    private final double x;
    private final double y;
    private final double z;

    private AnimalSnapshot(UUID uniqueId, EntityType entityType, int hunger, int maxHunger, int level, int feedCount,
                           int bondLevel, int resourceCount, String customName, ChatColor nameColor, boolean tracked,
                           boolean valid, String worldName, double x, double y, double z) {
        this.uniqueId = uniqueId;
        this.entityType = entityType;
        this.hunger = hunger;
        this.maxHunger = maxHunger;
        this.level = level;
        this.feedCount = feedCount;
        this.bondLevel = bondLevel;
        this.resourceCount = resourceCount;
        this.customName = customName;
        this.nameColor = nameColor;
        this.tracked = tracked;
        this.valid = valid;
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * A null entity is allowed: the type becomes UNKNOWN, valid is false, the world is null and
     * the coordinates are 0,0,0. The uniqueId comes from the argument rather than the entity, so
     * it is kept in that case. data must not be null, because every stat is read from it.
     */
    public static AnimalSnapshot from(UUID uniqueId, Entity entity, AnimalData data, boolean tracked) {
        // The location is read once, so the world name and all three coordinates come from the
        // same position.
        Location location = entity != null ? entity.getLocation() : null;
        return new AnimalSnapshot(
            uniqueId,
            entity != null ? entity.getType() : EntityType.UNKNOWN,
            data.getHunger(),
            data.getMaxHunger(),
            data.getLevel(),
            data.getFeedCount(),
            data.getBondLevel(),
            data.getResourceCount(),
            data.getCustomName(),
            data.getNameColor(),
            tracked,
            entity != null && entity.isValid(),
            location != null && location.getWorld() != null ? location.getWorld().getName() : null,
            location != null ? location.getX() : 0,
            location != null ? location.getY() : 0,
            location != null ? location.getZ() : 0
        );
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public int getHunger() {
        return hunger;
    }

    public int getMaxHunger() {
        return maxHunger;
    }

    public int getLevel() {
        return level;
    }

    public int getFeedCount() {
        return feedCount;
    }

    public int getBondLevel() {
        return bondLevel;
    }

    public int getResourceCount() {
        return resourceCount;
    }

    public String getCustomName() {
        return customName;
    }

    public ChatColor getNameColor() {
        return nameColor;
    }

    public boolean isTracked() {
        return tracked;
    }

    public boolean isValid() {
        return valid;
    }

    public String getWorldName() {
        return worldName;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
