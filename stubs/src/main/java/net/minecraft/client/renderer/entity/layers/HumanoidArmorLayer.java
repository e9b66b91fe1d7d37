// Stand-in for Minecraft's armor layer: a piece per slot, drawn as vanilla armor only for armor of that slot.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<S extends HumanoidRenderState> extends RenderLayer<S, HumanoidModel<S>> {
	private static final Map<EquipmentSlot, String> ARMOR_SUFFIXES = Map.of(
			EquipmentSlot.HEAD, "_helmet",
			EquipmentSlot.CHEST, "_chestplate",
			EquipmentSlot.LEGS, "_leggings",
			EquipmentSlot.FEET, "_boots");

	public HumanoidArmorLayer(RenderLayerParent<S, HumanoidModel<S>> renderer) {
		super(renderer);
	}

	/**
	 * True for armor of that slot: an item id ending in _helmet, _chestplate, _leggings or _boots.
	 */
	public static boolean shouldRender(ItemStack stack, EquipmentSlot slot) {
		// Minecraft checks the item's equippable component for an asset and this slot; this stub
		// checks only the id suffix, so any id ending in _helmet counts as head armor.
		return stack.getItemId().endsWith(ARMOR_SUFFIXES.get(slot));
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int packedLight, S renderState, float yRot, float xRot) {
		renderArmorPiece(poseStack, submitNodeCollector, renderState.chestEquipment, EquipmentSlot.CHEST, packedLight, renderState);
		renderArmorPiece(poseStack, submitNodeCollector, renderState.legsEquipment, EquipmentSlot.LEGS, packedLight, renderState);
		renderArmorPiece(poseStack, submitNodeCollector, renderState.feetEquipment, EquipmentSlot.FEET, packedLight, renderState);
		renderArmorPiece(poseStack, submitNodeCollector, renderState.headEquipment, EquipmentSlot.HEAD, packedLight, renderState);
	}

	private void renderArmorPiece(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, ItemStack stack, EquipmentSlot slot, int packedLight, S renderState) {
		if (shouldRender(stack, slot)) {
			submitNodeCollector.submitVanillaPiece(slot, stack);
		}
	}
}
