/*
 * Reads every plugin setting from a Bukkit FileConfiguration once, in load, and freezes the
 * results into immutable records grouped by feature. Each value goes through a small helper that
 * supplies the default and normalises it: integers are raised to a per-key floor, strings are
 * trimmed and fall back when blank, names are upper-cased, and bar symbols must be one printable
 * ASCII character. Doubles and booleans are passed through as read. Callers get each group through
 * its accessor.
 */
package evnorio.evnorio;

import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

/** Loads and clamps the plugin's logging, riding, quality-of-life and display settings from the config. */
public final class PluginSettings {
    /**
     * Each record only carries values; all defaults and floors are applied in load, not in the
     * records.
     */
    public record LoggingSettings(boolean softDependencyStatus, boolean databaseDetails, boolean maintenanceSummary) {}
    public record RidingHudSettings(boolean enabled, int intervalTicks, int lowHungerWarningPercent, boolean playWarningSound, int barLength, String filledSymbol, String emptySymbol, String template) {}
    public record CareAlertSettings(boolean enabled, int intervalTicks, int radius, int hungryThreshold, int starvingThreshold, int repeatCooldownSeconds, boolean sendChat, boolean sendActionBar) {}
    public record WhistleSettings(boolean enabled, int defaultRadius, int maxRadius, int cooldownSeconds, int maxAnimals, int minBond, boolean requireSameWorld, int safeSearchRadius, String particle, String sound) {}
    public record WellnessSettings(boolean enabled, int intervalTicks, double healAmount, int requiredHungerPercent, int requiredBond, double bonusResourceChance, boolean showParticles, String particle) {}
    public record ComfortSettings(boolean enabled, int cooldownSeconds, int bondGain, int hungerBoost, double bonusResourceChance, int bonusResourceMinBond) {}
    public record EntityDisplaySettings(String filledSymbol, String emptySymbol) {}

    /**
     * All groups are final and set once by the private constructor, so a PluginSettings never
     * changes after load returns.
     */
    private final LoggingSettings logging; private final RidingHudSettings ridingHud; private final CareAlertSettings careAlerts; private final WhistleSettings whistle; private final WellnessSettings wellness; private final ComfortSettings comfort; private final EntityDisplaySettings entityDisplay;

    /**
     * Private, so load is the only way to build an instance.
     */
    private PluginSettings(LoggingSettings loggingSettings, RidingHudSettings ridingHudSettings, CareAlertSettings careAlertSettings, WhistleSettings whistleSettings, WellnessSettings wellnessSettings, ComfortSettings comfortSettings, EntityDisplaySettings entityDisplaySettings) { logging=loggingSettings; ridingHud=ridingHudSettings; careAlerts=careAlertSettings; whistle=whistleSettings; wellness=wellnessSettings; comfort=comfortSettings; entityDisplay=entityDisplaySettings; }

