/*
 * Lets a player ride a bonded animal. startRidingCommand checks cooldown, level, hunger, a free
 * seat, the animal type and a saddle, then startRiding mounts the player, tunes the animal and
 * starts a task for that player that runs every tick. That task steers the animal toward where the
 * player looks, records ride distance, shows an action-bar HUD and triggers auto-jumps when the
 * animal stalls or faces a block. Per-player state lives in concurrent maps keyed by player UUID,
 * and stopRiding clears it together. A once-per-second maintenance task ends rides whose player is
 * offline, whose vehicle is gone or whose animal is too hungry, and event handlers add mouse-look
 * steering, sneak-to-dismount, exit cleanup and a chance of being knocked off when the mount is
 * hurt.
 */
package evnorio.evnorio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Donkey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Mule;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Handles riding of bonded animals, including steering, auto-jump and the riding HUD
 */
public class AnimalRidingSystem implements Listener {

    private final EvnoRio plugin;
    /**
     * Shared map of bonded-animal data keyed by animal UUID; this class only reads it, and animals
     * without an entry give null from getAnimalData.
     */
    private final Map<UUID, AnimalData> animalDataMap;

    // Riding tracking
    private final Map<UUID, RidingData> ridingPlayers = new ConcurrentHashMap<>();
    /**
     * Start time of each player's last ride in milliseconds; stopRiding and shutdown leave it in
     * place, so the riding cooldown runs from when a ride began, not when it ended.
     */
    private final Map<UUID, Long> ridingCooldowns = new ConcurrentHashMap<>();
    /**
     * Time of each player's last auto-jump, used by performAutoJump to space jumps by
     * jumpCooldown.
     */
    private final Map<UUID, Long> lastJumpTime = new ConcurrentHashMap<>();
    /**
     * The per-tick control task for each rider, so stopRiding and shutdown can cancel it.
     */
    private final Map<UUID, BukkitTask> ridingTasks = new ConcurrentHashMap<>();
    /**
     * Per player, the last send time of each message key; sendRidingHud also stores its
     * warning-sound time here under its own key.
     */
    private final Map<UUID, Map<String, Long>> lastMessageTimes = new ConcurrentHashMap<>();

    // Maintenance task
    private BukkitTask maintenanceTask;

    // Movement tracking for auto-jump
    private final Map<UUID, Location> lastPlayerLocations = new ConcurrentHashMap<>();
    /**
     * Count of consecutive ticks in which the mount barely moved while its velocity said it
     * should; three in a row trigger an obstacle check.
     */
    private final Map<UUID, Integer> stuckCounter = new ConcurrentHashMap<>();

    // Configuration values
    private final int minRidingLevel;
    /**
     * Milliseconds a player must wait after starting one ride before another start is accepted.
     */
    private final long ridingCooldown;
    private final double ridingSpeedMultiplier;
    /**
     * Upward velocity given to the mount on a full auto-jump; smaller jumps scale it down.
     */
    private final double jumpForce;
    private final int minHungerToRide;
    private final long jumpCooldown;
    /**
     * Blocks per tick below which the mount counts as not moving for stuck detection.
     */
    private final double autoJumpThreshold;
    private final boolean autoJumpEnabled;
    private final boolean ridingHudEnabled;
    /**
     * HUD refresh period in ticks; the control task sends the HUD when its tick count is a
     * multiple of this.
     */
    private final int ridingHudIntervalTicks;
    /**
     * Hunger percentage at or below which the HUD bar turns red and the warning sound may play.
     */
    private final int lowHungerWarningPercent;
    private final boolean playHudWarningSound;
    private final int ridingHudBarLength;
    private final String ridingHudFilledSymbol;
    private final String ridingHudEmptySymbol;
    /**
     * Action-bar text with placeholders such as {animal}, {hunger_bar} and {bond_bar}; a blank
     * template turns the HUD off.
     */
    private final String ridingHudTemplate;

    // Anti-spam for messages
    private static final long MESSAGE_COOLDOWN = 5000; // 5 seconds between same message types

    /**
     * Every final field must be set on each path, so the disabled branch fills in fixed defaults
     * and returns early without starting the maintenance task.
     */
    public AnimalRidingSystem(EvnoRio plugin, Map<UUID, AnimalData> animalDataMap) {
        this.plugin = plugin;
        this.animalDataMap = animalDataMap;

        // Check if riding system should be disabled
        if (plugin.isRidingDisabled()) {
            // Initialize with default values
            this.minRidingLevel = 6;
            this.ridingCooldown = 5000L;
            this.ridingSpeedMultiplier = 1.5;
            this.jumpForce = 0.42;
            this.minHungerToRide = 5;
            this.jumpCooldown = 500L;
            this.autoJumpThreshold = 0.1;
            this.autoJumpEnabled = true;
            // The HUD is off in the disabled branch, unlike the fallback HUD settings used when
            // riding is enabled.
            this.ridingHudEnabled = false;
            this.ridingHudIntervalTicks = 10;
            this.lowHungerWarningPercent = 35;
            this.playHudWarningSound = false;
            this.ridingHudBarLength = 10;
            this.ridingHudFilledSymbol = "|";
            this.ridingHudEmptySymbol = ".";
            this.ridingHudTemplate = "";
            logDebug("Riding system is disabled in config. Skipping full initialization.");
            return; // Skip the rest of the constructor
        }

        // Load configuration
        this.minRidingLevel = plugin.getConfig().getInt("riding.min_level", 6);
        this.ridingCooldown = plugin.getConfig().getLong("riding.cooldown", 5000);
        this.ridingSpeedMultiplier = plugin.getConfig().getDouble("riding.speed_multiplier", 1.5);
        this.jumpForce = plugin.getConfig().getDouble("riding.jump_force", 0.42);
        this.minHungerToRide = plugin.getConfig().getInt("riding.min_hunger_to_ride", 5);
        this.jumpCooldown = plugin.getConfig().getLong("riding.jump_cooldown", 500);
        this.autoJumpThreshold = plugin.getConfig().getDouble("riding.auto_jump_threshold", 0.1);
        this.autoJumpEnabled = plugin.getConfig().getBoolean("riding.auto_jump_enabled", true);

        // When plugin settings are not loaded, this fallback HUD is enabled but has an empty
        // template, so sendRidingHud returns before sending anything.
        PluginSettings.RidingHudSettings ridingHudSettings = plugin.getPluginSettings() != null
                ? plugin.getPluginSettings().ridingHud()
                : new PluginSettings.RidingHudSettings(true, 10, 35, false, 10, "|", ".", "");
        this.ridingHudEnabled = ridingHudSettings.enabled();
        this.ridingHudIntervalTicks = ridingHudSettings.intervalTicks();
        this.lowHungerWarningPercent = ridingHudSettings.lowHungerWarningPercent();
        this.playHudWarningSound = ridingHudSettings.playWarningSound();
        this.ridingHudBarLength = ridingHudSettings.barLength();
        this.ridingHudFilledSymbol = ridingHudSettings.filledSymbol();
        this.ridingHudEmptySymbol = ridingHudSettings.emptySymbol();
        this.ridingHudTemplate = ridingHudSettings.template();

        // Only the enabled path starts the maintenance task, which is why shutdown checks it for
        // null.
        startMaintenanceTask();

        logDebug("AnimalRidingSystem initialized with jump force: " + jumpForce + ", auto-jump: " + autoJumpEnabled);
    }

