// Stand-in for Minecraft's submit node collector: what a frame will draw, collected before it is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public interface SubmitNodeCollector {
	/**
	 * Submissions made through the returned collector are drawn after those of lower orders.
	 */
	SubmitNodeCollector order(int order);

	/**
	 * The sprite and the crumbling overlay are not drawn by the stand-in.
	 */
	<S> void submitModel(EntityModel<? super S> model, S renderState, PoseStack poseStack, RenderType renderType,
			int light, int overlay, int color, Object sprite, int outlineColor, Object crumblingOverlay);

	default <S> void submitModel(EntityModel<? super S> model, S renderState, PoseStack poseStack, Identifier texture,
			int light, int overlay, int color, Object crumblingOverlay) {
		submitModel(model, renderState, poseStack, RenderTypes.entityCutout(texture), light, overlay, color, null, 0, crumblingOverlay);
	}

	/**
	 * The game's own armor piece or head item.
	 */
	void submitVanillaPiece(EquipmentSlot slot, ItemStack stack);
}
