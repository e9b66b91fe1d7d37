/*
 * Humanoid armor model built from an arbitrary Blockbench part tree. The constructor rebuilds the
 * root so every part the humanoid superclass looks up exists, shifts the geometry under the body
 * and arms, and records each boot's offset from its leg. Each draw first poses the parts, either
 * with copyPoseFrom from a parent model or with setupAnim from a render state, which also swings
 * the boots. It then calls applySlotVisibility to show only one equipment slot's parts. Boots sit
 * beside the legs as separate root parts, and a body child named waist belongs to the leggings
 * slot.
 */
package com.evlavan.armoroverride.client;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;

public final class BlockbenchHumanoidArmorModel extends HumanoidModel<HumanoidRenderState> {
	/**
	 * Applied once in the constructor to the descendants of body and arms, and to their initial
	 * pose, so resetPose keeps it. The parts themselves do not move.
	 */
	private static final float ARM_GEOMETRY_Y_OFFSET = -0.375F;
	private static final float BODY_GEOMETRY_Y_OFFSET = -0.375F;
	private static final Field MODEL_PART_CHILDREN_FIELD = BlockbenchArmorModelLoader.getModelPartField("children");
	private final ModelPart leftBoot;
	private final ModelPart rightBoot;
	private final ModelPart waist;
	private final float leftBootXOffset;
	private final float leftBootYOffset;
	private final float leftBootZOffset;
	private final float rightBootXOffset;
	private final float rightBootYOffset;
	private final float rightBootZOffset;
	/**
	 * Last slot passed to applySlotVisibility; setupAnim reads it to restore the LEGS arrangement.
	 */
	private EquipmentSlot visibleSlot = EquipmentSlot.CHEST;

	public BlockbenchHumanoidArmorModel(ModelPart root) {
		super(ensureHumanoidRoot(root));
		offsetDescendantsY(body, BODY_GEOMETRY_Y_OFFSET);
		offsetDescendantsY(rightArm, ARM_GEOMETRY_Y_OFFSET);
		offsetDescendantsY(leftArm, ARM_GEOMETRY_Y_OFFSET);
		// The rebuilt root always holds both boot entries, which may be empty parts. The waist is
		// looked up on the body and becomes an empty part if the body has none.
		this.leftBoot = getOrEmpty(root(), "left_boot");
		this.rightBoot = getOrEmpty(root(), "right_boot");
		this.waist = getOrEmpty(body, "waist");
		// The authored gap between each boot and its leg, for example leg y 12 and boot y 13 gives
		// 1. setupAnim adds it back, so if the leg moves to y 12.2 the boot goes to y 13.2.
		this.leftBootXOffset = this.leftBoot.x - this.leftLeg.x;
		this.leftBootYOffset = this.leftBoot.y - this.leftLeg.y;
		this.leftBootZOffset = this.leftBoot.z - this.leftLeg.z;
		this.rightBootXOffset = this.rightBoot.x - this.rightLeg.x;
		this.rightBootYOffset = this.rightBoot.y - this.rightLeg.y;
		this.rightBootZOffset = this.rightBoot.z - this.rightLeg.z;
	}

	/**
	 * Hides every tree first, so parts shown for an earlier slot do not carry over. Slots outside
	 * the four armor slots leave everything hidden.
	 */
	public void applySlotVisibility(EquipmentSlot slot) {
		this.visibleSlot = slot;
		setPartTreeVisible(this.head, false);
		setPartTreeVisible(this.hat, false);
		setPartTreeVisible(this.body, false);
		setPartTreeVisible(this.rightArm, false);
		setPartTreeVisible(this.leftArm, false);
		setPartTreeVisible(this.rightLeg, false);
		setPartTreeVisible(this.leftLeg, false);
		setPartTreeVisible(this.leftBoot, false);
		setPartTreeVisible(this.rightBoot, false);
		this.body.skipDraw = false;

		switch (slot) {
			case HEAD -> {
				setPartTreeVisible(this.head, true);
				setPartTreeVisible(this.hat, true);
			}
			case CHEST -> {
				setPartTreeVisible(this.body, true);
				// The waist is hidden under the chestplate because it is drawn with the leggings.
				this.waist.visible = false;
				setPartTreeVisible(this.rightArm, true);
				setPartTreeVisible(this.leftArm, true);
			}
			case LEGS -> {
				this.body.visible = true;
				// skipDraw leaves the body's own cubes undrawn while the visible body still
				// renders its waist child for the leggings.
				this.body.skipDraw = true;
				setPartTreeVisible(this.waist, true);
				setPartTreeVisible(this.rightLeg, true);
				setPartTreeVisible(this.leftLeg, true);
			}
			case FEET -> {
				setPartTreeVisible(this.leftBoot, true);
				setPartTreeVisible(this.rightBoot, true);
			}
			default -> {
			}
		}
	}

	public void copyPoseFrom(HumanoidModel<?> source) {
		copyPose(source.head, this.head);
		copyPose(source.hat, this.hat);
		copyPose(source.body, this.body);
		copyPose(source.rightArm, this.rightArm);
		copyPose(source.leftArm, this.leftArm);
		copyPose(source.rightLeg, this.rightLeg);
		copyPose(source.leftLeg, this.leftLeg);
		// Boots take the parent's leg poses directly, so they follow the legs without the stored
		// boot offsets.
		copyPose(source.rightLeg, this.rightBoot);
		copyPose(source.leftLeg, this.leftBoot);
	}