    /**
     * Returns null for animals with no stored data; onPlayerMove, the maintenance task and
     * getAnimalDisplayName check for that.
     */
    private AnimalData getAnimalData(UUID animalUUID) {
        return this.animalDataMap.get(animalUUID);
    }

    /**
     * Entry point for a ride request. Every failed check returns with no message, and the ride
     * starts only after all checks pass in order.
     */
    public void startRidingCommand(Player player, Animals animal, AnimalData data) {
        // Check cooldown
        if (ridingCooldowns.containsKey(player.getUniqueId())) {
            long lastRide = ridingCooldowns.get(player.getUniqueId());
            // With a 5000 ms cooldown and a ride started at time T, a request at T+3000 is ignored
            // and one at T+5000 goes through.
            if (System.currentTimeMillis() - lastRide < ridingCooldown) {
                return; // Silently ignore
            }
        }

        // Check requirements
        if (data.getLevel() < minRidingLevel) {
            return; // Silently ignore
        }

        if (data.getHunger() < minHungerToRide) {
            return; // Silently ignore
        }

        // The animal must carry no passengers at all, not just no players.
        if (!animal.getPassengers().isEmpty()) {
            return; // Silently ignore
        }

        // Check if animal is rideable type
        if (!isRidableAnimal(animal)) {
            return; // Silently ignore
        }

        // Check for saddle if required
        if (requiresSaddle(animal)) {
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            // The saddle must be in the main hand, and one is taken from that stack before the
            // ride starts.
            if (mainHand.getType() != Material.SADDLE) {
                return; // Silently ignore
            }
            // Consume saddle
            mainHand.setAmount(mainHand.getAmount() - 1);
        }

        // Start riding
        startRiding(player, animal, data);
    }

    private void startRiding(Player player, Animals animal, AnimalData data) {
        // Add passenger
        if (!animal.addPassenger(player)) {
            sendMessage(player, "animal_already_ridden");
            return;
        }

        // Make animal rideable
        makeAnimalRideable(animal, data);

        // Track riding
        RidingData ridingData = new RidingData(animal.getUniqueId());
        // The ride is registered before the control task starts, because the task ends itself on
        // its first tick if this entry is missing.
        ridingPlayers.put(player.getUniqueId(), ridingData);
        // Stamping the cooldown here means the next request is measured from this ride's start.
        ridingCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        // The stuck check's first comparison is against this player location; later ticks store
        // the animal's location instead.
        lastPlayerLocations.put(player.getUniqueId(), player.getLocation());
        // Resets the stuck count so a new ride starts from zero.
        stuckCounter.put(player.getUniqueId(), 0);

        // Start riding control task
        startRidingControlTask(player, animal, ridingData, data);

        // Send messages
        sendMessage(player, "riding_started", "{animal}", getAnimalDisplayName(animal));

        // Play effects
        playRidingStartEffects(animal, player);

        logDebug("Player " + player.getName() + " started riding " + animal.getType() + " (Level " + data.getLevel() + ")");
    }

    /**
     * Runs every tick starting one tick after scheduling, for as long as the player stays
     * registered, online and mounted on a valid animal.
     */
    private void startRidingControlTask(Player player, Animals animal, RidingData ridingData, AnimalData data) {
        UUID playerId = player.getUniqueId();
        BukkitTask task = new BukkitRunnable() {
            private double lastYaw = player.getLocation().getYaw();
            private boolean isMoving = false;
            private int tickCounter = 0;
            // Start point for distance tracking, stored as a clone so later movement of the animal
            // does not change it.
            private Location lastTrackedLocation = animal.getLocation().clone();

            @Override
            public void run() {
                // Tick count that sets the HUD and auto-jump cadence; it starts at 1 on the first
                // run.
                tickCounter++;

                // Check if still riding
                if (!ridingPlayers.containsKey(playerId) || !player.isOnline()) {
                    // The ride was ended elsewhere or the player left, so only this task's own
                    // state is cleared.
                    cleanup();
                    return;
                }

                // Check if animal still exists and player is still on it
                if (!(player.getVehicle() instanceof Animals) || !animal.isValid()) {
                    // The player is on no animal or the animal is gone, so the ride is ended in
                    // full and then the task cancels itself.
                    stopRiding(player, "invalid_vehicle");
                    cleanup();
                    return;
                }

                // Handle automatic animal movement directly
                if (autoJumpEnabled) {
                    // Stuck detection runs every tick, while the block check below only runs every
                    // fifth tick.
                    checkMovementAndObstacles(player, animal, ridingData, data);
                }
                // The new velocity blends the current velocity with the look direction;
                // handleRidingMovement always returns a vector.
                Vector movement = handleRidingMovement(player, animal, ridingData, data);
                if (movement != null) {
                    animal.setVelocity(movement);
                }

                // Record mini-task ride distance progress.
                Location currentAnimalLocation = animal.getLocation();
                // Distance the animal covered since the last tick.
                double travelled = currentAnimalLocation.distance(lastTrackedLocation);
                // Only steps from 0.05 to 6.0 blocks count, so a 0.01-block shuffle or a 10-block
                // jump between ticks adds no progress.
                if (travelled >= 0.05 && travelled <= 6.0) {
                    plugin.recordMiniTaskRideDistance(player, animal.getType(), travelled);
                }
                // A clone is stored so the next tick compares against a fixed point.
                lastTrackedLocation = currentAnimalLocation.clone();

                // Action-bar HUD for riding feedback.
                if (ridingHudEnabled && tickCounter % Math.max(1, ridingHudIntervalTicks) == 0) {
                    // Math.max keeps an interval of 0 or less from causing a modulo by zero; with
                    // 10 the HUD goes out on ticks 10, 20, 30 and so on.
                    sendRidingHud(player, animal, data);
                }

                // Auto-jump detection (every 5 ticks, not while sneaking)
                if (!player.isSneaking() && tickCounter % 5 == 0 && autoJumpEnabled) {
                    // Runs on ticks 5, 10, 15 and so on, and is skipped while the player sneaks.
                    checkAutoJump(player, animal, ridingData, data);
                }
            }

            // Removes only task-related state; the ridingPlayers entry is left for stopRiding or
            // the maintenance task to remove.
            private void cleanup() {
                cancel();
                ridingTasks.remove(playerId);
                lastPlayerLocations.remove(playerId);
                stuckCounter.remove(playerId);
            }
        }.runTaskTimer(plugin, 1L, 1L);

        // Stored after scheduling so stopRiding and shutdown can cancel this task.
        ridingTasks.put(playerId, task);
    }

