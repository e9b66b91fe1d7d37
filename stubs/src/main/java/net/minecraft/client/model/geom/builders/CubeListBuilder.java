// Stand-in for Minecraft's cube list builder: boxes with their texture offset and mirror flag, baked into cubes.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public final class CubeListBuilder {
	private final List<Box> boxes = new ArrayList<>();
	private int texU;
	private int texV;
	private boolean mirror;

	public static CubeListBuilder create() {
		return new CubeListBuilder();
	}

	public CubeListBuilder texOffs(int u, int v) {
		this.texU = u;
		this.texV = v;
		return this;
	}

	public CubeListBuilder mirror(boolean mirror) {
		this.mirror = mirror;
		return this;
	}

	public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation deformation) {
		// Each box grows by one amount on every axis here, while Minecraft's CubeDeformation can
		// grow the x, y and z axes separately.
		boxes.add(new Box(texU, texV, x, y, z, width, height, depth, deformation.grow(), mirror));
		return this;
	}

	List<ModelPart.Cube> bake(int textureWidth, int textureHeight) {
		return boxes.stream().map(box -> new ModelPart.Cube(box.texU, box.texV, box.x, box.y, box.z, box.width,
				box.height, box.depth, box.grow, box.mirror, textureWidth, textureHeight)).toList();
	}

	private record Box(int texU, int texV, float x, float y, float z, float width, float height, float depth,
			float grow, boolean mirror) {
	}
}
