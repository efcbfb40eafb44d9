// Stand-in for Minecraft's DamageSource: a message id, the entity that dealt the damage (a projectile, or
// the attacker) and the entity responsible. The death message follows vanilla: death.attack.<msgId> with
// (victim, killer), and death.attack.<msgId>.item with (victim, killer, item) when the killer holds an item.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String getMsgId() { return msgId; }
    public Entity getDirectEntity() { return directEntity; }
    /** The entity responsible (the shooter), not the projectile. */
    public Entity getEntity() { return causingEntity; }

    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String key = "death.attack." + msgId;
        if (causingEntity == null) return Component.translatable(key, victim.getDisplayName());
        ItemStack held = causingEntity instanceof LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY;
        return !held.isEmpty()
                ? Component.translatable(key + ".item", victim.getDisplayName(), causingEntity.getDisplayName(), held.getHoverName())
                : Component.translatable(key, victim.getDisplayName(), causingEntity.getDisplayName());
    }
}