    /**
     * Check if the player is stuck and potentially needs to jump
     */
    private void checkMovementAndObstacles(Player player, Animals animal, RidingData ridingData, AnimalData data) {
        // Compares the animal's position with the one stored on the previous tick to spot an
        // animal that should be moving but is not.
        UUID playerId = player.getUniqueId();
        Location currentLoc = animal.getLocation();
        Location lastLoc = lastPlayerLocations.get(playerId);

        // With no stored position there is nothing to compare, so this tick only seeds the map.
        if (lastLoc == null) {
            lastPlayerLocations.put(playerId, currentLoc.clone());
            return;
        }

        // Calculate movement distance
        double distance = currentLoc.distance(lastLoc);

        // If barely moving, check for obstacles
        if (distance < autoJumpThreshold && animal.getVelocity().length() > 0.1) {
            // This tick counts as stuck when the animal moved less than the threshold while its
            // velocity length was above 0.1.
            int stuck = stuckCounter.getOrDefault(playerId, 0) + 1;
            stuckCounter.put(playerId, stuck);

            // If stuck for 3 checks, try to jump
            if (stuck >= 3) {
                // After three stuck ticks in a row an obstacle check runs, and the count resets
                // whether or not a jump happens.
                checkForObstaclesAndJump(player, animal, data);
                stuckCounter.put(playerId, 0); // Reset counter
            }
        } else {
            stuckCounter.put(playerId, 0); // Reset if moving well
        }

        // The stored position is updated on every pass so each comparison covers exactly one tick.
        lastPlayerLocations.put(playerId, currentLoc.clone());
    }

    /**
     * Check for obstacles in front of the player and jump if necessary
     */
    private void checkForObstaclesAndJump(Player player, Animals animal, AnimalData data) {
        // Jumps start only from the ground, which keeps the mount from jumping again in mid-air.
        if (!animal.isOnGround()) {
            return;
        }

        Location animalLoc = animal.getLocation();
        // Probes along the player's look direction, flattened to the horizontal plane and scaled
        // to unit length.
        Vector direction = player.getLocation().getDirection();
        direction.setY(0);
        direction.normalize();

        // Check the position 1.2 blocks ahead
        Location checkLoc = animalLoc.clone().add(direction.multiply(1.2));
        // The block 1.2 blocks ahead at the animal's foot level.
        Block groundBlock = checkLoc.getBlock();

        // Check for obstacles that require jumping
        if (groundBlock.getType().isSolid()) {
            // Check if can jump over (1 block high)
            Block blockAbove = checkLoc.clone().add(0, 1, 0).getBlock();
            // A one-block step is jumped only if the two blocks above it are not solid, so the
            // mount and rider have room.
            Block blockAbove2 = checkLoc.clone().add(0, 2, 0).getBlock();

            // Full jump over a solid block at foot level.
            if (!blockAbove.getType().isSolid() && !blockAbove2.getType().isSolid()) {
                performAutoJump(player, animal, data, 1.0); // Full jump
                return;
            }
        }

        // Check for obstacles at leg height
        Block legBlock = checkLoc.clone().add(0, 1, 0).getBlock();
        // A solid block at leg height, one block up, also needs a full jump if the two blocks
        // above it are open.
        if (legBlock.getType().isSolid()) {
            Block blockAbove = checkLoc.clone().add(0, 2, 0).getBlock();
            Block blockAbove2 = checkLoc.clone().add(0, 3, 0).getBlock();

            if (!blockAbove.getType().isSolid() && !blockAbove2.getType().isSolid()) {
                performAutoJump(player, animal, data, 1.0); // Full jump
                return;
            }
        }

        // Check for slabs and stairs
        checkForStepsAndJump(player, animal, data, checkLoc);
    }

    /**
     * Check for slabs, stairs and other steps
     */
    private void checkForStepsAndJump(Player player, Animals animal, AnimalData data, Location checkLoc) {
        // Matches by material name, so any material whose name contains SLAB, STAIRS, STEP, FENCE,
        // WALL or GATE is treated the same way.
        Block groundBlock = checkLoc.getBlock();
        Block blockAbove = checkLoc.clone().add(0, 1, 0).getBlock();

        // Check for slabs
        if (groundBlock.getType().isSolid() &&
                (groundBlock.getType().name().contains("SLAB") ||
                        groundBlock.getType().name().contains("STAIRS") ||
                        groundBlock.getType().name().contains("STEP"))) {
            // A slab or stair gets 0.7 of the full jump force.
            performAutoJump(player, animal, data, 0.7); // Small jump for slabs
            return;
        }

        // Check for 1-block high obstacles
        if (blockAbove.getType().isSolid()) {
            // A solid block one up with an open block two up gives a full jump.
            Block blockAbove2 = checkLoc.clone().add(0, 2, 0).getBlock();
            if (!blockAbove2.getType().isSolid()) {
                // No return here, so the fence check below may also call performAutoJump; the jump
                // cooldown then drops the second call.
                performAutoJump(player, animal, data, 1.0); // Full jump
            }
        }

        // Check for fences or walls
        if (groundBlock.getType().name().contains("FENCE") ||
                groundBlock.getType().name().contains("WALL") ||
                groundBlock.getType().name().contains("GATE")) {
            // Fences, walls and gates get 0.8 of the full jump force.
            performAutoJump(player, animal, data, 0.8); // Medium jump
        }
    }

