package evnorio.evnorio;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class EvnoRio extends JavaPlugin implements Listener {
    private int totalParticlesSpawned = 0;
    private int totalSoundsPlayed = 0;
    private int maxLevel;
    private boolean enableParticles;
    private int resMinBondToProduce;
    private int resRareItemBond;
    private int resBonusAmountBond;

    private void playBreedingEffects(Animals parent1, Animals parent2, Animals baby) {
        // Heart particles
        if (enableParticles) {
            parent1.getWorld().spawnParticle(Particle.HEART, 
                parent1.getLocation().add(0, 2, 0), 5, 0.5, 0.5, 0.5, 0);
            parent2.getWorld().spawnParticle(Particle.HEART,
                parent2.getLocation().add(0, 2, 0), 5, 0.5, 0.5, 0.5, 0);
            baby.getWorld().spawnParticle(Particle.VILLAGER_HAPPY,
                baby.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
            totalParticlesSpawned += 3;
        }
        
        parent1.getWorld().playSound(parent1.getLocation(), Sound.ENTITY_GENERIC_EAT, 1.0f, 1.0f);
        totalSoundsPlayed += 1;

        
        // Baby spawn sound (delayed)
        new BukkitRunnable() {
            @Override
            public void run() {
                if (baby.isValid()) {
                    Sound babySound;
                    switch (baby.getType()) {
                        case PIG:
                            babySound = Sound.ENTITY_PIG_AMBIENT;
                            break;
                        case SHEEP:
                            babySound = Sound.ENTITY_SHEEP_AMBIENT;
                            break;
                        case COW:
                            babySound = Sound.ENTITY_COW_AMBIENT;
                            break;
                        case CHICKEN:
                            babySound = Sound.ENTITY_CHICKEN_AMBIENT;
                            break;
                        default:
                            babySound = Sound.ENTITY_GENERIC_EAT;
                            break;
                    }
                    baby.getWorld().playSound(baby.getLocation(), babySound, 0.8f, 1.5f);
                    totalSoundsPlayed += 1;
                }
            }
        }.runTaskLater(this, 20L);
    }
    
    
    
    private void playKillEffects(Player player, Animals animal) {
        // Hurt sound
        player.playSound(animal.getLocation(), Sound.ENTITY_GENERIC_HURT, 1.0f, 1.0f);
        totalSoundsPlayed += 1;
        
        // Smoke particle
        if (enableParticles) {
            animal.getWorld().spawnParticle(Particle.SMOKE_NORMAL,
                animal.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
            totalParticlesSpawned += 1;
        }
    }
    
    private String addAnimatedElements(String display, AnimalData data) {
        long time = System.currentTimeMillis() / 1000;
        String[] animations = {"✦", "✧", "★", "☆"};
        String currentAnim = animations[(int)(time % animations.length)];
        
        return display.replace("✨", currentAnim);
    }
    
   
    
    private String addProgressBars(String line, AnimalData data) {
        if (line.contains("{hunger_bar}")) {
            String hungerBar = createProgressBar(
                data.getHunger(), 
                data.getMaxHunger(), 
                ChatColor.GREEN, 
                ChatColor.RED, 
                20
            );
            return line.replace("{hunger_bar}", hungerBar);
        }
        if (line.contains("{bond_bar}")) {
            String bondBar = createProgressBar(
                data.getBondLevel(), 
                100, 
                ChatColor.LIGHT_PURPLE, 
                ChatColor.GRAY, 
                20
            );
            return line.replace("{bond_bar}", bondBar);
        }
        if (line.contains("{level_bar}")) {
            String levelBar = createProgressBar(
                data.getLevel(), 
                maxLevel, 
                ChatColor.GOLD, 
                ChatColor.DARK_GRAY, 
                10
            );
            return line.replace("{level_bar}", levelBar);
        }
        return line;
    }
    
    private String createProgressBar(int current, int max, ChatColor fillColor, ChatColor emptyColor, int length) {
        if (max == 0) max = 1; // Prevent division by zero
        int filled = (int)((double)current / max * length);
        StringBuilder bar = new StringBuilder();
        bar.append(fillColor);
        for (int i = 0; i < filled; i++) {
            bar.append("█");
        }
        bar.append(emptyColor);
        for (int i = filled; i < length; i++) {
            bar.append("▒");
        }
        bar.append(ChatColor.RESET);
        return bar.toString();
    }

    
    private void addDynamicLore(List<String> lore, String itemType, AnimalData data) {
    }
    
    private boolean shouldAddGlow(String itemType, AnimalData data) {
        switch (itemType) {
            case "collect_action":
                return data.getResourceCount() > 0;
            case "upgrade_action":
                return data.getLevel() < maxLevel;
            case "bond_display":
                return data.getBondLevel() >= resRareItemBond;
            case "level_display":
                return data.getLevel() >= maxLevel;
            default:
                return false;
        }
    }
    
    private int getNextBondThreshold(int currentBond) {
        if (currentBond < resMinBondToProduce) return resMinBondToProduce;
        if (currentBond < resRareItemBond) return resRareItemBond;
        if (currentBond < resBonusAmountBond) return resBonusAmountBond;
        return 101; // Max bond reached
    }
    
    private String getBondEffects(int bondLevel) {
        List<String> effects = new ArrayList<>();
        if (bondLevel >= resMinBondToProduce) {
            effects.add("&8▸ &aResource Production Unlocked");
        }
        if (bondLevel >= resRareItemBond) {
            effects.add("&8▸ &aRare Drops Available");
        }
        if (bondLevel >= resBonusAmountBond) {
            effects.add("&8▸ &aBonus Resources Active");
        }
        return effects.isEmpty() ? "&8▸ &7No Effects" : String.join("", effects);
    }
    
    private String getHungerStatus(int hunger, int maxHunger) {
        if (maxHunger == 0) return getMessage(null, "hunger_status_critical");
        double percent = (double)hunger / maxHunger * 100;
        if (percent >= 75) return getMessage(null, "hunger_status_healthy");
        if (percent >= 50) return getMessage(null, "hunger_status_hungry");
        if (percent >= 25) return getMessage(null, "hunger_status_starving");
        return getMessage(null, "hunger_status_critical");
    }
    
    private String getDropQuality(int level) {
        if (level >= 4) return getMessage(null, "drop_quality_legendary");
        if (level >= 3) return getMessage(null, "drop_quality_rare");
        if (level >= 2) return getMessage(null, "drop_quality_uncommon");
        return getMessage(null, "drop_quality_common");
    }
    

}
