// Stand-in for Minecraft's entity model: a baked part tree posed from a render state.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<T extends EntityRenderState> {
	protected final ModelPart root;

	protected EntityModel(ModelPart root) {
		this.root = root;
	}

	public final ModelPart root() {
		return root;
	}

	public void setupAnim(T renderState) {
	}

	/**
	 * Every part back to its baked pose.
	 */
	public final void resetPose() {
		root.getAllParts().forEach(ModelPart::resetPose);
	}
}
