// Stand-in for Minecraft's living entity render state: walk values and the head item the custom head layer draws.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

public class LivingEntityRenderState extends EntityRenderState {
	public float walkAnimationPos;
	public float walkAnimationSpeed;
	public ItemStack headItem = ItemStack.EMPTY;
}
