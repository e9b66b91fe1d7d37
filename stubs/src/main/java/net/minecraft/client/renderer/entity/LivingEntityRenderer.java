// Stand-in for Minecraft's living entity renderer: fills the render state from the entity, then submits its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>> implements RenderLayerParent<S, M> {
	private final M model;
	private final List<RenderLayer<S, M>> layers = new ArrayList<>();

	public LivingEntityRenderer(M model) {
		this.model = model;
	}

	@Override
	public M getModel() {
		return model;
	}

	public void addLayer(RenderLayer<S, M> layer) {
		layers.add(layer);
	}

	/**
	 * Armor goes to the armor layer's slots, a head item that is not armor to the custom head layer.
	 */
	public void extractRenderState(T entity, S renderState, float partialTick) {
		// partialTick goes unused here, while Minecraft interpolates the walk position with it.
		renderState.walkAnimationPos = entity.walkAnimationPos;
		renderState.walkAnimationSpeed = entity.walkAnimationSpeed;
		ItemStack head = entity.getItemBySlot(EquipmentSlot.HEAD);
		renderState.headItem = HumanoidArmorLayer.shouldRender(head, EquipmentSlot.HEAD) ? ItemStack.EMPTY : head;
		if (renderState instanceof HumanoidRenderState humanoid) {
			humanoid.headEquipment = armorIn(entity, EquipmentSlot.HEAD);
			humanoid.chestEquipment = armorIn(entity, EquipmentSlot.CHEST);
			humanoid.legsEquipment = armorIn(entity, EquipmentSlot.LEGS);
			humanoid.feetEquipment = armorIn(entity, EquipmentSlot.FEET);
		}
	}

	public void submit(S renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int packedLight) {
		// Minecraft submits the entity's own model before its layers and passes the state's head
		// angles; this stub submits only the layers, with both angles 0.
		layers.forEach(layer -> layer.submit(poseStack, submitNodeCollector, packedLight, renderState, 0.0F, 0.0F));
	}

	private static ItemStack armorIn(LivingEntity entity, EquipmentSlot slot) {
		ItemStack stack = entity.getItemBySlot(slot);
		return HumanoidArmorLayer.shouldRender(stack, slot) ? stack : ItemStack.EMPTY;
	}
}
