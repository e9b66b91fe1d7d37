/*
 * Fabric armor renderer that swaps an equipped stack for its Blockbench override, found by hover
 * name. It logs each new display name it sees, and logs each display name's first override once.
 * Unlike ArmorOverrideManager.renderOverrideIfPresent, it poses the model from the render state
 * through setupAnim rather than copying a parent model. It also reports that the default head item
 * should never be drawn.
 */
package com.evlavan.armoroverride.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evlavan.armoroverride.ArmorOverride;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class BlockbenchArmorRenderer implements ArmorRenderer {
	/**
	 * These two sets are keyed by display name only, not by slot, and reloadModels does not clear
	 * them, so their log lines appear once per name for the session.
	 */
	private static final Set<String> SEEN_RENDER_NAMES = new HashSet<>();
	private static final Set<String> APPLIED_RENDER_NAMES = new HashSet<>();

	@Override
	public void render(
		PoseStack poseStack,
		SubmitNodeCollector collector,
		ItemStack stack,
		HumanoidRenderState renderState,
		EquipmentSlot slot,
		int light,
		HumanoidModel<HumanoidRenderState> contextModel
	) {
		String displayedName = stack.getHoverName().getString();
		if (SEEN_RENDER_NAMES.add(displayedName)) {
			ArmorOverride.LOGGER.info("Armor renderer saw equipped item '{}'", displayedName);
		}

		BlockbenchArmorModelLoader.LoadedArmorModel loadedModel = ArmorOverrideManager.findOverrideModel(displayedName);
		// With no mapping nothing is submitted, so the stack draws nothing from this renderer.
		if (loadedModel == null) {
			return;
		}

		if (APPLIED_RENDER_NAMES.add(displayedName)) {
			ArmorOverride.LOGGER.info("Applying armor override '{}' -> '{}'", displayedName, loadedModel.modelName());
		}

		BlockbenchHumanoidArmorModel model = loadedModel.createModel();
		// Pose first, then visibility: setupAnim re-applies the LEGS arrangement using the slot
		// stored by the previous applySlotVisibility call, and the call after it sets the slot
		// actually being drawn.
		model.resetPose();
		model.setupAnim(renderState);
		model.applySlotVisibility(slot);
		collector.submitModel(model, renderState, poseStack, loadedModel.textureId(), light, OverlayTexture.NO_OVERLAY, -1, null);
	}

	@Override
	public boolean shouldRenderDefaultHeadItem(LivingEntity entity, ItemStack stack) {
		return false;
	}
}
