/*
 * Loads armor overrides from the ArmorOverride folder in the game directory and draws them in
 * place of equipped armor. On the first tick that has a player and a level, initialize creates the
 * folder and writes a sample replacements.txt and the bundled default model if they are absent. It
 * then loads every model and turns each "model:item name" line into an entry in a map from
 * normalized display name to loaded model. Renderers look up an equipped stack's hover name
 * through findOverrideModel. On a hit, renderOverrideIfPresent poses the custom model from the
 * parent humanoid model and submits it. reloadModels rebuilds the map and lets the apply logs
 * print again.
 */
package com.evlavan.armoroverride.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evlavan.armoroverride.ArmorOverride;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class ArmorOverrideManager {
	private static final String REPLACEMENTS_FILE = "replacements.txt";
	private static final String DEFAULT_MODEL_FILE = "DragonArmorModel.bbmodel";
	private static final String DEFAULT_MODEL_RESOURCE = "/assets/armoroverride/defaults/DragonArmorModel.bbmodel";
	private static final Path ROOT = FabricLoader.getInstance().getGameDir().resolve("ArmorOverride");
	private static final List<String> MODEL_SUFFIX_FALLBACKS = List.of("_helmet", "_chestplate", "_leggings", "_boots");
	/**
	 * Concurrent set of "displayName|slot" keys, so each name and slot pair logs its first applied
	 * override once; reloadModels clears it.
	 */
	private static final Set<String> APPLIED_LOGS = ConcurrentHashMap.newKeySet();
	private static boolean initialized;
	private static boolean loggedDeferredInit;
	/**
	 * Keys are normalizeName output. The map is replaced as a whole and never mutated, so each
	 * lookup sees one complete set of mappings.
	 */
	private static Map<String, BlockbenchArmorModelLoader.LoadedArmorModel> overridesByDisplayName = Map.of();

	private ArmorOverrideManager() {
	}

	/**
	 * Polled every client tick. Setup waits until a player and level exist because item names are
	 * only read once the game is in a world.
	 */
	public static void tryInitialize() {
		if (initialized) {
			return;
		}

		Minecraft client = Minecraft.getInstance();
		if (client.player == null || client.level == null) {
			return;
		}

		try {
			initialize();
			initialized = true;
		} catch (NullPointerException exception) {
			// Item components may not be bound yet; retry on a later tick
			if (!"Components not bound yet".equals(exception.getMessage())) {
				throw exception;
			}

			if (!loggedDeferredInit) {
				ArmorOverride.LOGGER.info("Deferring armor override initialization until item components are available");
				loggedDeferredInit = true;
			}
		}
	}

	/**
	 * Rebuilds the mappings without the player or level check, and marks setup done so tick
	 * polling stops.
	 */
	public static void reloadModels() {
		initialize();
		initialized = true;
		APPLIED_LOGS.clear();
	}

	private static void initialize() {
		try {
			Files.createDirectories(ROOT);
			writeDefaultConfigIfMissing();
			writeDefaultModelIfMissing();
		} catch (IOException exception) {
			ArmorOverride.LOGGER.error("Failed to prepare ArmorOverride directory at {}", ROOT, exception);
			return;
		}

		// Each replacement line is resolved against the loaded models. Blank, comment and
		// malformed lines are skipped, as are lines whose model is missing. A later line with the
		// same normalized item name overwrites an earlier one in the map.
		Map<String, BlockbenchArmorModelLoader.LoadedArmorModel> models = BlockbenchArmorModelLoader.loadAll(ROOT);
		Map<String, BlockbenchArmorModelLoader.LoadedArmorModel> resolvedOverrides = new LinkedHashMap<>();
		for (String line : readReplacementLines()) {
			ReplacementEntry replacement = parseReplacement(line);
			if (replacement == null) {
				continue;
			}

			BlockbenchArmorModelLoader.LoadedArmorModel model = findModel(models, replacement.modelName());
			if (model == null) {
				ArmorOverride.LOGGER.warn("Armor override references missing model '{}'", replacement.modelName());
				continue;
			}

			resolvedOverrides.put(replacement.armorName(), model);
		}

		overridesByDisplayName = Map.copyOf(resolvedOverrides);
		ArmorOverride.LOGGER.info("Loaded {} armor model(s) and registered {} armor override name mapping(s) from {}", models.size(), overridesByDisplayName.size(), ROOT);
	}

	private static void writeDefaultConfigIfMissing() throws IOException {
		Path replacementsPath = ROOT.resolve(REPLACEMENTS_FILE);
		if (Files.exists(replacementsPath)) {
			return;
		}

		// The sample mappings are all commented out, so a fresh config registers no overrides
		// until a line is uncommented.
		Files.writeString(
			replacementsPath,
			"# Format: blockbench_model_name:item display name\n"
				+ "# Matching is case-insensitive and ignores extra spaces.\n"
				+ "# Example:\n"
				+ "#DragonArmorModel:Dragon Helmet\n"
				+ "#DragonArmorModel:Dragon Platebody\n"
				+ "#DragonArmorModel:Dragon Platelegs\n"
				+ "#DragonArmorModel:Dragon Shoes\n"
		);
	}

	private static void writeDefaultModelIfMissing() throws IOException {
		Path modelPath = ROOT.resolve(DEFAULT_MODEL_FILE);
		if (Files.exists(modelPath)) {
			return;
		}

		try (InputStream inputStream = ArmorOverrideManager.class.getResourceAsStream(DEFAULT_MODEL_RESOURCE)) {
			if (inputStream == null) {
				ArmorOverride.LOGGER.warn("Missing bundled default model resource '{}'", DEFAULT_MODEL_RESOURCE);
				return;
			}

			// REPLACE_EXISTING overwrites the file if one has appeared since the existence check
			// above.
			Files.copy(inputStream, modelPath, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static List<String> readReplacementLines() {
		Path replacementsPath = ROOT.resolve(REPLACEMENTS_FILE);
		if (!Files.exists(replacementsPath)) {
			return List.of();
		}

		try {
			return Files.readAllLines(replacementsPath);
		} catch (IOException exception) {
			ArmorOverride.LOGGER.error("Failed to read armor override config from {}", replacementsPath, exception);
			return List.of();
		}
	}

	/**
	 * Splits on the first colon, so "a:b:c" gives model "a" and item name "b:c". A line with no
	 * colon (index -1), a leading colon (index 0) or a trailing colon is rejected. A side that is
	 * empty after trimming is also rejected. Example: "DragonArmorModel:Dragon Helmet" becomes
	 * model "dragonarmormodel" and item "dragonhelmet".
	 */
	private static ReplacementEntry parseReplacement(String line) {
		String trimmed = line.trim();
		if (trimmed.isEmpty() || trimmed.startsWith("#")) {
			return null;
		}

		int separatorIndex = trimmed.indexOf(':');
		if (separatorIndex <= 0 || separatorIndex == trimmed.length() - 1) {
			ArmorOverride.LOGGER.warn("Ignoring invalid replacement entry '{}'", line);
			return null;
		}

		String modelName = trimmed.substring(0, separatorIndex).trim();
		String armorName = trimmed.substring(separatorIndex + 1).trim();
		if (modelName.isEmpty() || armorName.isEmpty()) {
			ArmorOverride.LOGGER.warn("Ignoring invalid replacement entry '{}'", line);
			return null;
		}

		return new ReplacementEntry(modelName, armorName);
	}

	static BlockbenchArmorModelLoader.LoadedArmorModel findOverrideModel(String displayedItemName) {
		return overridesByDisplayName.get(normalizeName(displayedItemName));
	}

	/**
	 * Looks up an exact match first. If none is found, it strips one armor-piece suffix and
	 * retries, so "dragonarmormodel_helmet" falls back to "dragonarmormodel". It returns null when
	 * neither lookup finds a model.
	 */
	private static BlockbenchArmorModelLoader.LoadedArmorModel findModel(
		Map<String, BlockbenchArmorModelLoader.LoadedArmorModel> models,
		String modelName
	) {
		BlockbenchArmorModelLoader.LoadedArmorModel directMatch = models.get(modelName);
		if (directMatch != null) {
			return directMatch;
		}

		for (String suffix : MODEL_SUFFIX_FALLBACKS) {
			if (!modelName.endsWith(suffix)) {
				continue;
			}

			String baseName = modelName.substring(0, modelName.length() - suffix.length());
			BlockbenchArmorModelLoader.LoadedArmorModel fallback = models.get(baseName);
			if (fallback != null) {
				return fallback;
			}
		}

		return null;
	}

	/**
	 * Lowercases the text and keeps only letters and digits, so "Dragon  Helmet!" and
	 * "dragon-helmet" both become "dragonhelmet". Null input gives an empty string.
	 */
	private static String normalizeName(String input) {
		if (input == null) {
			return "";
		}

		StringBuilder normalized = new StringBuilder(input.length());
		input.toLowerCase(Locale.ROOT)
			.codePoints()
			.filter(Character::isLetterOrDigit)
			.forEach(normalized::appendCodePoint);
		return normalized.toString();
	}

	public static boolean renderOverrideIfPresent(
		ItemStack stack,
		EquipmentSlot slot,
		HumanoidModel<?> parentModel,
		HumanoidRenderState renderState,
		PoseStack poseStack,
		SubmitNodeCollector collector,
		int light
	) {
		// Returns false for stacks with no mapping, so the caller can draw the normal armor.
		BlockbenchArmorModelLoader.LoadedArmorModel loadedModel = findOverrideModel(stack.getHoverName().getString());
		if (loadedModel == null) {
			return false;
		}

		String displayedName = stack.getHoverName().getString();
		String appliedKey = displayedName + "|" + slot.getName();
		if (APPLIED_LOGS.add(appliedKey)) {
			ArmorOverride.LOGGER.info("Applying armor override '{}' -> '{}'", displayedName, loadedModel.modelName());
		}

		// The pose is reset before copying so that parts copyPoseFrom does not touch, such as the
		// boots' and body's children, start from their initial pose. Visibility is applied last,
		// for the slot being drawn.
		BlockbenchHumanoidArmorModel model = loadedModel.createModel();
		model.resetPose();
		model.copyPoseFrom(parentModel);
		model.applySlotVisibility(slot);

		// Order 1 draws the textured model. Order 2 adds the enchantment glint on the same
		// geometry, and only for stacks that have foil.
		collector.order(1).submitModel(
			model,
			renderState,
			poseStack,
			RenderTypes.entityCutout(loadedModel.textureId()),
			light,
			OverlayTexture.NO_OVERLAY,
			-1,
			null,
			renderState.outlineColor,
			null
		);
		if (stack.hasFoil()) {
			collector.order(2).submitModel(
				model,
				renderState,
				poseStack,
				RenderTypes.armorEntityGlint(),
				light,
				OverlayTexture.NO_OVERLAY,
				-1,
				null,
				renderState.outlineColor,
				null
			);
		}
		return true;
	}

	/**
	 * Both names are normalized on construction, so lookups ignore case, spacing and punctuation
	 * in the item display name. The model name is only lowercased with spaces as '_', so it
	 * matches the model file name and keeps the suffix that findModel falls back from.
	 */
	private record ReplacementEntry(String modelName, String armorName) {
		private ReplacementEntry {
			modelName = modelName.toLowerCase(Locale.ROOT).replace(' ', '_');
			armorName = normalizeName(armorName);
		}
	}
}