    /**
     * Traditional auto-jump check
     */
    private void checkAutoJump(Player player, Animals animal, RidingData ridingData, AnimalData data) {
        // Probes along the mount's own velocity instead of the player's look direction.
        if (!animal.isOnGround()) {
            return;
        }

        Vector velocity = animal.getVelocity();
        // Below a velocity length of 0.1 the mount counts as standing still and is not checked.
        if (velocity.length() < 0.1) {
            return; // Not moving fast enough
        }

        Location animalLoc = animal.getLocation();
        // The vector is made unit length before Y is zeroed, so vertical motion shortens the
        // probe. Velocity (0.3, 0, 0.4) becomes (0.6, 0, 0.8), and times 0.8 the probe lands 0.48
        // and 0.64 blocks ahead.
        Vector direction = velocity.clone().normalize();
        direction.setY(0);

        // Check block in front of animal
        Location checkLoc = animalLoc.clone().add(direction.multiply(0.8));
        // The block at the probe point, at the animal's foot level.
        Block frontBlock = checkLoc.getBlock();

        if (frontBlock.getType().isSolid()) {
            // Check if can jump over
            Block above1 = checkLoc.clone().add(0, 1, 0).getBlock();
            Block above2 = checkLoc.clone().add(0, 2, 0).getBlock();

            // A solid block with two open blocks above gets a full jump.
            if (!above1.getType().isSolid() && !above2.getType().isSolid()) {
                performAutoJump(player, animal, data, 1.0); // Full jump
                return;
            }
        }

        // Check for small obstacles at foot level
        Block frontBlockUp = checkLoc.clone().add(0, 1, 0).getBlock();
        // A solid block one up with two open blocks above it also gets a full jump.
        if (frontBlockUp.getType().isSolid()) {
            Block above1 = checkLoc.clone().add(0, 2, 0).getBlock();
            Block above2 = checkLoc.clone().add(0, 3, 0).getBlock();

            if (!above1.getType().isSolid() && !above2.getType().isSolid()) {
                performAutoJump(player, animal, data, 1.0); // Full jump
            }
        }
    }

    /**
     * Perform automatic jump
     */
    private void performAutoJump(Player player, Animals animal, AnimalData data, double heightMultiplier) {
        // Shared by every auto-jump path; the per-player cooldown means only the first call within
        // the window takes effect.
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // Check cooldown to avoid jump spam
        if (lastJumpTime.containsKey(playerId)) {
            long lastJump = lastJumpTime.get(playerId);
            // With a 500 ms cooldown and a jump at 1000, a call at 1300 is dropped and one at 1500
            // goes ahead.
            if (currentTime - lastJump < jumpCooldown) {
                return;
            }
        }

        // Calculate jump force
        double jumpForce = getAnimalJumpForce(data);

        // Apply jump force
        Vector velocity = animal.getVelocity();
        // Only the vertical part is replaced, so horizontal speed carries into the jump; with
        // force 0.42 and multiplier 0.7, Y becomes 0.294.
        velocity.setY(jumpForce * heightMultiplier);
        animal.setVelocity(velocity);

        // The time is recorded only when a jump is actually applied.
        lastJumpTime.put(playerId, currentTime);

        // Play jump effects
        player.playSound(animal.getLocation(), Sound.ENTITY_HORSE_JUMP, 0.8f, 1.2f);

        // Particle effect
        if (plugin.getConfig().getBoolean("enable-particles", true)) {
            // Particles are controlled by the plugin-wide enable-particles flag, which defaults to
            // on.
            animal.getWorld().spawnParticle(Particle.CLOUD,
                    animal.getLocation().add(0, 0.5, 0),
                    5, 0.3, 0.1, 0.3, 0.05);
        }
    }

    /**
     * Each tick keeps 80% of the current horizontal velocity and adds the look direction times 0.3
     * of the riding speed. With speed 0.3 and multiplier 1.5 the push is 0.135 a tick, and moving
     * straight ahead the speed settles where v = 0.8v + 0.135, at 0.675.
     */
    private Vector handleRidingMovement(Player player, Animals animal, RidingData ridingData, AnimalData data) {
        // Get player's look direction
        Location playerLoc = player.getLocation();
        Vector direction = playerLoc.getDirection();
        direction.setY(0); // Remove vertical component
        direction.normalize();

        // Calculate movement speed based on animal type and level
        Vector movement = animal.getVelocity().clone();
        double baseSpeed = getAnimalSpeed(data, animal.getType()) * ridingSpeedMultiplier;

        // Apply movement
        Vector targetVelocity = direction.multiply(baseSpeed * 0.3); // Reduce speed for more control

        // Smooth movement interpolation
        movement.setX(movement.getX() * 0.8 + targetVelocity.getX());
        movement.setZ(movement.getZ() * 0.8 + targetVelocity.getZ());

        // Keep Y velocity (for jumping/falling)

        return movement;
    }

    /**
     * Returns the configured jump force; the animal data does not change it.
     */
    private double getAnimalJumpForce(AnimalData data) {
        // Base jump force for all animals
        return jumpForce;
    }

