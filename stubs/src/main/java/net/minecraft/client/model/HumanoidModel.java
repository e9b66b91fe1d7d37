// Stand-in for Minecraft's humanoid model: the standard parts, and arms and legs that swing with the walk.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;

public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
	public final ModelPart head;
	public final ModelPart hat;
	public final ModelPart body;
	public final ModelPart rightArm;
	public final ModelPart leftArm;
	public final ModelPart rightLeg;
	public final ModelPart leftLeg;

	public HumanoidModel(ModelPart root) {
		super(root);
		this.head = root.getChild("head");
		this.hat = head.getChild("hat");
		this.body = root.getChild("body");
		this.rightArm = root.getChild("right_arm");
		this.leftArm = root.getChild("left_arm");
		this.rightLeg = root.getChild("right_leg");
		this.leftLeg = root.getChild("left_leg");
	}

	/**
	 * The standard parts at their places on a player, without boxes.
	 */
	public static MeshDefinition createMesh() {
		// Minecraft's createMesh takes a cube deformation and a y offset; this one takes neither.
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO).addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
		root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
		root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offsetAndRotation(-5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offsetAndRotation(5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		root.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		root.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offsetAndRotation(1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		return mesh;
	}

	/**
	 * Only the walk swing is posed here; Minecraft's setupAnim also turns the head and poses
	 * crouching, arm poses and attacks.
	 */
	@Override
	public void setupAnim(T renderState) {
		float swing = renderState.walkAnimationPos * 0.6662F;
		rightArm.xRot = Mth.cos(swing + (float) Math.PI) * renderState.walkAnimationSpeed;
		leftArm.xRot = Mth.cos(swing) * renderState.walkAnimationSpeed;
		rightLeg.xRot = Mth.cos(swing) * 1.4F * renderState.walkAnimationSpeed;
		leftLeg.xRot = Mth.cos(swing + (float) Math.PI) * 1.4F * renderState.walkAnimationSpeed;
	}
}
