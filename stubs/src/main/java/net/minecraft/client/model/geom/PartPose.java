// Stand-in for Minecraft's part pose: offset and rotation (radians) of a model part against its parent.
package net.minecraft.client.model.geom;

public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
	public static final PartPose ZERO = new PartPose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

	public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) {
		return new PartPose(x, y, z, xRot, yRot, zRot);
	}

	public PartPose translated(float x, float y, float z) {
		return new PartPose(this.x + x, this.y + y, this.z + z, xRot, yRot, zRot);
	}
}
