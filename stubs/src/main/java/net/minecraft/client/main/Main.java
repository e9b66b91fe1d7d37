// Stand-in for Minecraft's client entry point: --head, --chest, --legs and --feet ITEM dress the local player, where
// ITEM is an item id, optionally followed by =Custom Name; --enchanted gives every worn item foil.
package net.minecraft.client.main;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class Main {
	private static final Map<String, EquipmentSlot> SLOT_ARGUMENTS = Map.of(
			"--head", EquipmentSlot.HEAD,
			"--chest", EquipmentSlot.CHEST,
			"--legs", EquipmentSlot.LEGS,
			"--feet", EquipmentSlot.FEET);

	private Main() {
	}

	public static void main(String[] args) {
		boolean enchanted = List.of(args).contains("--enchanted");
		LocalPlayer player = new LocalPlayer();
		for (int i = 0; i + 1 < args.length; i++) {
			EquipmentSlot slot = SLOT_ARGUMENTS.get(args[i]);
			if (slot != null) {
				String[] item = args[i + 1].split("=", 2);
				player.setItemSlot(slot, new ItemStack(item[0], item.length > 1 ? item[1] : null, enchanted));
			}
		}
		Minecraft.getInstance().run(player);
	}
}
