// Stand-in for Minecraft's custom head layer: draws an item worn on the head that is not armor.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.EquipmentSlot;

public class CustomHeadLayer<S extends LivingEntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
	public CustomHeadLayer(RenderLayerParent<S, M> renderer) {
		super(renderer);
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int packedLight, S renderState, float yRot, float xRot) {
		// Minecraft renders skulls and items on the head; this stub only records the item.
		if (!renderState.headItem.isEmpty()) {
			submitNodeCollector.submitVanillaPiece(EquipmentSlot.HEAD, renderState.headItem);
		}
	}
}
