/*
 * Adds a head item stack field to every LivingEntityRenderState through HeadItemStackState, so the
 * head layer mixin can read it from the state.
 */
package com.evlavan.armoroverride.client.mixin;

import com.evlavan.armoroverride.client.HeadItemStackState;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LivingEntityRenderState.class)
public abstract class LivingEntityRenderStateMixin implements HeadItemStackState {
    /**
     * The field starts as EMPTY and the setter turns null into EMPTY, so the getter never returns
     * null.
     */
    @Unique
    private ItemStack armoroverride$headItemStack = ItemStack.EMPTY;

    @Override
    public void armoroverride$setHeadItemStack(ItemStack itemStack) {
        // The state keeps a copy, so later changes to the caller's stack do not alter it.
        this.armoroverride$headItemStack = itemStack == null
                ? ItemStack.EMPTY
                : itemStack.copy();
    }

    @Override
    public ItemStack armoroverride$getHeadItemStack() {
        return this.armoroverride$headItemStack;
    }
}
