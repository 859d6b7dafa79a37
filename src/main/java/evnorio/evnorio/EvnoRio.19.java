package evnorio.evnorio;

import java.util.UUID;
import org.bukkit.entity.Animals;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class EvnoRio extends JavaPlugin implements Listener {

    private enum CareState {
        STARVING,
        HUNGRY,
        READY,
        HAPPY,
        STABLE
    }

    private static class CareReportEntry {
        final Animals animal;
        final AnimalData data;
        final CareState state;
        final double distance;

        CareReportEntry(Animals animal, AnimalData data, CareState state, double distance) {
            this.animal = animal;
            this.data = data;
            this.state = state;
            this.distance = distance;
        }
    }

    private static class BondSyncSession {
        final UUID playerId;
        final UUID animalId;
        final AnimalData data;
        final ItemStack baseResource;
        final int barLength;
        final int sweetSpotStart;
        final int sweetSpotEnd;
        int cursor;
        int direction;
        int elapsedTicks;
        boolean resolved;
        BukkitTask task;

        BondSyncSession(UUID playerId, UUID animalId, AnimalData data, ItemStack baseResource, int barLength,
                    int sweetSpotStart, int sweetSpotEnd) {
            this.playerId = playerId;
            this.animalId = animalId;
            this.data = data;
            this.baseResource = baseResource;
            this.barLength = barLength;
            this.sweetSpotStart = sweetSpotStart;
            this.sweetSpotEnd = sweetSpotEnd;
            this.cursor = 0;
            this.direction = 1;
            this.elapsedTicks = 0;
            this.resolved = false;
        }

        boolean isInSweetSpot() {
            return this.cursor >= this.sweetSpotStart && this.cursor <= this.sweetSpotEnd;
        }
    }

    @FunctionalInterface
    private interface AnimalBatchProcessor {
        void process(UUID playerId, Animals animal, AnimalData data);
    }
}
