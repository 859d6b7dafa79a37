package evnorio.evnorio;

import org.bukkit.ChatColor;

/**
 * Data model for animal instances with dirty tracking for efficient persistence.
 * Contains hunger, thirst, leveling, bonding, and customisation attributes.
 * Implements change tracking so that only modified data needs to be saved.
 */
public class AnimalData {
    
    // Core hunger system attributes
    private int hunger;
    private int maxHunger;
    
    // Leveling system attributes  
    private int level;
    private int feedCount;
    
    // Bond system attributes
    private int bondLevel;
    private int resourceCount;

    // Thirst system attributes
    private int thirst;
    private int maxThirst;
    private boolean isSick;

    // Customisation attributes
    private String customName;
    private ChatColor nameColor;

    // Change tracking attributes (volatile for thread visibility)
    private volatile boolean isDirty;
    private volatile long lastAccessTime;

    public AnimalData(int hunger, int maxHunger, int level, int feedCount, int bondLevel, int resourceCount) {
        // Thirst starts at 20 of 20 and the animal is not sick; the fallback loader uses this
        // constructor, so those three values are never restored from it.
        this(hunger, maxHunger, level, feedCount, bondLevel, resourceCount, 20, 20, false);
    }

    public AnimalData(int hunger, int maxHunger, int level, int feedCount, int bondLevel, int resourceCount, int thirst, int maxThirst, boolean isSick) {
        // Each max is floored to 1 before the current value is clamped against it, so the order
        // matters: maxHunger 0 with hunger 5 becomes max 1 and hunger 1.
        this.maxHunger = Math.max(1, maxHunger);
        this.hunger = clampToMax(hunger, this.maxHunger);
        this.level = Math.max(1, level);
        this.feedCount = Math.max(0, feedCount);
        this.bondLevel = clampBond(bondLevel);
        this.resourceCount = Math.max(0, resourceCount);
        this.maxThirst = Math.max(1, maxThirst);
        this.thirst = clampToMax(thirst, this.maxThirst);
        this.isSick = isSick;
        this.customName = null;
        this.nameColor = ChatColor.YELLOW;
        // New instances start dirty, so they count as changed before any setter runs.
        this.isDirty = true;
        this.lastAccessTime = System.currentTimeMillis();
    }

    public int getThirst() {
        return thirst;
    }

    public void setThirst(int thirst) {
        int clamped = clampToMax(thirst, maxThirst);
        // Only a real change marks dirty; setting 25 when max is 20 and thirst is already 20
        // changes nothing.
        if (this.thirst != clamped) {
            this.thirst = clamped;
            markDirty();
        }
    }

    public int getMaxThirst() {
        return maxThirst;
    }

    public void setMaxThirst(int maxThirst) {
        int safeMax = Math.max(1, maxThirst);
        if (this.maxThirst != safeMax) {
            this.maxThirst = safeMax;
            // Lowering the max pulls the current value down with it: max 20 to 10 with thirst 15
            // leaves thirst 10.
            this.thirst = clampToMax(this.thirst, safeMax);
            markDirty();
        }
    }

    public boolean isSick() {
        return isSick;
    }

    public void setSick(boolean sick) {
        if (this.isSick != sick) {
            this.isSick = sick;
            markDirty();
        }
    }

    public void markDirty() {
        this.isDirty = true;
        this.lastAccessTime = System.currentTimeMillis();
    }

    public void markSaved() {
        this.isDirty = false;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void updateAccessTime() {
        this.lastAccessTime = System.currentTimeMillis();
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public int getHunger() {
        return hunger;
    }

    public void setHunger(int hunger) {
        int clamped = clampToMax(hunger, maxHunger);
        if (this.hunger != clamped) {
            this.hunger = clamped;
            markDirty();
        }
    }

    public int getMaxHunger() {
        return maxHunger;
    }

    public void setMaxHunger(int maxHunger) {
        int safeMax = Math.max(1, maxHunger);
        if (this.maxHunger != safeMax) {
            this.maxHunger = safeMax;
            this.hunger = clampToMax(this.hunger, safeMax);
            markDirty();
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        int safe = Math.max(1, level);
        if (this.level != safe) {
            this.level = safe;
            markDirty();
        }
    }

    public int getFeedCount() {
        return feedCount;
    }

    public void setFeedCount(int feedCount) {
        int safe = Math.max(0, feedCount);
        if (this.feedCount != safe) {
            this.feedCount = safe;
            markDirty();
        }
    }

    public int getBondLevel() {
        return bondLevel;
    }

    public void setBondLevel(int bondLevel) {
        int clamped = clampBond(bondLevel);
        if (this.bondLevel != clamped) {
            this.bondLevel = clamped;
            markDirty();
        }
    }

    public int getResourceCount() {
        return resourceCount;
    }

    public void setResourceCount(int resourceCount) {
        int safe = Math.max(0, resourceCount);
        if (this.resourceCount != safe) {
            this.resourceCount = safe;
            markDirty();
        }
    }

    public void incrementResourceCount() {
        // No clamp or equality check here, since the value always changes; this always marks
        // dirty.
        this.resourceCount++;
        markDirty();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        // Allow setting to null to clear custom name
        if (this.customName == null && customName == null) {
            return; // Already null, no change
        }
        // A null stored name with a non-null argument falls through and is set.
        if (this.customName != null && this.customName.equals(customName)) {
            return; // Same value, no change
        }
        this.customName = customName;
        markDirty();
    }

    public ChatColor getNameColor() {
        // setNameColor accepts null, so the getter substitutes YELLOW.
        return nameColor != null ? nameColor : ChatColor.YELLOW;
    }

    public void setNameColor(ChatColor nameColor) {
        if (this.nameColor != nameColor) {
            this.nameColor = nameColor;
            markDirty();
        }
    }

    /**
     * Get the display name for this animal, using custom name if set or the provided default.
     * 
     * @param animalType The entity type name to use as default
     * @return Custom name if set, otherwise the animal type name
     */
    public String getDisplayName(String animalType) {
        return customName != null ? customName : animalType;
    }

    /**
     * Get the formatted name with colour code applied.
     * If the name contains colour codes, they take precedence over nameColor.
     * 
     * @param defaultName The default name to use if no custom name is set
     * @return Formatted name with colour code
     */
    public String getColoredName(String defaultName) {
        // defaultName must be non-null when no custom name is set, or the contains call below
        // throws.
        String name = (customName != null) ? customName : defaultName;
        
        // If the name contains color codes (& or §), they override nameColor
        if (name.contains("&") || name.contains("\u00a7")) {
            return name; // Return as-is
        }
        
        // Apply the nameColor
        ChatColor color = (nameColor != null) ? nameColor : ChatColor.YELLOW;
        return color + name;
    }

    private static int clampToMax(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private static int clampBond(int value) {
        // Bond is always kept within 0..100.
        return Math.max(0, Math.min(value, 100));
    }

}
