package evnorio.evnorio.genetics;

import java.util.UUID;

/**
 * Example usage of the GeneticsQuestAPI for other plugins.
 * 
 * This demonstrates how plugins can:
 * 1. Register custom quests with proper difficulty and rewards
 * 2. Trigger quest progress based on actions
 * 3. Query quest information
 */
public class GeneticsQuestAPIExample {

    /**
     * Example 1: Simple custom daily quest
     * A player needs to feed 50 animals to complete this quest
     */
    public static void exampleSimpleQuest() {
        // This seven-argument overload stores the quest with action type CUSTOM and weight 1, not
        // FEED_ANIMAL. The boolean result is ignored, so a repeated id goes unnoticed.
        GeneticsQuestAPI.registerCustomQuest(
                "custom_feed_50",                                      // Unique quest ID
                "Feed Master",                                         // Quest name displayed to players
                "Feed 50 animals to become a master feeder",          // Quest description
                GeneticsQuestAPI.QuestCategory.DAILY,                 // Daily or Weekly
                50,                                                    // Target: 50 animals
                100,                                                   // Reward points
                GeneticsQuestAPI.Difficulty.HARD                      // Difficulty level
        );
    }

    /**
     * Example 2: Custom quest with action type
     * A player breeds 30 animals in a week
     */
    public static void exampleCustomActionQuest() {
        // Weight 2 doubles this quest's selection weight compared with the default of 1. A weight
        // below 1 would be raised to 1.
        GeneticsQuestAPI.registerCustomQuest(
                "custom_breeder_expert",                    // Unique quest ID
                "Breeding Expert",                          // Quest name
                "Breed 30 animals for ultimate genetics mastery",
                GeneticsQuestAPI.QuestCategory.WEEKLY,     // Weekly quest
                30,                                         // Target: 30 breedings
                250,                                        // Reward points
                GeneticsQuestAPI.Difficulty.EXPERT,         // Expert difficulty
                GeneticsQuestAPI.ActionType.BREED_ANIMAL,   // Breeding action type
                2                                           // Selection weight
        );
    }

    /**
     * Example 3: Get all custom quests
     */
    public static void exampleGetCustomQuests() {
        // Get total count
        int count = GeneticsQuestAPI.getCustomQuestCount();
        System.out.println("Total custom quests: " + count);

        // Get all quests
        GeneticsQuestAPI.getAllCustomQuests().forEach(quest -> {
            // getAllCustomQuests is backed by a HashSet, so the printed order is not stable
            // between calls.
            System.out.println("Quest: " + quest.getName() + " (" + quest.getQuestId() + ")");
        });
    }

    /**
     * Example 4: Trigger an action for player quest progress
     */
    public static void exampleTriggerAction(UUID playerId) {
        // When player feeds an animal, you can trigger this:
        GeneticsQuestAPI.triggerAction(playerId, GeneticsQuestAPI.ActionType.FEED_ANIMAL, 1);
    }

    /**
     * Example 5: Full integration example - Combined quest system
     * This demonstrates a realistic scenario where a plugin integrates with quests
     */
    public static void exampleFullIntegration() {
        // Step 1: Register quests when your plugin enables (in onEnable())
        GeneticsQuestAPI.registerCustomQuest(
                "achievement_animal_lover",
                "Animal Lover",
                "Interact with 100 animals in total",
                GeneticsQuestAPI.QuestCategory.DAILY,
                100,
                150,
                GeneticsQuestAPI.Difficulty.HARD
        );

        // Calling this again, for example on a second enable, returns false and leaves the first
        // template in place. Ids are stored lower-cased, so they can be looked up in any case.
        GeneticsQuestAPI.registerCustomQuest(
                "achievement_breeder",
                "Professional Breeder",
                "Successfully breed 50 animal pairs",
                GeneticsQuestAPI.QuestCategory.WEEKLY,
                50,
                300,
                GeneticsQuestAPI.Difficulty.EXPERT,
                GeneticsQuestAPI.ActionType.BREED_ANIMAL,
                3
        );

        // Step 2: Trigger quest progress as actions happen
        // (In actual implementation, these would be triggered by your plugin's action logic)
        UUID examplePlayerId = UUID.randomUUID();

        // When player breeds animals
        GeneticsQuestAPI.triggerAction(examplePlayerId, GeneticsQuestAPI.ActionType.BREED_ANIMAL, 1);
    }
}