    /**
     * Adds extra steering only when the player turns their view. It keeps 90% of the current
     * horizontal velocity and adds 0.15 of the riding speed along the new view direction, on top
     * of the tick task's push.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        // Players who are not riding through this system are ignored.
        if (!ridingPlayers.containsKey(player.getUniqueId())) {
            return;
        }

        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof Animals)) {
            return;
        }

        Animals animal = (Animals) vehicle;
        RidingData ridingData = ridingPlayers.get(player.getUniqueId());
        if (ridingData == null) return;

        // Animals with no stored data get no extra steering.
        AnimalData animalData = getAnimalData(animal.getUniqueId());

        if (animalData == null) return;

        Location from = event.getFrom();
        Location to = event.getTo();

        // Just track rotation for smooth movement
        if (from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch()) {
            // Player is looking around, affect animal movement
            Vector direction = to.getDirection();
            direction.setY(0); // Remove vertical component
            direction.normalize();

            // Apply horizontal rotation to animal
            double baseSpeed = getAnimalSpeed(animalData, animal.getType()) * ridingSpeedMultiplier;
            Vector velocity = animal.getVelocity();

            // Smooth directional change with speed reduction
            Vector targetVelocity = direction.multiply(baseSpeed * 0.15);
            // With riding speed 0.45 the push is 0.0675 along the view; a current X of 0.2 facing
            // +X becomes 0.18 + 0.0675 = 0.2475.
            velocity.setX(velocity.getX() * 0.9 + targetVelocity.getX());
            velocity.setZ(velocity.getZ() * 0.9 + targetVelocity.getZ());

            animal.setVelocity(velocity);
        }
    }

    /**
     * Sneaking ends a ride only for players this system tracks.
     */
    @EventHandler
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();

        // Releasing sneak fires this event too, so only the press is handled.
        if (!event.isSneaking()) {
            return; // Only handle when starting to sneak
        }

