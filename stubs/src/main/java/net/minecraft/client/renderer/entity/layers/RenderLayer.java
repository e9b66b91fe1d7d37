// Stand-in for Minecraft's render layer: one layer of an entity renderer, submitted after the entity's model.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
	private final RenderLayerParent<S, M> renderer;

	protected RenderLayer(RenderLayerParent<S, M> renderer) {
		this.renderer = renderer;
	}

	public M getParentModel() {
		return renderer.getModel();
	}

	public abstract void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int packedLight, S renderState, float yRot, float xRot);
}
