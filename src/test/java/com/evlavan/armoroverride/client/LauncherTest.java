/*
 * Each start runs the launcher in a separate JVM against the test's temporary game directory, then
 * checks the printed frame. The checks cover which layer drew each worn item, whether it came
 * through the vanilla path or the dragonarmormodel override, the draw order, and which model parts
 * were drawn.
 */
package com.evlavan.armoroverride.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the mod as a player does: the stand-in launcher applies the mixins and runs the stand-in client, which
 * prints the frame it draws.
 */
class LauncherTest {
	/**
	 * The shared start of every frame line drawn with the dragonarmormodel texture; the list of
	 * drawn parts follows it.
	 */
	private static final String OVERRIDE = "entity_cutout(armoroverride:generated/dragonarmormodel) BlockbenchHumanoidArmorModel parts: ";

	@TempDir
	Path gameDir;

	@Test
	void drawsMappedArmorFromTheOverrideModelAndTheRestAsVanilla() throws Exception {
		// The helmet is unnamed and the chestplate is named Dragon Platebody; --enchanted gives
		// both of them foil.
		List<String> frame = start("--head", "diamond_helmet", "--chest", "diamond_chestplate=Dragon Platebody", "--enchanted");

		assertTrue(frame.contains("texture armoroverride:generated/dragonarmormodel 64x64"), frame.toString());
		String chest = only(frame, "order 1 from HumanoidArmorLayer: " + OVERRIDE);
		// The chest slot must draw body and arm parts, but no head or waist part.
		assertTrue(chest.contains("body/plate_") && chest.contains("right_arm/") && chest.contains("left_arm/"), chest);
		assertFalse(chest.contains("waist") || chest.contains("head/"), chest);
		String parts = chest.substring(chest.indexOf("parts: "));
		// The glint pass at order 2 must cover exactly the parts of the armor pass.
		assertEquals("order 2 from HumanoidArmorLayer: armor_entity_glint BlockbenchHumanoidArmorModel " + parts, only(frame, "order 2 "));
		only(frame, "order 0 from HumanoidArmorLayer: vanilla HEAD diamond_helmet");
		assertTrue(frame.stream().noneMatch(line -> line.contains("vanilla CHEST")), frame.toString());
	}

	@Test
	void drawsAMappedHeadItemFromTheHeadLayerOnly() throws Exception {
		// A named carved pumpkin must be drawn once, by CustomHeadLayer, using the override's
		// helmet part.
		String head = only(start("--head", "carved_pumpkin=Dragon Helmet"), "order ");
		assertTrue(head.matches("order 1 from CustomHeadLayer: " + escape(OVERRIDE) + "head/helmet_\\d+ x1"), head);

		// A named diamond helmet goes through HumanoidArmorLayer instead.
		assertTrue(only(start("--head", "diamond_helmet=Dragon Helmet"), "order ").startsWith("order 1 from HumanoidArmorLayer: " + OVERRIDE + "head/"));
		assertEquals("order 0 from CustomHeadLayer: vanilla HEAD carved_pumpkin \"Carved Pumpkin\"", only(start("--head", "carved_pumpkin"), "order "));
	}

	/** Runs the launcher in a new JVM on the test's class path; the mapping is written before the first start. */
	private List<String> start(String... items) throws IOException, InterruptedException {
		Path replacements = gameDir.resolve("ArmorOverride/replacements.txt");
		// gameDir lasts for the whole test, so the mapping is written only before its first start.
		if (!Files.exists(replacements)) {
			Files.createDirectories(replacements.getParent());
			Files.writeString(replacements, "DragonArmorModel:Dragon Helmet\nDragonArmorModel:Dragon Platebody\n");
		}
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "standin.Launcher", "--gameDir", gameDir.toString()));
		command.addAll(List.of(items));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A non-zero exit fails the test, with the process output as the message.
		assertEquals(0, process.waitFor(), output);
		return output.lines().toList();
	}

	private static String only(List<String> frame, String prefix) {
		List<String> lines = frame.stream().filter(line -> line.startsWith(prefix)).toList();
		assertEquals(1, lines.size(), frame.toString());
		return lines.getFirst();
	}

	private static String escape(String text) {
		// Puts a backslash before each parenthesis so that OVERRIDE can sit inside a regex.
		return text.replaceAll("[()]", "\\\\$0");
	}
}
