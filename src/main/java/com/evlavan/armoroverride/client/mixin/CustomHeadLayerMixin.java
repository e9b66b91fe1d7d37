/*
 * Replaces the vanilla head-item drawing for humanoid render states when ArmorOverrideManager has
 * an override for the stored head stack. At the start of submit, the code reads the stack saved on
 * the render state through HeadItemStackState, which LivingEntityRenderStateMixin adds to
 * LivingEntityRenderState. It also requires the parent model to be a HumanoidModel. If any check
 * fails, or the manager returns false, the callback returns without cancelling and vanilla
 * rendering runs unchanged.
 */
package com.evlavan.armoroverride.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evlavan.armoroverride.client.ArmorOverrideManager;
import com.evlavan.armoroverride.client.HeadItemStackState;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CustomHeadLayer.class)
public abstract class CustomHeadLayerMixin
        extends RenderLayer<LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
    /**
     * This constructor exists only to satisfy the RenderLayer superclass, which this class extends
     * so that getParentModel can be called from the injected method.
     */
    protected CustomHeadLayerMixin(RenderLayerParent<LivingEntityRenderState, EntityModel<LivingEntityRenderState>> renderer) {
        super(renderer);
    }

    /**
     * The full descriptor selects the submit overload that takes a pose stack, a collector, a
     * light value, the state and two rotation floats. HEAD with cancellable lets the callback stop
     * the whole method before anything is drawn.
     */
    @Inject(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;FF)V", at = @At("HEAD"), cancellable = true)
    private void armoroverride$renderHeadOverride(
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            int packedLight,
            LivingEntityRenderState renderState,
            float yRot,
            float xRot,
            CallbackInfo callbackInfo
    ) {
        // The manager needs a HumanoidRenderState, so other entity states keep vanilla head
        // rendering.
        if (!(renderState instanceof HumanoidRenderState humanoidRenderState)) {
            return;
        }

        // This cast holds for every LivingEntityRenderState because the render-state mixin makes
        // that class implement HeadItemStackState.
        ItemStack headStack = ((HeadItemStackState)renderState).armoroverride$getHeadItemStack();
        // A null or empty stack has nothing to override, so the layer draws as usual.
        if (headStack == null || headStack.isEmpty()) {
            return;
        }

        // Only a humanoid parent model has the pose that the override copies.
        if (!(this.getParentModel() instanceof HumanoidModel<?> humanoidModel)) {
            return;
        }

        // Cancel only on true, otherwise normal head rendering still runs.
        if (ArmorOverrideManager.renderOverrideIfPresent(
                headStack,
                EquipmentSlot.HEAD,
                humanoidModel,
                humanoidRenderState,
                poseStack,
                submitNodeCollector,
                packedLight
        )) {
            callbackInfo.cancel();
        }
    }
}
