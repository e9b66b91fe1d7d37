/*
 * Intercepts each renderArmorPiece call of the humanoid armor layer. It passes that piece's stack,
 * slot, parent model and render state to ArmorOverrideManager, and cancels the vanilla piece when
 * the manager returns true. The class is generic over S, so getParentModel already yields a
 * HumanoidModel, and no model type check is needed.
 */
package com.evlavan.armoroverride.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evlavan.armoroverride.client.ArmorOverrideManager;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerMixin<S extends HumanoidRenderState>
        extends RenderLayer<S, HumanoidModel<S>> {
    protected HumanoidArmorLayerMixin(RenderLayerParent<S, HumanoidModel<S>> renderer) {
        super(renderer);
    }

    /**
     * The method is matched by name only, so the handler's parameters must follow
     * renderArmorPiece's parameter order, ending with CallbackInfo.
     */
    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void armoroverride$renderOverride(
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            ItemStack itemStack,
            EquipmentSlot equipmentSlot,
            int packedLight,
            S renderState,
            CallbackInfo callbackInfo
    ) {
        // Unlike the head layer, the stack goes on without an empty check.
        if (ArmorOverrideManager.renderOverrideIfPresent(
                itemStack,
                equipmentSlot,
                this.getParentModel(),
                renderState,
                poseStack,
                submitNodeCollector,
                packedLight
        )) {
            // Cancelling ends only this renderArmorPiece call, so only the piece for this one slot
            // is replaced.
            callbackInfo.cancel();
        }
    }
}
