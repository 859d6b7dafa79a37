/*
 * Serves PlaceholderAPI placeholders under the evnorio identifier. Integration flags and
 * level_by_id_ lookups answer without a player. Every other placeholder needs the player's
 * lastAnimal metadata to point at a valid animal with stored data. Herd values come straight from
 * the plugin, and any other key is looked up in a format table read once from placeholders.list,
 * whose tokens are then filled from the animal's data. Unknown keys return null, a missing player
 * gets an empty string, and a missing animal or missing data gets the configured fallback.
 */
package evnorio.evnorio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Animals;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.jetbrains.annotations.NotNull;

public class EvnoRioExpansion extends PlaceholderExpansion {
    private static final String META_KEY = "lastAnimal";
    private final EvnoRio plugin;
    /**
     * Lower-cased keys mapped to format strings; built once in the constructor, so later edits to
     * placeholders.list are not seen by this instance.
     */
    private final Map<String, String> placeholders;

    public EvnoRioExpansion(EvnoRio plugin) {
        this.plugin = plugin;
        this.placeholders = loadPlaceholders();
    }

    @Override
    public @NotNull String getIdentifier() {
        return "evnorio";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String identifier) {
        // Read on every request, unlike the format table.
        String fallback = plugin.getConfig().getString("placeholders.fallback", "N/A");
        // Identifiers are matched case-insensitively; the format table keys are lower-cased at
        // load to match.
        String normalized = identifier.toLowerCase();
        if (normalized.equals("integration_mmoitems")) {
            return plugin.getCompatibility() != null && plugin.getCompatibility().isMMOItemsEnabled()
                    ? "true" : "false";
        }
        if (normalized.equals("integration_modelengine")) {
            return plugin.getCompatibility() != null && plugin.getCompatibility().isModelEngineEnabled()
                    ? "true" : "false";
        }
        if (normalized.equals("integration_protocollib")) {
            return plugin.getServer().getPluginManager().isPluginEnabled("ProtocolLib") ? "true" : "false";
        }
        // Resolves a numeric animal id, e.g. level_by_id_12 parses 12; a non-number, an unknown id
        // or missing data all give the fallback.
        if (normalized.startsWith("level_by_id_")) {
            try {
                int animalId = Integer.parseInt(normalized.substring("level_by_id_".length()));
                UUID animalUuid = plugin.getAnimalIdMap().get(animalId);
                if (animalUuid == null) return fallback;
                AnimalData data = plugin.getAnimalData(animalUuid);
                return data != null ? String.valueOf(data.getLevel()) : fallback;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        // Only the player-free placeholders above can answer without a player.
        if (player == null) {
            return "";
        }
        // Without a valid animal in the lastAnimal metadata, every remaining placeholder, known or
        // not, gives the fallback.
        Animals animal = getAnimalFromMetadata(player);
        if (animal == null) {
            return fallback;
        }
        AnimalData data = plugin.getAnimalData(animal.getUniqueId());
        if (data == null) {
            return fallback;
        }
        if (normalized.equals("herd_tier")) {
            return String.valueOf(plugin.getHerdTierFor(animal));
        }
        if (normalized.equals("herd_total")) {
            return String.valueOf(plugin.getHerdTotalFor(animal));
        }
        if (normalized.equals("herd_eligible")) {
            return String.valueOf(plugin.getHerdEligibleFor(animal));
        }
        if (normalized.equals("herd_status")) {
            return plugin.getHerdStatusFor(animal);
        }
        if (normalized.equals("herd_pulse_ready")) {
            // Ready when the remaining cooldown is zero or below.
            return plugin.getHerdPulseCooldownFor(player, animal) <= 0 ? "true" : "false";
        }
        if (normalized.equals("herd_pulse_seconds")) {
            return String.valueOf(plugin.getHerdPulseCooldownFor(player, animal));
        }
        String format = placeholders.get(normalized);
        if (format == null) {
            // null tells PlaceholderAPI the identifier is unknown, so the placeholder text is left
            // unreplaced.
            return null;
        }
        int maxHunger = data.getMaxHunger();
        // A zero or negative maximum gives 0 percent instead of dividing by it; e.g. hunger 7 of
        // 20 gives 35.
        double hungerPercent = maxHunger > 0 ? (double) data.getHunger() / maxHunger * 100 : 0;
        int maxThirst = data.getMaxThirst();
        double thirstPercent = maxThirst > 0 ? (double) data.getThirst() / maxThirst * 100 : 0;
        String thirstBar = buildBar(thirstPercent, 10);
        String isSick = data.isSick() ? "true" : "false";
        // Bond is clamped to 0..100 for the bar only; {bond} and the multiplier use the raw value.
        double bondPercent = Math.max(0, Math.min(100, data.getBondLevel()));
        // Level progress against max-level (default 5), capped at 100: level 3 of 5 gives 60.
        double levelPercent = plugin.getConfig().getInt("max-level", 5) > 0
                ? Math.min(100.0, (data.getLevel() * 100.0) / plugin.getConfig().getInt("max-level", 5))
                : 0.0;
        String hungerBar = buildBar(hungerPercent, 10);
        String bondBar = buildBar(bondPercent, 10);
        String levelBar = buildBar(levelPercent, 10);
        // One plus bond/100 to two decimals, e.g. bond 50 gives 1.50.
        String bondMultiplier = String.format("%.2f", 1.0D + data.getBondLevel() / 100.0D);
        String resourceThreshold = String.valueOf(plugin.getConfig().getInt("resource_production.min_bond_to_produce", 50));
        // Each token includes its closing brace, so replacing {hunger} leaves {hunger_percent} and
        // {hunger_bar} intact; tokens a format does not use are skipped.
        return format
                .replace("{hunger}", String.valueOf(data.getHunger()))
                .replace("{max_hunger}", String.valueOf(maxHunger))
                .replace("{level}", String.valueOf(data.getLevel()))
                .replace("{bond}", String.valueOf(data.getBondLevel()))
                .replace("{resources}", String.valueOf(data.getResourceCount()))
                .replace("{animal_type}", animal.getType().name())
                .replace("{hunger_percent}", String.format("%.0f", hungerPercent))
                .replace("{thirst_percent}", String.format("%.0f", thirstPercent))
                .replace("{hunger_bar}", hungerBar)
                .replace("{thirst_bar}", thirstBar)
                .replace("{thirst}", String.valueOf(data.getThirst()))
                .replace("{max_thirst}", String.valueOf(maxThirst))
                .replace("{is_sick}", isSick)
                .replace("{bond_bar}", bondBar)
                .replace("{level_bar}", levelBar)
                .replace("{bond_multiplier}", bondMultiplier)
                .replace("{resource_threshold}", resourceThreshold);
    }

    private Animals getAnimalFromMetadata(Player player) {
        if (!player.hasMetadata(META_KEY)) {
            return null;
        }
        MetadataValue metadata = getOwnedMetadata(player.getMetadata(META_KEY));
        if (metadata == null) {
            return null;
        }
        Object value = metadata.value();
        // A dead or removed animal clears this plugin's stale entry and yields null.
        if (value instanceof Animals animal && animal.isValid()) {
            return animal;
        }
        player.removeMetadata(META_KEY, plugin);
        return null;
    }

    private Map<String, String> loadPlaceholders() {
        Map<String, String> map = new HashMap<>();
        try {
            // Entries without a string key and a string format are skipped; an exception part way
            // leaves the map with the entries read before it.
            List<Map<?, ?>> list = plugin.getConfig().getMapList("placeholders.list");
            for (Map<?, ?> entry : list) {
                Object key = entry.get("key");
                Object format = entry.get("format");
                if (key instanceof String k && format instanceof String f) {
                    map.put(k.toLowerCase(), f);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load placeholder definitions: " + e.getMessage());
        }
        return map;
    }

    /**
     * Same ownership filter as the color menu uses: only this plugin's value is returned.
     */
    private MetadataValue getOwnedMetadata(List<MetadataValue> metadataValues) {
        for (MetadataValue metadataValue : metadataValues) {
            if (metadataValue != null && metadataValue.getOwningPlugin() == plugin) {
                return metadataValue;
            }
        }
        return null;
    }

    private String buildBar(double percent, int length) {
        // Clamps to 0..100 and rounds to the nearest cell: 62 percent over 10 cells fills
        // round(6.2)=6, giving ||||||.....
        int filled = (int) Math.round((Math.max(0.0, Math.min(100.0, percent))) / 100.0 * length);
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(i < filled ? '|' : '.');
        }
        return builder.toString();
    }
}
