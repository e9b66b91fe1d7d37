/*
 * Accessor pair for storing and reading a head item stack on an implementor.
 */
package com.evlavan.armoroverride.client;

import net.minecraft.world.item.ItemStack;

public interface HeadItemStackState {
	void armoroverride$setHeadItemStack(ItemStack stack);

	ItemStack armoroverride$getHeadItemStack();
}
