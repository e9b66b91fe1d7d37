// Stand-in for Minecraft's humanoid render state: the armor worn per slot and the flight values.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends LivingEntityRenderState {
	public boolean isFallFlying;
	public float speedValue = 1.0F;
	public ItemStack headEquipment = ItemStack.EMPTY;
	public ItemStack chestEquipment = ItemStack.EMPTY;
	public ItemStack legsEquipment = ItemStack.EMPTY;
	public ItemStack feetEquipment = ItemStack.EMPTY;
}
