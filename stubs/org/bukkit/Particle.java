// Stand-in for the Bukkit API's org.bukkit.Particle (plain replacement for the Minecraft server).
package org.bukkit;

public enum Particle {
    CLOUD, COMPOSTER, CRIT, ENCHANTMENT_TABLE, END_ROD, FIREWORKS_SPARK, FLAME, GLOW, HEART, NOTE, PORTAL, REDSTONE,
    SMOKE_NORMAL, SPELL_MOB, TOTEM, VILLAGER_HAPPY, WATER_SPLASH;

    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * A null color is accepted here; Bukkit's constructor rejects it.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        @Override
        public String toString() { return "Dust(" + color + "," + size + ")"; }
    }
}