        if (ridingPlayers.containsKey(player.getUniqueId())) {
            // Player wants to dismount
            Entity vehicle = player.getVehicle();
            if (vehicle instanceof Animals) {
                // The passenger is removed one tick later. Ride state is not cleared here; the
                // control task's vehicle check or onVehicleExit calls stopRiding afterwards.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        vehicle.removePassenger(player);
                    }
                }.runTaskLater(plugin, 1L);
            }
        }
    }

    /**
     * Ends a ride and clears all per-player state except the riding cooldown. A second call for
     * the same player returns at the null check, so overlapping triggers are harmless.
     */
    private void stopRiding(Player player, String reason) {
        UUID playerId = player.getUniqueId();
        RidingData ridingData = ridingPlayers.get(playerId);

        if (ridingData == null) {
            return;
        }

        // Cancel riding task
        BukkitTask task = ridingTasks.get(playerId);
        // Cancelling here also covers calls that come from inside the task itself.
        if (task != null) {
            task.cancel();
            ridingTasks.remove(playerId);
        }

        // Restore animal to normal state
        Animals animal = (Animals) Bukkit.getEntity(ridingData.animalId);
        // The animal may already be unloaded or dead; player-side state is still cleared below.
        if (animal != null) {
            animal.removePassenger(player);
            restoreAnimalAttributes(animal);
        }

        // Remove from riding lists
        ridingPlayers.remove(playerId);
        // Jump, location, stuck and message state all go together so a later ride starts fresh.
        lastJumpTime.remove(playerId);
        lastPlayerLocations.remove(playerId);
        stuckCounter.remove(playerId);
        lastMessageTimes.remove(playerId);

        // Send appropriate message
        String messageKey = switch (reason) {
            // Reasons map to message keys; any unknown reason such as invalid_vehicle gets the
            // plain riding_stopped message.
            case "exhausted" -> "riding_stopped_exhausted";
            case "dismount" -> "riding_stopped";
            case "forced" -> "riding_stopped";
            case "knocked_off" -> "riding_stopped_knocked_off";
            default -> "riding_stopped";
        };
        sendMessage(player, messageKey);

        // Play dismount effects
        playRidingStopEffects(player);

        logDebug("Player " + player.getName() + " stopped riding: " + reason);
    }

    /**
     * Marks the animal with plugin metadata, including its AI state before the ride, so
     * restoreAnimalAttributes can undo the changes later.
     */
    private void makeAnimalRideable(Animals animal, AnimalData data) {
        try {
            // Mark as currently being ridden
            animal.setMetadata("riding", new FixedMetadataValue(plugin, true));
            animal.setMetadata("rider_level", new FixedMetadataValue(plugin, data.getLevel()));
            // The AI flag is read before setAI(true) below, so the value saved is the one from
            // before the ride.
            animal.setMetadata("original_ai", new FixedMetadataValue(plugin, animal.hasAI()));

            // Keep AI enabled while riding
            animal.setAI(true);
            // Set movement speed
            if (animal.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED) != null) {
                // Movement speed comes from type, level and bond via getAnimalSpeed, times the
                // riding multiplier.
                double speed = getAnimalSpeed(data, animal.getType()) * ridingSpeedMultiplier;
                animal.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(speed);
            }

            // Special handling for different animal types
            switch (animal.getType()) {
                case DONKEY -> {
                    // Donkeys and mules with no owner are marked tamed but keep a null owner.
                    if (animal instanceof Donkey donkey && donkey.getOwner() == null) {
                        donkey.setTamed(true);
                        donkey.setOwner(null);
                    }
                }
                case MULE -> {
                    if (animal instanceof Mule mule && mule.getOwner() == null) {
                        mule.setTamed(true);
                        mule.setOwner(null);
                    }
                }
                case PIG -> {
                    if (animal instanceof Pig pig) {
                        pig.setSaddle(true);
                    }
                }
                case WOLF -> {
                    if (animal instanceof Wolf wolf) {
                        // Temporarily tame wolf for riding, unless it already has an owner
                        if (wolf.getOwner() == null) {
                            // Only wolves tamed here get temp_tamed, so the restore step untames
                            // them and leaves owned wolves alone.
                            wolf.setTamed(true);
                            wolf.setOwner(null);
                            // Set metadata to identify temporarily tamed wolves
                            animal.setMetadata("temp_tamed", new FixedMetadataValue(plugin, true));
                        }
                        wolf.setSitting(false);
                    }
                }
                case LLAMA -> {
                    if (animal instanceof Llama llama && llama.getOwner() == null) {
                        // Temporarily tame llama for riding
                        llama.setTamed(true);
                        llama.setOwner(null);
                    }
                }
                case CAT -> {
                    if (animal instanceof Cat cat) {
                        // Temporarily tame cat for riding, unless it already has an owner
                        if (cat.getOwner() == null) {
                            cat.setTamed(true);
                            cat.setOwner(null);
                            // Set metadata to identify temporarily tamed cats
                            animal.setMetadata("temp_tamed", new FixedMetadataValue(plugin, true));
                        }
                        cat.setSitting(false);
                    }
                }
                // Any other type gets custom_rideable metadata, which the restore step removes.
                default -> {
                    // Mark other animals as custom rideable
                    animal.setMetadata("custom_rideable", new FixedMetadataValue(plugin, true));
                }
            }

            logDebug("Made " + animal.getType() + " rideable with speed " +
                    (getAnimalSpeed(data, animal.getType()) * ridingSpeedMultiplier));
        } catch (Exception e) {
            // Failures are only written to the debug log, and the ride still goes ahead.
            logDebug("Error making animal rideable: " + e.getMessage());
        }
    }

    private void restoreAnimalAttributes(Animals animal) {
        // temp_tamed is read before the metadata is removed further down, because the wolf and cat
        // branches need it afterwards.
        try {
            // Check if animal was temporarily tamed
            boolean temporarilyTamed = animal.hasMetadata("temp_tamed");
            // Restore original AI state
            if (animal.hasMetadata("original_ai")) {
                MetadataValue originalAiMetadata = getOwnedMetadata(animal.getMetadata("original_ai"));
                // Falls back to false when no value owned by this plugin is found under the key.
                boolean originalAI = originalAiMetadata != null && originalAiMetadata.asBoolean();
                animal.setAI(originalAI);
            } else {
                // An animal without saved AI state gets AI turned on.
                animal.setAI(true);
            }
            // Remove riding metadata
            animal.removeMetadata("riding", plugin);
            animal.removeMetadata("rider_level", plugin);
            animal.removeMetadata("original_ai", plugin);
            animal.removeMetadata("custom_rideable", plugin);
            animal.removeMetadata("temp_tamed", plugin);
            // Restore movement speed
            if (animal.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED) != null) {
                // Speed is reset to a fixed value per type rather than to any earlier value.
                double defaultSpeed = getDefaultSpeed(animal.getType());
                animal.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(defaultSpeed);
            }
            // Restore special animal states
            switch (animal.getType()) {
                case PIG -> {
                    if (animal instanceof Pig pig) {
                        // The pig's saddle flag is cleared regardless of whether it had a saddle
                        // before the ride.
                        pig.setSaddle(false);
                    }
                }
                case WOLF -> {
                    if (animal instanceof Wolf wolf) {
                        // Only untame if it was temporarily tamed by the system
                        if (temporarilyTamed) {
                            // Untaming applies only to animals marked temp_tamed, so wolves that
                            // had an owner keep their tamed state.
                            wolf.setTamed(false);
                            wolf.setOwner(null);
                        }
                    }
                }
                case CAT -> {
                    if (animal instanceof Cat cat) {
                        // Only untame if it was temporarily tamed by the system
                        if (temporarilyTamed) {
                            cat.setTamed(false);
                            cat.setOwner(null);
                        }
                    }
                }
                default -> {
                    // Other animals don't need special handling
                }
            }
            logDebug("Restored attributes for " + animal.getType());
        } catch (Exception e) {
            logDebug("Error restoring animal attributes: " + e.getMessage());
        }
    }

    /**
     * Metadata keys are shared between plugins, so only the value this plugin set is used; it
     * returns null when there is none.
     */
    private MetadataValue getOwnedMetadata(List<MetadataValue> metadataValues) {
        for (MetadataValue metadataValue : metadataValues) {
            if (metadataValue != null && metadataValue.getOwningPlugin() == plugin) {
                return metadataValue;
            }
        }
        return null;
    }

    /**
     * Fixed base speeds per type; any type not listed gets 0.2.
     */
    private double getDefaultSpeed(EntityType type) {
        return switch (type) {
            case HORSE -> 0.225;
            case DONKEY, MULE -> 0.175;
            case PIG -> 0.25;
            case SHEEP -> 0.23;
            case COW -> 0.2;
            case WOLF -> 0.3;
            case LLAMA -> 0.175;
            case CAT -> 0.3;
            case PANDA -> 0.15;
            case GOAT -> 0.2;
            default -> 0.2;
        };
    }

    /**
     * stopRiding runs one tick later; its null check makes it harmless if the ride has already
     * ended by then.
     */
    @EventHandler
    public void onVehicleExit(VehicleExitEvent event) {
        if (event.getExited() instanceof Player) {
            Player player = (Player) event.getExited();

            if (ridingPlayers.containsKey(player.getUniqueId())) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        stopRiding(player, "dismount");
                    }
                }.runTaskLater(plugin, 1L);
            }
        }
    }

    /**
     * Only a rider tracked by this system is warned or knocked off; other passengers are ignored.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Animals)) {
            return;
        }

        Animals animal = (Animals) event.getEntity();

        // Only handle animals carrying passengers
        if (animal.getPassengers().isEmpty()) {
            return;
        }

        Player rider = null;
        // The first player among the passengers is taken as the rider.
        for (Entity passenger : animal.getPassengers()) {
            if (passenger instanceof Player) {
                rider = (Player) passenger;
                break;
            }
        }

        if (rider != null && ridingPlayers.containsKey(rider.getUniqueId())) {
            // This warning is subject to the 5-second per-key message cooldown, so repeated hits
            // do not spam.
            sendMessage(rider, "riding_animal_hurt");

            // Small chance to knock rider off when animal is hurt
            if (event.getDamage() > 4 && Math.random() < 0.3) {
                // Damage above 4 gives a 30% chance of ending the ride; damage of exactly 4 never
                // does.
                stopRiding(rider, "knocked_off");
            }
        }
    }

    /**
     * Runs every 20 ticks. ConcurrentHashMap iterators tolerate stopRiding removing entries during
     * the loop, so no ConcurrentModificationException is thrown.
     */
    private void startMaintenanceTask() {
        maintenanceTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Iterator<Map.Entry<UUID, RidingData>> iterator = ridingPlayers.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<UUID, RidingData> entry = iterator.next();
                        UUID playerId = entry.getKey();
                        Player player = Bukkit.getPlayer(playerId);
                        RidingData ridingData = entry.getValue();

                        // Clean up offline players
                        if (player == null || !player.isOnline()) {
                            // An offline player cannot be sent messages, so the entry is removed
                            // through the iterator and the animal is restored without calling
                            // stopRiding; the control task cancels itself once it sees the player
                            // offline.
                            iterator.remove();
                            // The animal is restored only if it is still loaded.
                            if (Bukkit.getEntity(ridingData.animalId) instanceof Animals riddenAnimal) {
                                restoreAnimalAttributes(riddenAnimal);
                            }
                            lastPlayerLocations.remove(playerId);
                            stuckCounter.remove(playerId);
                            continue;
                        }

                        // Check if animal still exists
                        Entity vehicle = player.getVehicle();
                        if (!(vehicle instanceof Animals) || !((Animals) vehicle).isValid()) {
                            // The ride ends when the player is on no animal or the animal is no
                            // longer valid.
                            stopRiding(player, "invalid_vehicle");
                            continue;
                        }

                        // Check hunger requirement continuously
                        Animals animal = (Animals) vehicle;
                        AnimalData data = getAnimalData(animal.getUniqueId());
                        // Animals with no stored data skip the hunger check; the others are
                        // dismounted once hunger drops below the riding minimum.
                        if (data != null && data.getHunger() < minHungerToRide) {
                            stopRiding(player, "exhausted");
                            continue;
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are caught so one failure does not stop the repeating task.
                    plugin.getLogger().log(Level.SEVERE, "Unhandled exception in riding maintenance task", e);
                }
            }
        }.runTaskTimer(plugin, 0L, 20L); // Check every second
    }

    /**
     * Ends every ride and empties all tracking maps; the riding cooldown map is not cleared.
     */
    public void shutdown() {
        // Cancel maintenance task
        if (maintenanceTask != null) {
            maintenanceTask.cancel();
            maintenanceTask = null;
        }

        // Cancel all riding tasks and stop riding sessions
        for (UUID playerId : new HashSet<>(ridingPlayers.keySet())) {
            // The key set is copied because stopRiding removes entries while the loop runs;
            // offline players are only cleared by the map wipes below.
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                stopRiding(player, "forced");
            }
        }

        // Cancel any remaining tasks
        for (BukkitTask task : ridingTasks.values()) {
            // Catches tasks of players who were offline and so skipped above.
            if (task != null) {
                task.cancel();
            }
        }
        // Cleared after cancelling so no task is left running without a handle.
        ridingTasks.clear();

        // Clear all tracking data
        ridingPlayers.clear();
        lastJumpTime.clear();
        lastMessageTimes.clear();
        lastPlayerLocations.clear();
        stuckCounter.clear();
    }

    // Helper methods
    private void sendMessage(Player player, String key, String... replacements) {
        // Get or create message cooldown map for this player
        UUID playerId = player.getUniqueId();
        // One timestamp is used both for the cooldown check and for stamping the send time.
        long currentTime = System.currentTimeMillis();

        // Only show auto-jump messages if config allows
        if (key.equals("riding_auto_jump") || key.equals("riding_auto_jump_step") || key.equals("riding_auto_jump_fence")) {
            // The three auto-jump message keys are shown only when enabled in config, which is off
            // by default.
            if (!plugin.getConfig().getBoolean("riding.show_auto_jump_messages", false)) {
                return; // Don't show if disabled in config
            }
        }
        if (key.equals("riding_controls")) {
            // The riding_controls message is also off unless enabled in config.
            if (!plugin.getConfig().getBoolean("riding.show_control_messages", false)) {
                return; // Don't show if disabled in config
            }
        }

        // Creates the player's map on first use.
        lastMessageTimes.computeIfAbsent(playerId, k -> new HashMap<>());
        Map<String, Long> playerMessageTimes = lastMessageTimes.get(playerId);

        // Check if message is on cooldown
        if (playerMessageTimes.containsKey(key)) {
            long lastSent = playerMessageTimes.get(key);
            // With a 5000 ms cooldown, a key last sent at 10000 is suppressed at 13000 and sent
            // again at 15000.
            if (currentTime - lastSent < MESSAGE_COOLDOWN) {
                return; // Message is on cooldown, don't send
            }
        }

        // Get message and apply replacements
        String message = plugin.getMessage(player, key);
        // Replacements come in placeholder/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last index.
        for (int i = 0; i < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }

        // Send message and update timestamp
        player.sendMessage(ColorUtils.colorize(message));
        // Only messages that are actually sent restart the cooldown.
        playerMessageTimes.put(key, currentTime);
    }

