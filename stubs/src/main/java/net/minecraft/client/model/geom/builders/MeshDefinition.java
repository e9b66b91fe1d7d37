// Stand-in for Minecraft's mesh definition: the root of an unbaked part tree.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public final class MeshDefinition {
	private final PartDefinition root = new PartDefinition(CubeListBuilder.create(), PartPose.ZERO);

	public PartDefinition getRoot() {
		return root;
	}
}
