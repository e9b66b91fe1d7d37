// Stand-in for Minecraft's equipment slots: the four armor slots.
package net.minecraft.world.entity;

import java.util.Locale;

public enum EquipmentSlot {
	FEET,
	LEGS,
	CHEST,
	HEAD;

	public String getName() {
		return name().toLowerCase(Locale.ROOT);
	}
}
