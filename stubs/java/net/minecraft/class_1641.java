// Stand-in for Minecraft's ZombieVillagerEntity (net.minecraft.entity.mob.ZombieVillagerEntity).
package net.minecraft;

public class class_1641 extends class_1309 {
    public class_1641(class_1937 world) {
        super(world);
    }
}
