/*
 * Copies animal records between data.yml and the database behind DatabaseManager, in either
 * direction. The import reads each top-level key as an animal UUID, except the id counter, which
 * is stored as metadata. It fills missing fields with defaults, saves each record, and renames the
 * file to a backup once anything has been imported. The export writes every stored record, its
 * numeric id and the counter back into data.yml. Both directions report their counts in a
 * MigrationResult.
 */
package evnorio.evnorio.storage;

import evnorio.evnorio.AnimalData;
import evnorio.evnorio.EvnoRio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class DataMigrationTool {

    private final EvnoRio plugin;
    private final DatabaseManager databaseManager;

    public DataMigrationTool(EvnoRio plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    public MigrationResult migrateFromYaml() {
        MigrationResult result = new MigrationResult();
        File dataFile = new File(plugin.getDataFolder(), "data.yml");
        // A missing file returns zero counts, which isSuccess reports as false.
        if (!dataFile.exists()) {
            return result;
        }
        FileConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile);
        for (String key : yaml.getKeys(false)) {
            if (key.equals("nextAnimalId")) {
                try {
                    // Stored as a metadata string, not as an animal; if this fails, the animal
                    // loop carries on.
                    int nextId = yaml.getInt(key, 0);
                    databaseManager.saveMetaData("nextAnimalId", String.valueOf(nextId));
                } catch (Exception e) {
                    // A failed id counter does not stop the animal migration
                }
                continue;
            }
            try {
                // A key that is not a UUID throws IllegalArgumentException and is counted as one
                // failure.
                UUID uuid = UUID.fromString(key);
                int hunger = yaml.getInt(key + ".hunger", 10);
                int maxHunger = yaml.getInt(key + ".maxHunger", 10);
                int level = yaml.getInt(key + ".level", 1);
                int feedCount = yaml.getInt(key + ".feedCount", 0);
                int bondLevel = yaml.getInt(key + ".bondLevel", 0);
                int resourceCount = yaml.getInt(key + ".resourceCount", 0);
                String customName = yaml.getString(key + ".customName", null);
                String colorName = yaml.getString(key + ".nameColor", "YELLOW");
                // -1 marks a record without an id and is passed to saveAnimalData unchanged.
                int animalId = yaml.getInt(key + ".id", -1);

                AnimalData data = new AnimalData(hunger, maxHunger, level, feedCount, bondLevel, resourceCount);
                data.setCustomName(customName);
                // An unknown colour name falls back to YELLOW instead of failing the record.
                try {
                    data.setNameColor(ChatColor.valueOf(colorName));
                } catch (IllegalArgumentException e) {
                    data.setNameColor(ChatColor.YELLOW);
                }

                databaseManager.saveAnimalData(uuid, data, animalId);
                result.successCount++;
            } catch (IllegalArgumentException e) {
                result.failedCount++;
            } catch (Exception e) {
                result.failedCount++;
            }
        }
        // The file is renamed only when something was imported, so the next run does not import it
        // again. A failed rename adds one failure, which makes isSuccess false.
        if (result.successCount > 0) {
            File backupFile = new File(plugin.getDataFolder(), "data.yml.backup");
            try {
                Files.move(dataFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Could not rename data.yml to data.yml.backup; it will be imported again", e);
                result.failedCount++;
            }
        }
        return result;
    }

    public MigrationResult migrateToYaml() {
        MigrationResult result = new MigrationResult();
        File dataFile = new File(plugin.getDataFolder(), "data.yml");
        FileConfiguration yaml = new YamlConfiguration();
        try {
            Map<UUID, AnimalData> dataMap = databaseManager.loadAllAnimalData();
            Map<Integer, UUID> idMap = databaseManager.loadAnimalIdMap();

            for (Map.Entry<UUID, AnimalData> entry : dataMap.entrySet()) {
                UUID uuid = entry.getKey();
                AnimalData data = entry.getValue();
                String key = uuid.toString();
                yaml.set(key + ".hunger", data.getHunger());
                yaml.set(key + ".maxHunger", data.getMaxHunger());
                yaml.set(key + ".level", data.getLevel());
                yaml.set(key + ".feedCount", data.getFeedCount());
                yaml.set(key + ".bondLevel", data.getBondLevel());
                yaml.set(key + ".resourceCount", data.getResourceCount());
                yaml.set(key + ".customName", data.getCustomName());
                yaml.set(key + ".nameColor", data.getNameColor().name());

                int animalId = -1;
                // Searches the whole id map for each animal; if several ids point to the same
                // UUID, the first in the map's iteration order is used.
                for (Map.Entry<Integer, UUID> idEntry : idMap.entrySet()) {
                    if (idEntry.getValue().equals(uuid)) {
                        animalId = idEntry.getKey();
                        break;
                    }
                }
                // Animals without an id get no id key and come back as -1 on a later import.
                if (animalId >= 0) {
                    yaml.set(key + ".id", animalId);
                }
                result.successCount++;
            }
            String nextIdStr = databaseManager.loadMetaData("nextAnimalId");
            if (nextIdStr != null) {
                // A non-numeric stored counter throws here and fails the whole export.
                yaml.set("nextAnimalId", Integer.parseInt(nextIdStr));
            }
            // The file is written only here, so an exception earlier leaves data.yml as it was.
            yaml.save(dataFile);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to export animal data to data.yml", e);
            // Every record processed so far counts as failed, with a minimum of one. For example,
            // 12 written before an error gives 12 failed and 0 succeeded; an error while loading
            // gives 1 failed.
            result.failedCount = Math.max(1, result.successCount);
            result.successCount = 0;
        }
        return result;
    }

    public static class MigrationResult {
        public int successCount = 0;
        public int failedCount = 0;

        /**
         * Needs at least one success and no failures, so an empty data set counts as unsuccessful.
         */
        public boolean isSuccess() {
            return failedCount == 0 && successCount > 0;
        }
    }
}