    /**
     * Builds a fresh snapshot from the configuration; any setting that is changed later is only
     * seen by calling load again.
     */
    public static PluginSettings load(FileConfiguration cfg) {
        // Riding HUD symbols fall back to the entity display bar symbols
        String filled = asciiSymbol(cfg, "entity_display.bar.filled_symbol", "|");
        // These two values are the fallbacks for the riding HUD symbols. If the riding key holds
        // an invalid symbol, the HUD uses the entity display symbol. If that is also invalid, it
        // uses the literal default "|" or ".".
        String empty = asciiSymbol(cfg, "entity_display.bar.empty_symbol", ".");
        // Integer floors are lower bounds only. A bar_length of 3 becomes 5, and an interval_ticks
        // of 0 becomes 1, while large values are kept. Default and max whistle radius are each
        // floored at 4 on their own.
        return new PluginSettings(
                new LoggingSettings(bool(cfg, "logging.soft-dependency-status", false), bool(cfg, "logging.database-details", false), bool(cfg, "logging.maintenance-summary", false)),
                new RidingHudSettings(bool(cfg, "riding.hud.enabled", true), positiveInt(cfg, "riding.hud.interval_ticks", 10, 1), positiveInt(cfg, "riding.hud.low_hunger_warning_percent", 35, 1), bool(cfg, "riding.hud.play_warning_sound", false), positiveInt(cfg, "riding.hud.bar_length", 10, 5), asciiSymbol(cfg, "riding.hud.filled_symbol", filled), asciiSymbol(cfg, "riding.hud.empty_symbol", empty), string(cfg, "riding.hud.template", "&#87CEEBRide &#808080• &#F4A460{animal} &#808080• &#FFD700Lvl {level} &#808080• {hunger_bar} &#808080{hunger}/{max_hunger} &#808080• {bond_bar} &#808080{bond}%")),
                new CareAlertSettings(bool(cfg, "quality_of_life.care_alerts.enabled", true), positiveInt(cfg, "quality_of_life.care_alerts.interval_ticks", 200, 20), positiveInt(cfg, "quality_of_life.care_alerts.radius", 28, 4), positiveInt(cfg, "quality_of_life.care_alerts.hungry_threshold", 2, 1), positiveInt(cfg, "quality_of_life.care_alerts.starving_threshold", 1, 1), positiveInt(cfg, "quality_of_life.care_alerts.repeat_cooldown_seconds", 45, 5), bool(cfg, "quality_of_life.care_alerts.send_chat", true), bool(cfg, "quality_of_life.care_alerts.send_actionbar", true)),
                new WhistleSettings(bool(cfg, "quality_of_life.whistle.enabled", true), positiveInt(cfg, "quality_of_life.whistle.default_radius", 24, 4), positiveInt(cfg, "quality_of_life.whistle.max_radius", 48, 4), positiveInt(cfg, "quality_of_life.whistle.cooldown_seconds", 20, 0), positiveInt(cfg, "quality_of_life.whistle.max_animals", 3, 1), positiveInt(cfg, "quality_of_life.whistle.min_bond", 25, 0), bool(cfg, "quality_of_life.whistle.require_same_world", true), positiveInt(cfg, "quality_of_life.whistle.safe_arrival.search_radius", 4, 1), upper(cfg, "quality_of_life.whistle.safe_arrival.particle", "PORTAL"), upper(cfg, "quality_of_life.whistle.safe_arrival.sound", "ENTITY_EXPERIENCE_ORB_PICKUP")),
                new WellnessSettings(bool(cfg, "quality_of_life.animal_wellness.enabled", true), positiveInt(cfg, "quality_of_life.animal_wellness.interval_ticks", 200, 20), doubleValue(cfg, "quality_of_life.animal_wellness.heal_amount", 1.0), positiveInt(cfg, "quality_of_life.animal_wellness.required_hunger_percent", 70, 1), positiveInt(cfg, "quality_of_life.animal_wellness.required_bond", 60, 0), doubleValue(cfg, "quality_of_life.animal_wellness.bonus_resource_chance", 0.03), bool(cfg, "quality_of_life.animal_wellness.show_particles", true), upper(cfg, "quality_of_life.animal_wellness.particle", "HEART")),
                new ComfortSettings(bool(cfg, "quality_of_life.comfort.enabled", true), positiveInt(cfg, "quality_of_life.comfort.cooldown_seconds", 60, 0), positiveInt(cfg, "quality_of_life.comfort.bond_gain", 2, 0), positiveInt(cfg, "quality_of_life.comfort.hunger_boost", 1, 0), doubleValue(cfg, "quality_of_life.comfort.bonus_resource_chance", 0.12), positiveInt(cfg, "quality_of_life.comfort.bonus_resource_min_bond", 40, 0)),
                new EntityDisplaySettings(asciiSymbol(cfg, "entity_display.bar.filled_symbol", "|"), asciiSymbol(cfg, "entity_display.bar.empty_symbol", ".")));
    }

    /**
     * Plain getters that return the records built by load.
     */
    public LoggingSettings logging() { return logging; } public RidingHudSettings ridingHud() { return ridingHud; } public CareAlertSettings careAlerts() { return careAlerts; } public WhistleSettings whistle() { return whistle; } public WellnessSettings wellness() { return wellness; } public ComfortSettings comfort() { return comfort; } public EntityDisplaySettings entityDisplay() { return entityDisplay; }
    /**
     * The default applies when the key is missing.
     */
    private static boolean bool(FileConfiguration c, String p, boolean d) { return c.getBoolean(p, d); }
    /**
     * Takes the larger of the configured value and min. For example, a cooldown_seconds of -5 with
     * min 0 yields 0. A min of 0 allows zero, so "positive" here means "at least min".
     */
    private static int positiveInt(FileConfiguration c, String p, int d, int min) { return Math.max(min, c.getInt(p, d)); }
    /**
     * Returned unclamped, so chances and heal amounts keep whatever sign and size the config
     * holds.
     */
    private static double doubleValue(FileConfiguration c, String p, double d) { return c.getDouble(p, d); }
    /**
     * Missing, null or whitespace-only values all fall back to d. Other values are returned
     * trimmed, so " HEART " becomes "HEART".
     */
    private static String string(FileConfiguration c, String p, String d) { String v = c.getString(p, d); if (v == null) return d; String t = v.trim(); return t.isEmpty() ? d : t; }
    /**
     * Locale.ROOT keeps the upper-casing independent of the server's default locale.
     */
    private static String upper(FileConfiguration c, String p, String d) { return string(c, p, d).toUpperCase(Locale.ROOT); }
    // Accepts only a single printable, non-space ASCII character
    private static String asciiSymbol(FileConfiguration c, String p, String d) { String v = string(c, p, d); if (v.length() != 1) return d; char ch = v.charAt(0); return ch >= '!' && ch <= '~' ? v : d; }
}
