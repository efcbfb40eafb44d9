// Stand-in for Minecraft's LivingEntity: hands, and a death that posts NeoForge's LivingDeathEvent first.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level, Component name) {
        super(level, name);
    }

    public abstract ItemStack getMainHandItem();

    public abstract ItemStack getOffhandItem();

    /**
     * As vanilla: the death event goes out before anything else; a cancelled event keeps the entity alive.
     * Returns whether the entity died. (The stand-in game respawns it at once.)
     */
    public boolean die(DamageSource source) {
        return !NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled();
    }
}
