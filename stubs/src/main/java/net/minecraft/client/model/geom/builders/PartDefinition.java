// Stand-in for Minecraft's part definition: an unbaked part with its boxes, pose and named children.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public final class PartDefinition {
	private final CubeListBuilder cubes;
	private final PartPose pose;
	private final Map<String, PartDefinition> children = new LinkedHashMap<>();

	PartDefinition(CubeListBuilder cubes, PartPose pose) {
		this.cubes = cubes;
		this.pose = pose;
	}

	/**
	 * A replaced child hands its own children on to the new one.
	 */
	public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
		PartDefinition child = new PartDefinition(cubes, pose);
		PartDefinition previous = children.put(name, child);
		if (previous != null) {
			child.children.putAll(previous.children);
		}
		return child;
	}

	public PartDefinition getChild(String name) {
		return children.get(name);
	}

	public ModelPart bake(int textureWidth, int textureHeight) {
		Map<String, ModelPart> bakedChildren = new LinkedHashMap<>();
		children.forEach((name, child) -> bakedChildren.put(name, child.bake(textureWidth, textureHeight)));
		ModelPart part = new ModelPart(cubes.bake(textureWidth, textureHeight), bakedChildren);
		part.setInitialPose(pose);
		part.resetPose();
		return part;
	}
}
