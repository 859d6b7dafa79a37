// Stand-in for MythicMobs' io.lumine.mythic.core.mobs.ActiveMob (plain replacement).
package io.lumine.mythic.core.mobs;

public class ActiveMob {
    private final String mobType;

    ActiveMob(String mobType) {
        this.mobType = mobType;
    }

    public String getMobType() {
        return mobType;
    }
}
