/*
 * Tests of ArmorOverrideManager that work through the ArmorOverride folder under the game
 * directory. Each test starts from an emptied folder, writes .bbmodel files, PNGs and a
 * replacements.txt, then calls reloadModels and checks what findOverrideModel returns. The checks
 * cover the model name, the width of the texture registered with the TextureManager, and the
 * geometry of the baked BlockbenchHumanoidArmorModel. The helpers at the end write files, build
 * blank PNGs of a given size as files or base64 data URLs, read a part's cubes and measure a
 * part's bounds.
 */
package com.evlavan.armoroverride.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ArmorOverrideManagerTest {
	/**
	 * Every file a test writes goes under this folder, which follows FabricLoader's game
	 * directory.
	 */
	private static final Path ROOT = FabricLoader.getInstance().getGameDir().resolve("ArmorOverride");
	/** One box-UV cube in head and one in body; %s is the textures array's content. */
	private static final String PLAIN_MODEL = """
			{"textures": [%s],
			 "elements": [{"uuid": "h", "from": [-4, 24, -4], "to": [4, 32, 4], "uv_offset": [0, 0]},
			              {"uuid": "b", "from": [-4, 12, -2], "to": [4, 24, 2], "uv_offset": [16, 16]}],
			 "outliner": [{"name": "head", "origin": [0, 24, 0], "children": ["h"]},
			              {"name": "body", "origin": [0, 24, 0], "children": ["b"]}]}
			""";

	@BeforeEach
	void emptyGameFolder() throws IOException {
		// Files.walk lists a folder before its contents, so the reverse order deletes children
		// before their parents; recreating the folder then gives each test an empty start.
		if (Files.exists(ROOT)) {
			try (Stream<Path> paths = Files.walk(ROOT)) {
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		Files.createDirectories(ROOT);
	}

	@Test
	void loadsNestedBonesRotatedCubeFaceUvsAndEmbeddedTexture() throws Exception {
		// The model is 32x32 with a 32-pixel embedded texture; the arm cube has per-face UVs,
		// while the spike has a box UV offset and a 30-degree x rotation about 0,24,0.
		write("knight.bbmodel", """
				{"resolution": {"width": 32, "height": 32},
				 "textures": [{"source": "%s"}],
				 "elements": [{"uuid": "arm", "from": [4, 12, -2], "to": [8, 24, 2], "faces": {"north": {"uv": [0, 0, 4, 12]}}},
				              {"uuid": "spike", "from": [-1, 24, 0], "to": [1, 28, 2], "origin": [0, 24, 0], "rotation": [30, 0, 0], "uv_offset": [0, 0]}],
				 "outliner": [{"name": "Armor", "children": [{"name": "Right Arm", "origin": [5, 22, 0], "children": ["arm"]}]},
				              {"name": "body", "origin": [0, 24, 0], "children": ["spike"]}]}
				""".formatted(dataUrl(32)));
		// Each mapping line is modelName:Display Name.
		write("replacements.txt", "knight:Knight Plate\n");
		ArmorOverrideManager.reloadModels();

		BlockbenchArmorModelLoader.LoadedArmorModel loaded = ArmorOverrideManager.findOverrideModel("Knight Plate");
		assertEquals("knight", loaded.modelName());
		assertEquals(32, textureWidth(loaded));
		BlockbenchHumanoidArmorModel model = loaded.createModel();
		// The bone inside the wrapper group replaced the humanoid right arm at its pivot.
		assertEquals(List.of(-5.0F, 2.0F), List.of(model.rightArm.x, model.rightArm.y));
		// getAllParts lists the part itself first, so index 1 is the first part below rightArm.
		ModelPart arm = model.rightArm.getAllParts().get(1);
		// The north face is the one whose normal points toward negative z.
		ModelPart.Polygon north = Arrays.stream(cubes(arm).getFirst().polygons)
				.filter(polygon -> polygon.normal().z() < -0.5F).findFirst().orElseThrow();
		// Face uv 0..4 by 0..12 on a 32-pixel texture gives 4/32 and 12/32 at the far edges, while
		// the zero edges are expected at 0.01/32, a hundredth of a pixel in.
		assertEquals(Set.of(0.01F / 32, 4.0F / 32), Arrays.stream(north.vertices()).map(ModelPart.Vertex::u).collect(Collectors.toSet()));
		assertEquals(Set.of(0.01F / 32, 12.0F / 32), Arrays.stream(north.vertices()).map(ModelPart.Vertex::v).collect(Collectors.toSet()));
		ModelPart spike = model.body.getAllParts().get(1);
		// A 30-degree x rotation comes back negated, about -0.5236 radians.
		assertEquals((float) -Math.toRadians(30), spike.xRot, 1e-6F);
	}

	@Test
	void groupRotationTurnsItsCubesAsACubeRotationDoes() throws IOException {
		// The %s adds either nothing or the cube's own origin and rotation.
		String cube = "{\"uuid\": \"c\", \"from\": [-1, 24, 0], \"to\": [1, 28, 2], \"uv_offset\": [0, 0]%s}";
		String model = """
				{"textures": [{"source": "%s"}], "elements": [%s],
				 "outliner": [{"name": "head", "origin": [0, 24, 0], %s "children": ["c"]}]}
				""";
		// group.bbmodel turns the whole head group 90 degrees about x; cube.bbmodel turns only the
		// cube, about the same point 0,24,0.
		write("group.bbmodel", model.formatted(dataUrl(8), cube.formatted(""), "\"rotation\": [90, 0, 0],"));
		write("cube.bbmodel", model.formatted(dataUrl(8), cube.formatted(", \"origin\": [0, 24, 0], \"rotation\": [90, 0, 0]"), ""));
		write("replacements.txt", "group:Group\ncube:Cube\n");
		ArmorOverrideManager.reloadModels();

		// The cube-rotated model gives the reference bounds that the group-rotated one must match.
		List<Float> expected = bounds(ArmorOverrideManager.findOverrideModel("Cube").createModel().head);
		assertEquals(expected, bounds(ArmorOverrideManager.findOverrideModel("Group").createModel().head));
		// Blockbench's y 22..24 and z 0..4 after the turn, in model space (y measured down from 24).
		assertEquals(List.of(-1.0F, 0.0F, 0.0F, 1.0F, 2.0F, 4.0F), expected);
	}

	@Test
	void skipsBrokenFilesAndFindsTexturesInLookupOrder() throws IOException {
		// Truncated JSON: A must find nothing, so a file that fails to parse must not stop the
		// other files from loading.
		write("broken.bbmodel", "{\"elements\": [");
		// No textures and no PNG named after the model, so B finds nothing.
		write("bare.bbmodel", PLAIN_MODEL.formatted(""));
		// Every case below also embeds an 8-pixel source, so a width other than 8 proves that a
		// file on disk won: here the PNG at relative_path, 16 wide.
		write("relative.bbmodel", PLAIN_MODEL.formatted("{\"relative_path\": \"tex/relative.png\", \"source\": \"" + dataUrl(8) + "\"}"));
		writePng("tex/relative.png", 16);
		// relative_path points nowhere, yet D is expected at 24, the width of a skin.png found
		// deeper in the folder.
		write("discovered.bbmodel", PLAIN_MODEL.formatted("{\"relative_path\": \"../elsewhere/skin.png\", \"source\": \"" + dataUrl(8) + "\"}"));
		writePng("deep/er/skin.png", 24);
		// A PNG named after the texture's name, next to the model, gives 20.
		write("sibling.bbmodel", PLAIN_MODEL.formatted("{\"name\": \"sibling_skin\", \"source\": \"" + dataUrl(8) + "\"}"));
		writePng("sibling_skin.png", 20);
		// With no textures listed, a PNG named after the model gives 12, whereas bare above, with
		// no such PNG, gives nothing.
		write("same.bbmodel", PLAIN_MODEL.formatted(""));
		writePng("same.png", 12);
		write("replacements.txt", "broken:A\nbare:B\nrelative:C\ndiscovered:D\nsibling:E\nsame:F\n");
		ArmorOverrideManager.reloadModels();

		assertNull(ArmorOverrideManager.findOverrideModel("A"));
		assertNull(ArmorOverrideManager.findOverrideModel("B"));
		Map<String, Integer> widths = Map.of("C", 16, "D", 24, "E", 20, "F", 12);
		widths.forEach((name, width) -> assertEquals(width, textureWidth(ArmorOverrideManager.findOverrideModel(name)), name));
	}

	@Test
	void mapsDisplayNamesByTheReplacementLines() throws IOException {
		write("good.bbmodel", PLAIN_MODEL.formatted("{\"source\": \"" + dataUrl(8) + "\"}"));
		write("other_model.bbmodel", PLAIN_MODEL.formatted("{\"source\": \"" + dataUrl(8) + "\"}"));
		// The lines cover a comment, a whitespace-only line, an empty model name, an empty display
		// name, a model with no file, and two names that are each mapped twice.
		write("replacements.txt", """
				# a comment
				   
				:Lonely
				good:
				good: Dragon  Helmet!
				good_helmet:Fallback Helm
				Other Model_boots:Other Boots
				missing:Ghost
				good:Later Wins
				other_model:Later Wins
				""");
		ArmorOverrideManager.reloadModels();

		// All three are expected to find good, so case, punctuation and doubled spaces don't
		// affect the match, and the _helmet suffix is dropped from good_helmet.
		for (String name : List.of("dragon helmet", "DRAGON-HELMET", "Fallback Helm")) {
			assertEquals("good", ArmorOverrideManager.findOverrideModel(name).modelName(), name);
		}
		// Other Model_boots reaches other_model, so a space in the model name matches an
		// underscore, regardless of case.
		assertEquals("other_model", ArmorOverrideManager.findOverrideModel("Other Boots").modelName());
		// Later Wins was mapped to good and then to other_model; the later line wins.
		assertEquals("other_model", ArmorOverrideManager.findOverrideModel("Later Wins").modelName());
		assertNull(ArmorOverrideManager.findOverrideModel("Ghost"));
		// A line with no model name maps nothing, and neither does good:, whose display name is
		// empty.
		assertNull(ArmorOverrideManager.findOverrideModel("Lonely"));
		assertNull(ArmorOverrideManager.findOverrideModel(""));

		// A reload replaces the whole mapping, so names that appear only in the old file stop
		// matching.
		write("replacements.txt", "good:Renamed\n");
		ArmorOverrideManager.reloadModels();
		assertNull(ArmorOverrideManager.findOverrideModel("Later Wins"));
		assertEquals("good", ArmorOverrideManager.findOverrideModel("Renamed").modelName());
	}

	@Test
	void firstStartWritesTheDefaultModelAndKeepsAnEditedCopy() throws IOException {
		// With the folder gone, reloadModels writes the default files; the asserts show a
		// replacements.txt whose DragonArmorModel lines start with # and a default model with a
		// 64-pixel texture.
		Files.delete(ROOT);
		ArmorOverrideManager.reloadModels();
		Path replacements = ROOT.resolve("replacements.txt");
		Files.writeString(replacements, Files.readString(replacements).replace("#DragonArmorModel", "DragonArmorModel"));
		ArmorOverrideManager.reloadModels();
		for (String name : List.of("Dragon Helmet", "Dragon Platebody", "Dragon Platelegs", "Dragon Shoes")) {
			// The model name comes back in lower case, unlike the DragonArmorModel file name.
			assertEquals("dragonarmormodel", ArmorOverrideManager.findOverrideModel(name).modelName(), name);
		}
		assertEquals(64, textureWidth(ArmorOverrideManager.findOverrideModel("Dragon Helmet")));

		String edited = PLAIN_MODEL.formatted("{\"source\": \"" + dataUrl(8) + "\"}");
		// Once the default model is overwritten, a reload must leave the edited file as it is and
		// load its 8-pixel texture.
		write("DragonArmorModel.bbmodel", edited);
		ArmorOverrideManager.reloadModels();
		assertEquals(edited, Files.readString(ROOT.resolve("DragonArmorModel.bbmodel")));
		assertEquals(8, textureWidth(ArmorOverrideManager.findOverrideModel("Dragon Helmet")));
	}

	@Test
	void fabricArmorRendererSubmitsOnlyTheSlotPartsOfAMappedItem() throws IOException {
		write("good.bbmodel", PLAIN_MODEL.formatted("{\"source\": \"" + dataUrl(8) + "\"}"));
		write("replacements.txt", "good:Knight Helm\n");
		ArmorOverrideManager.reloadModels();
		// The wearer has the standard part tree with no boxes.
		HumanoidModel<HumanoidRenderState> wearer = new HumanoidModel<>(HumanoidModel.createMesh().getRoot().bake(64, 64));
		SubmitNodeStorage collector = new SubmitNodeStorage();

		BlockbenchArmorRenderer renderer = new BlockbenchArmorRenderer();
		renderer.render(new PoseStack(), collector, new ItemStack("diamond_helmet", "Knight Helm", false), new HumanoidRenderState(), EquipmentSlot.HEAD, 0, wearer);
		// An unnamed helmet matches no mapping, so it adds nothing to the collector.
		renderer.render(new PoseStack(), collector, new ItemStack("diamond_helmet", null, false), new HumanoidRenderState(), EquipmentSlot.HEAD, 0, wearer);

		List<String> drawn = collector.draw();
		// Only the named helmet is drawn, and only from its head cube: the plain model's body cube
		// is left out for the HEAD slot.
		assertEquals(1, drawn.size(), drawn.toString());
		assertTrue(drawn.getFirst().matches("order 0: entity_cutout\\(armoroverride:generated/good\\) BlockbenchHumanoidArmorModel parts: head/cube_\\d+ x1"), drawn.getFirst());

		// A head part baked without a hat child keeps its own cubes.
		MeshDefinition mesh = new MeshDefinition();
		mesh.getRoot().addOrReplaceChild("head", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8, new CubeDeformation(0)), PartPose.ZERO);
		assertEquals(List.of(-4f, -8f, -4f, 4f, 0f, 4f), bounds(new BlockbenchHumanoidArmorModel(mesh.getRoot().bake(64, 64)).root()));
	}

	private static int textureWidth(BlockbenchArmorModelLoader.LoadedArmorModel model) {
		// Reads the width back from the texture registered under the model's texture id.
		return Minecraft.getInstance().getTextureManager().getTexture(model.textureId()).getPixels().getWidth();
	}

	@SuppressWarnings("unchecked")
	private static List<ModelPart.Cube> cubes(ModelPart part) throws ReflectiveOperationException {
		Field field = ModelPart.class.getDeclaredField("cubes");
		field.setAccessible(true);
		return (List<ModelPart.Cube>) field.get(part);
	}

	/** Min x, y, z then max x, y, z of the part's vertices, to a thousandth. */
	private static List<Float> bounds(ModelPart part) {
		// Starting from the opposite extremes lets the first point set every bound.
		float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		part.getExtentsForGui(new PoseStack(), point -> {
			for (int axis = 0; axis < 3; axis++) {
				bounds[axis] = Math.min(bounds[axis], point.get(axis));
				bounds[axis + 3] = Math.max(bounds[axis + 3], point.get(axis));
			}
		});
		List<Float> rounded = new ArrayList<>();
		for (float value : bounds) {
			// Adding 0.0F turns -0.0 into 0.0, because Float.equals tells the two apart and the
			// expected lists hold 0.0.
			rounded.add(Math.round(value * 1000.0F) / 1000.0F + 0.0F);
		}
		return rounded;
	}

	private static void write(String file, String text) throws IOException {
		// Creates parent folders such as tex and deep/er before writing.
		Files.createDirectories(ROOT.resolve(file).getParent());
		Files.writeString(ROOT.resolve(file), text);
	}

	private static void writePng(String file, int size) throws IOException {
		Files.createDirectories(ROOT.resolve(file).getParent());
		Files.write(ROOT.resolve(file), png(size));
	}

	private static String dataUrl(int size) throws IOException {
		return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(size));
	}

	/**
	 * The image is fully transparent ARGB; only its size matters to the tests.
	 */
	private static byte[] png(int size) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", bytes);
		return bytes.toByteArray();
	}
}
