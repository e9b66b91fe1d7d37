// Stand-in for Minecraft's item stack: an item id, an optional custom name and foil (enchantment glint).
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;

public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack("air", null, false);
	private final String itemId;
	private final String customName;
	private final boolean foil;

	public ItemStack(String itemId, String customName, boolean foil) {
		this.itemId = itemId;
		this.customName = customName;
		this.foil = foil;
	}

	public String getItemId() {
		return itemId;
	}

	public boolean isEmpty() {
		return "air".equals(itemId);
	}

	public ItemStack copy() {
		return isEmpty() ? EMPTY : new ItemStack(itemId, customName, foil);
	}

	/**
	 * The custom name, else the item's plain name: diamond_helmet gives "Diamond Helmet".
	 */
	public Component getHoverName() {
		return Component.literal(customName != null ? customName : Arrays.stream(itemId.split("_"))
				.map(word -> word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1))
				.collect(Collectors.joining(" ")));
	}

	public boolean hasFoil() {
		return foil;
	}

	@Override
	public String toString() {
		return itemId + " \"" + getHoverName().getString() + "\"" + (foil ? " (enchanted)" : "");
	}
}
