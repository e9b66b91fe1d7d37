// Stand-in for Fabric API's armor renderer type: draws one armor piece in place of the vanilla one.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface ArmorRenderer {
	void render(PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack, HumanoidRenderState renderState,
			EquipmentSlot slot, int light, HumanoidModel<HumanoidRenderState> contextModel);

	default boolean shouldRenderDefaultHeadItem(LivingEntity entity, ItemStack stack) {
		return true;
	}
}