	@Override
	public void setupAnim(HumanoidRenderState renderState) {
		super.setupAnim(renderState);
		syncBootPosition(this.leftBoot, this.leftLeg, this.leftBootXOffset, this.leftBootYOffset, this.leftBootZOffset);
		syncBootPosition(this.rightBoot, this.rightLeg, this.rightBootXOffset, this.rightBootYOffset, this.rightBootZOffset);
		// While fall flying, swing is divided by the speed value, but never by less than 1. With
		// walkAnimationPos 0 and walkAnimationSpeed 1, the right boot gets xRot 1.4 and the left,
		// shifted by PI, gets -1.4, so the boots swing in opposite directions.
		float speedDivisor = renderState.isFallFlying ? Math.max(renderState.speedValue, 1.0F) : 1.0F;
		this.rightBoot.xRot = Mth.cos(renderState.walkAnimationPos * 0.6662F) * 1.4F * renderState.walkAnimationSpeed / speedDivisor;
		this.leftBoot.xRot = Mth.cos(renderState.walkAnimationPos * 0.6662F + Mth.PI) * 1.4F * renderState.walkAnimationSpeed / speedDivisor;
		this.rightBoot.yRot = 0.005F;
		this.leftBoot.yRot = -0.005F;
		this.rightBoot.zRot = 0.005F;
		this.leftBoot.zRot = -0.005F;
		// Riding replaces the walking swing with a fixed seated pose for both boots.
		if (renderState.isPassenger) {
			this.rightBoot.xRot = -1.4137167F;
			this.rightBoot.yRot = 0.31415927F;
			this.rightBoot.zRot = 0.07853982F;
			this.leftBoot.xRot = -1.4137167F;
			this.leftBoot.yRot = -0.31415927F;
			this.leftBoot.zRot = -0.07853982F;
		}
		// The waist is not animated by the superclass, so it is returned to its initial pose each
		// frame.
		this.waist.resetPose();
		if (this.visibleSlot == EquipmentSlot.LEGS) {
			this.body.visible = true;
			this.body.skipDraw = true;
			setPartTreeVisible(this.waist, true);
			setPartTreeVisible(this.leftLeg, true);
			setPartTreeVisible(this.rightLeg, true);
		}
	}

	private static void syncBootPosition(
		ModelPart boot,
		ModelPart leg,
		float xOffset,
		float yOffset,
		float zOffset
	) {
		boot.x = leg.x + xOffset;
		boot.y = leg.y + yOffset;
		boot.z = leg.z + zOffset;
	}

	private static void copyPose(ModelPart source, ModelPart target) {
		target.x = source.x;
		target.y = source.y;
		target.z = source.z;
		target.xRot = source.xRot;
		target.yRot = source.yRot;
		target.zRot = source.zRot;
		target.xScale = source.xScale;
		target.yScale = source.yScale;
		target.zScale = source.zScale;
	}

	private static void setPartTreeVisible(ModelPart part, boolean visible) {
		for (ModelPart child : part.getAllParts()) {
			child.visible = visible;
		}
	}

	/**
	 * A zero offset is skipped. Only the first part returned, the root itself, keeps its position;
	 * each descendant moves, for example y 2.0 becomes 1.625 with -0.375.
	 */
	private static void offsetDescendantsY(ModelPart root, float offset) {
		if (offset == 0.0F) {
			return;
		}

		boolean skipRoot = true;
		for (ModelPart part : root.getAllParts()) {
			if (skipRoot) {
				skipRoot = false;
				continue;
			}

			part.y += offset;
			part.setInitialPose(part.getInitialPose().translated(0.0F, offset, 0.0F));
		}
	}

	/**
	 * Missing children become empty parts, so later code can read and hide them without null
	 * checks.
	 */
	private static ModelPart getOrEmpty(ModelPart root, String child) {
		return root.hasChild(child) ? root.getChild(child) : new ModelPart(List.of(), Map.of());
	}

	/**
	 * The children are rebuilt under the names the humanoid superclass looks up, so a model file
	 * that lacks a limb still constructs with an empty part in its place. Boots are carried
	 * alongside, and any other top-level children of the source root are dropped.
	 */
	private static ModelPart ensureHumanoidRoot(ModelPart root) {
		return new ModelPart(
			List.of(),
			Map.of(
				"head", ensureHatChild(getOrEmpty(root, "head")),
				"body", getOrEmpty(root, "body"),
				"right_arm", getOrEmpty(root, "right_arm"),
				"left_arm", getOrEmpty(root, "left_arm"),
				"right_leg", getOrEmpty(root, "right_leg"),
				"left_leg", getOrEmpty(root, "left_leg"),
				"right_boot", getOrEmpty(root, "right_boot"),
				"left_boot", getOrEmpty(root, "left_boot")
			)
		);
	}

	/**
	 * A head without a hat is rebuilt with its own cubes, children and pose plus an empty hat.
	 */
	@SuppressWarnings("unchecked")
	private static ModelPart ensureHatChild(ModelPart head) {
		if (head.hasChild("hat")) {
			return head;
		}

		try {
			// The children map is copied so the hat can be added without changing the source
			// head's own map.
			Map<String, ModelPart> children = new HashMap<>((Map<String, ModelPart>) MODEL_PART_CHILDREN_FIELD.get(head));
			children.put("hat", new ModelPart(List.of(), Map.of()));
			ModelPart headWithHat = new ModelPart((List<ModelPart.Cube>) BlockbenchArmorModelLoader.MODEL_PART_CUBES_FIELD.get(head), children);
			headWithHat.setInitialPose(head.getInitialPose());
			copyPose(head, headWithHat);
			return headWithHat;
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException("Failed to access the head part", exception);
		}
	}
}
