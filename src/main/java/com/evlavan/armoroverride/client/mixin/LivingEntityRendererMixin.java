package com.evlavan.armoroverride.client.mixin;

import com.evlavan.armoroverride.client.HeadItemStackState;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores the head item that CustomHeadLayerMixin reads, so one head item is drawn by one layer only.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
    /**
     * Runs once the state is filled. Armor for the head slot is left to the armor layer, so the
     * head layer gets EMPTY for it.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("TAIL"))
    private void armoroverride$storeHeadItem(
            LivingEntity entity,
            LivingEntityRenderState renderState,
            float partialTick,
            CallbackInfo callbackInfo
    ) {
        ItemStack headStack = entity.getItemBySlot(EquipmentSlot.HEAD);
        ((HeadItemStackState)renderState).armoroverride$setHeadItemStack(
                HumanoidArmorLayer.shouldRender(headStack, EquipmentSlot.HEAD) ? ItemStack.EMPTY : headStack
        );
    }
}
