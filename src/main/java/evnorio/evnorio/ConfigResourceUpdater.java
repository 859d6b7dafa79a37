/*
 * Syncs a file in the plugin data folder with the copy bundled in the jar. A missing file is
 * simply written out from the bundle. Otherwise both files are loaded, leaf keys absent from the
 * installed file are copied in, and then each forced path whose value differs from the bundle is
 * overwritten. The file is backed up and rewritten only when at least one of those counts is
 * positive, and each handled failure is logged and reported as an unchanged SyncResult rather than
 * thrown.
 */
package evnorio.evnorio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps installed YAML resources aligned with the bundled defaults by adding missing keys
 * and replacing the given forced paths.
 */
public final class ConfigResourceUpdater {
    /**
     * Second-resolution timestamp appended to backup names, so two syncs of one file within the
     * same second produce the same backup name.
     */
    private static final DateTimeFormatter BACKUP_SUFFIX = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private ConfigResourceUpdater() {
    }

    public static SyncResult sync(JavaPlugin plugin, String resourceName, Set<String> forceReplacePaths) {
        File targetFile = new File(plugin.getDataFolder(), resourceName);
        // A fresh install gets the bundled file as is, which already holds every key, so nothing
        // is merged and the result reports no change.
        if (!targetFile.exists()) {
            try {
                plugin.saveResource(resourceName, false);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().log(Level.WARNING, "Bundled resource is missing: " + resourceName, ex);
            }
            return new SyncResult(0, 0, false);
        }

        // try-with-resources closes the bundled stream on every return path below.
        try (InputStream inputStream = plugin.getResource(resourceName)) {
            if (inputStream == null) {
                plugin.getLogger().warning("Bundled resource is missing: " + resourceName);
                return new SyncResult(0, 0, false);
            }

            // The installed file is loaded with load, which throws on malformed YAML, so a broken
            // file lands in the catch below instead of being overwritten.
            YamlConfiguration current = new YamlConfiguration();
            current.load(targetFile);
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            int addedKeys = mergeMissingKeys(current, defaults, "");
            // Forced paths are copied into a LinkedHashSet, which keeps caller order and drops
            // duplicates; a null set means no forced paths.
            int forcedKeys = forceReplacePaths == null ? 0 : applyForcedPaths(current, defaults, new LinkedHashSet<>(forceReplacePaths));
            // When nothing changed, no backup is made and the installed file is left untouched.
            if (addedKeys <= 0 && forcedKeys <= 0) {
                return new SyncResult(0, 0, false);
            }

            // The backup is taken before the save so the previous contents survive; a failed
            // backup does not stop the save and only shows up as false in the result.
            boolean backupCreated = createBackup(targetFile);
            current.save(targetFile);
            return new SyncResult(addedKeys, forcedKeys, backupCreated);
        } catch (IOException | InvalidConfigurationException ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to update resource file: " + resourceName, ex);
            return new SyncResult(0, 0, false);
        }
    }

    public static SyncResult sync(JavaPlugin plugin, String resourceName) {
        return sync(plugin, resourceName, Collections.emptySet());
    }

    /**
     * Walks the defaults tree depth-first, recursing into sections and counting only leaf values.
     * A leaf is added only when its path is absent from the installed file, so values the user
     * already set are kept. Example: defaults a.b=1 and a.c=2 against current a.b=5 adds only a.c
     * and returns 1.
     */
    private static int mergeMissingKeys(YamlConfiguration current, YamlConfiguration defaults, String parentPath) {
        ConfigurationSection section = parentPath.isEmpty() ? defaults : defaults.getConfigurationSection(parentPath);
        if (section == null) {
            return 0;
        }

        int added = 0;
        for (String key : section.getKeys(false)) {
            String path = parentPath.isEmpty() ? key : parentPath + "." + key;
            Object value = defaults.get(path);
            if (value instanceof ConfigurationSection) {
                added += mergeMissingKeys(current, defaults, path);
                continue;
            }
            if (!current.contains(path)) {
                current.set(path, cloneValue(value));
                added++;
            }
        }
        return added;
    }

    private static int applyForcedPaths(YamlConfiguration current, YamlConfiguration defaults, Set<String> forceReplacePaths) {
        int forced = 0;
        for (String path : forceReplacePaths) {
            // Paths the bundle does not define are skipped, so a forced path never removes a value
            // from the installed file.
            if (!defaults.contains(path)) {
                continue;
            }
            Object desired = defaults.get(path);
            Object existing = current.get(path);
            // Only real differences are counted, so forcing a value that already matches adds
            // nothing and by itself triggers no rewrite.
            if (!Objects.equals(existing, desired)) {
                current.set(path, cloneValue(desired));
                forced++;
            }
        }
        return forced;
    }

    /**
     * Lists are copied shallowly so the installed config does not share a list object with the
     * defaults; other values are returned as is.
     */
    private static Object cloneValue(Object value) {
        if (value instanceof List<?> list) {
            return new ArrayList<>(list);
        }
        return value;
    }

    private static boolean createBackup(File targetFile) {
        File parent = targetFile.getParentFile();
        if (parent == null) {
            return false;
        }
        // Creates the folder when needed and reports false if that fails.
        if (!parent.exists() && !parent.mkdirs()) {
            return false;
        }
        String backupName = targetFile.getName() + ".bak-" + LocalDateTime.now().format(BACKUP_SUFFIX);
        File backupFile = new File(parent, backupName);
        try {
            // Files.copy without options does not overwrite, so an existing backup with the same
            // name makes this return false.
            Files.copy(targetFile.toPath(), backupFile.toPath());
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    public record SyncResult(int addedKeys, int forcedKeys, boolean backupCreated) {
        /**
         * Same test sync applies before deciding to save.
         */
        public boolean changed() {
            return addedKeys > 0 || forcedKeys > 0;
        }
    }
}