private void sendRidingHud(Player player, Animals animal, AnimalData data) {
    // A null or blank template sends nothing, which is how the HUD stays off.
    if (ridingHudTemplate == null || ridingHudTemplate.isBlank()) {
        return;
    }

    // Hunger of 7 out of 20 gives round(35.0) = 35; a max of zero or less gives 0 instead of
    // dividing by zero.
    int hungerPercent = data.getMaxHunger() <= 0 ? 0 : (int) Math.round((data.getHunger() * 100.0) / data.getMaxHunger());
    // Bond is drawn as a bar out of 100 and hunger as its percentage, with the hunger bar color
    // set by resolveHungerBarColor.
    String message = ridingHudTemplate
            .replace("{animal}", getAnimalDisplayName(animal))
            .replace("{level}", String.valueOf(data.getLevel()))
            .replace("{bond}", String.valueOf(data.getBondLevel()))
            .replace("{hunger}", String.valueOf(data.getHunger()))
            .replace("{max_hunger}", String.valueOf(data.getMaxHunger()))
            .replace("{hunger_percent}", String.valueOf(hungerPercent))
            .replace("{bond_bar}", buildPercentageBar(data.getBondLevel(), 100, "&#FFB6C1"))
            .replace("{hunger_bar}", buildPercentageBar(hungerPercent, 100, resolveHungerBarColor(hungerPercent)));

    // Colors are applied to the text before it is sent to the action bar.
    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ColorUtils.colorize(message)));

    if (playHudWarningSound && hungerPercent <= lowHungerWarningPercent) {
        // The warning sound has its own key in the message-time map, so it follows the same
        // 5-second spacing without touching chat message cooldowns.
        Map<String, Long> playerMessageTimes = lastMessageTimes.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>());
        long now = System.currentTimeMillis();
        long lastWarning = playerMessageTimes.getOrDefault("riding_hud_warning", 0L);
        // A missing entry defaults to 0, so the first warning always plays.
        if (now - lastWarning >= MESSAGE_COOLDOWN) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, 1.7f);
            playerMessageTimes.put("riding_hud_warning", now);
        }
    }
}
    /**
     * Uses the stored colored name when the animal has a custom name, and the type's display name
     * otherwise.
     */
    private String getAnimalDisplayName(Animals animal) {
        AnimalData data = getAnimalData(animal.getUniqueId());
        String defaultName = plugin.getAnimalTypeDisplayNamePublic(animal.getType());
        
        if (data != null && data.getCustomName() != null) {
            return data.getColoredName(defaultName);
        }
        
        return defaultName;
    }
    
    /**
     * Builds a bracketed bar of at least 5 cells with the ratio kept between 0 and 1. With length
     * 10 and a current value of 35 out of 100, 3.5 rounds to 4 filled cells and 6 empty ones.
     */
    private String buildPercentageBar(int current, int max, String fillColor) {
        int safeMax = Math.max(1, max);
        int length = Math.max(5, ridingHudBarLength);
        double ratio = Math.max(0.0, Math.min(1.0, current / (double) safeMax));
        int filled = (int) Math.round(ratio * length);

        // The filled cells use the given color and the empty ones a dark gray, all inside gray
        // brackets.
        StringBuilder bar = new StringBuilder("&#808080[").append(fillColor);
        for (int i = 0; i < filled; i++) {
            bar.append(ridingHudFilledSymbol);
        }
        bar.append("&#4F4F4F");
        for (int i = filled; i < length; i++) {
            bar.append(ridingHudEmptySymbol);
        }
        bar.append("&#808080]");
        return bar.toString();
    }

    /**
     * Values at or below the warning percent give the red tone, values up to 60 the amber tone,
     * and anything higher the green tone.
     */
    private String resolveHungerBarColor(int hungerPercent) {
        if (hungerPercent <= lowHungerWarningPercent) {
            return "&#F08080";
        }
        if (hungerPercent <= 60) {
            return "&#F4A460";
        }
        return "&#98FB98";
    }

    private void logDebug(String message) {
        // The debug flag is read from config on each call, so changing it needs no restart of this
        // class.
        if (plugin.getConfig().getBoolean("debug", false)) {
            plugin.getLogger().info("[RidingDebug] " + message);
        }
    }

    /**
     * Horses and the four small types listed are refused, the other listed types are allowed, and
     * any other type is decided by its animals.<type>.rideable config entry, which defaults to
     * true.
     */
    private boolean isRidableAnimal(Animals animal) {
        return switch (animal.getType()) {
            case HORSE -> false;
            case DONKEY, MULE, PIG, SHEEP, COW,
                    WOLF, LLAMA, CAT, PANDA, GOAT -> true;
            case BAT, CHICKEN, RABBIT, PARROT -> false; // Small animals can't be ridden
            default -> plugin.getConfig().getBoolean("animals." + animal.getType().name().toLowerCase() + ".rideable", true);
        };
    }

    private boolean requiresSaddle(Animals animal) {
        // Pigs need saddle by default
        if (animal.getType() == EntityType.PIG) {
            // Pigs use their own setting, which defaults to needing a saddle.
            return plugin.getConfig().getBoolean("riding.pig_requires_saddle", true);
        }

        // Other animals don't need saddles by default
        return plugin.getConfig().getBoolean("riding.require_saddle", false);
    }

    /**
     * True when the material's enum name appears in the type's feed_items config list; the match
     * is exact and case-sensitive.
     */
    private boolean isAnimalFood(Animals animal, Material material) {
        String animalType = animal.getType().name().toLowerCase();
        return plugin.getConfig().getStringList("animals." + animalType + ".feed_items")
                .contains(material.name());
    }

    /**
     * Speed is the configured base plus 0.01 per level plus up to 0.05 from bond, capped at 0.5.
     * With base 0.2, level 6 and bond 50 this gives 0.2 + 0.06 + 0.025 = 0.285, and level 30
     * already reaches the cap.
     */
    private double getAnimalSpeed(AnimalData data, EntityType animalType) {
        // Base speed from config with animal-specific values
        String type = animalType.name().toLowerCase();
        double baseSpeed = plugin.getConfig().getDouble("animals." + type + ".riding_speed", 0.2);

        // Level bonus (0.01 per level)
        double levelBonus = data.getLevel() * 0.01;

        // Bond bonus (up to 0.05 at bond level 100)
        double bondBonus = (data.getBondLevel() / 100.0) * 0.05;

        return Math.min(baseSpeed + levelBonus + bondBonus, 0.5); // Cap at 0.5
    }

    private void playRidingStartEffects(Animals animal, Player player) {
        // Played only for the rider, at the rider's location.
        player.playSound(player.getLocation(), Sound.ENTITY_HORSE_SADDLE, 1.0f, 1.0f);

        if (plugin.getConfig().getBoolean("enable-particles", true)) {
            // Heart particles two blocks above the animal, shown only when particles are enabled.
            animal.getWorld().spawnParticle(Particle.HEART,
                    animal.getLocation().add(0, 2, 0),
                    5, 0.5, 0.5, 0.5, 0.0);
        }
    }

    private void playRidingStopEffects(Player player) {
        // The dismount sound is played for the player on every stopRiding call, whatever the
        // reason.
        player.playSound(player.getLocation(), Sound.ENTITY_HORSE_LAND, 1.0f, 0.8f);
    }

    // Public API methods
    public boolean isPlayerRiding(UUID playerId) {
        // True from startRiding until stopRiding, the maintenance task or shutdown removes the
        // entry.
        return ridingPlayers.containsKey(playerId);
    }

    public int getMinRidingLevel() {
        return minRidingLevel;
    }

    public int getMinHungerToRide() {
        return minHungerToRide;
    }

    /**
     * Does nothing when the player is offline or not riding.
     */
    public void forceStopRiding(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && ridingPlayers.containsKey(playerId)) {
            stopRiding(player, "forced");
        }
    }

    public Map<UUID, RidingData> getRidingPlayers() {
        // Returns a snapshot copy, so callers cannot change the live map.
        return new HashMap<>(ridingPlayers);
    }

    // Riding data class
    private static class RidingData {
        /**
         * UUID of the ridden animal, looked up again with Bukkit.getEntity when the ride ends.
         */
        public final UUID animalId;

        public RidingData(UUID animalId) {
            this.animalId = animalId;
        }
    }
}
