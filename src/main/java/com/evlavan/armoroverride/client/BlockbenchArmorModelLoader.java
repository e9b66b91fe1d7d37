/*
 * Turns Blockbench .bbmodel JSON files from one directory into humanoid armor meshes, each paired
 * with per-face UV overrides and a texture source. loadAll lists the files and load parses each
 * one: it resolves a texture, reads the texture resolution, indexes elements and groups by uuid,
 * then walks the outliner recursively on top of an empty humanoid bone tree. Group nodes become
 * parts and cube nodes become boxes, with Blockbench positions converted by negating X and
 * measuring Y down from 24. Baked polygons are then rewritten through a reflected ModelPart field
 * to apply face UVs, mirroring and vertex rotation. LoadedArmorModel keeps the unbaked mesh so
 * every createModel call rebakes and reapplies the overrides, and it registers the texture with
 * the client texture manager on first use.
 */
package com.evlavan.armoroverride.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evlavan.armoroverride.ArmorOverride;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.joml.Vector3fc;

/**
 * Holds only static members; the private constructor blocks instantiation.
 */
public final class BlockbenchArmorModelLoader {
    /**
     * Only root-level outliner groups whose sanitized name is in this set become parts; the match
     * is made after sanitizePartName, so "Right Arm" counts as right_arm.
     */
    private static final Set<String> STANDARD_BONES = Set.of(
            "head",
            "hat",
            "body",
            "right_arm",
            "left_arm",
            "right_leg",
            "left_leg",
            "right_boot",
            "left_boot"
    );
    /**
     * Reflective handle to ModelPart's private cube list, which applyUvOverrides reads to replace
     * baked polygons in place.
     */
    static final Field MODEL_PART_CUBES_FIELD = getModelPartField("cubes");
    /**
     * Rotation in degrees per standard bone and per face, used only for faces whose UVs run
     * right-to-left.
     */
    private static final Map<String, EnumMap<Direction, Integer>> FACE_ROTATIONS = createFaceRotations();
    /**
     * Measured in texture pixels; it replaces a UV edge of exactly 0 when the opposite edge is
     * larger.
     */
    private static final float UV_EDGE_EPSILON = 0.01F;

    private BlockbenchArmorModelLoader() {
    }

    /**
     * Keys are lowercase file stems, and entries keep the sorted path order. A later file whose
     * stem lowercases to an existing key replaces the earlier model but keeps its map position;
     * for example, Knight.bbmodel sorts before knight.bbmodel, so the second one wins. An
     * IOException from listing is logged, and whatever was collected is returned.
     */
    public static Map<String, LoadedArmorModel> loadAll(Path root) {
        Map<String, LoadedArmorModel> models = new LinkedHashMap<>();

        // Files.list is not recursive, so models in subfolders are not found.
        try (Stream<Path> files = Files.list(root)) {
            // Sorting keeps load order and duplicate resolution the same from run to run.
            files.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".bbmodel"))
                    .sorted()
                    .forEach(path -> {
                        // load reports its own failures and returns null, so one broken file does
                        // not stop the others.
                        LoadedArmorModel model = load(path);
                        if (model != null) {
                            models.put(model.modelName(), model);
                        }
                    });
        } catch (IOException exception) {
            ArmorOverride.LOGGER.error("Failed to scan Blockbench models in {}", root, exception);
        }

        return models;
    }

    /**
     * Any exception, whether malformed JSON, a wrong value type or a failure while applying UVs,
     * is logged and turns into null, which skips the model.
     */
    private static LoadedArmorModel load(Path path) {
        try {
            // The document root must be a JSON object, otherwise getAsJsonObject throws and the
            // catch below handles it.
            JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            // The texture is checked before any geometry work, so a model with no usable image is
            // skipped cheaply.
            TextureData textureData = resolveTexture(path, root);
            if (textureData == null) {
                ArmorOverride.LOGGER.warn("Skipping {} because no usable texture was found", path.getFileName());
                return null;
            }

            // The resolution object may be absent; getInt accepts a null object and falls back to
            // 64x64.
            JsonObject resolutionObject = root.getAsJsonObject("resolution");
            int textureWidth = getInt(resolutionObject, "width", 64);
            int textureHeight = getInt(resolutionObject, "height", 64);

            // Cubes are indexed by uuid so that outliner string entries can find them. A cube
            // without a uuid gets a random key that no outliner entry can name, so it is never
            // placed. With duplicate uuids the later element wins.
            Map<String, JsonObject> elements = new HashMap<>();
            for (JsonElement element : getArray(root, "elements")) {
                JsonObject object = element.getAsJsonObject();
                String uuid = getString(object, "uuid", UUID.randomUUID().toString());
                elements.put(uuid, object);
            }

            // Outliner objects that carry a uuid found here take their name, origin, rotation and
            // possibly children from this entry.
            Map<String, JsonObject> groups = new HashMap<>();
            for (JsonElement groupElement : getArray(root, "groups")) {
                JsonObject object = groupElement.getAsJsonObject();
                String uuid = getString(object, "uuid", UUID.randomUUID().toString());
                groups.put(uuid, object);
            }

            // The tree starts with every humanoid bone present and empty, so the renderer finds
            // each bone even when the file defines none.
            MeshDefinition mesh = createBaseMesh();
            // Filled during the walk and keyed by the generated child part name of each cube.
            Map<String, CubeUvOverride> uvOverrides = new HashMap<>();
            JsonArray outliner = getArray(root, "outliner");
            // A null context marks root level, which decides whether a group is kept or flattened.
            for (JsonElement node : outliner) {
                buildOutlinerNode(mesh.getRoot(), node, elements, groups, null, uvOverrides, textureWidth, textureHeight);
            }

            // This bake serves only to apply UV overrides and log bounds, and the result is then
            // discarded. Doing it here means an override failure rejects the model at load time
            // rather than at render time.
            ModelPart bakedRoot = mesh.getRoot().bake(textureWidth, textureHeight);
            applyUvOverrides(bakedRoot, uvOverrides);

            // The lowercase stem is both the map key and the basis of the generated texture id.
            String modelName = stripExtension(path.getFileName().toString()).toLowerCase(Locale.ROOT);
            logModelSummary(modelName, bakedRoot);
            ArmorOverride.LOGGER.info("Loaded Blockbench armor model '{}' from {}", modelName, path.getFileName());
            return new LoadedArmorModel(modelName, mesh, uvOverrides, textureWidth, textureHeight, textureData, path);
        } catch (Exception exception) {
            ArmorOverride.LOGGER.error("Failed to load Blockbench armor model from {}", path, exception);
            return null;
        }
    }

    /**
     * 创建原版 humanoid 兼容的空骨骼树。
     *
     * <p>`hat` 作为 `head` 的子节点存在，随头部一起变换。</p>
     */
    private static MeshDefinition createBaseMesh() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Each bone starts at PartPose.ZERO with no cubes, and a matching outliner group later
        // replaces it through addOrReplaceChild.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        head.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("right_boot", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("left_boot", CubeListBuilder.create(), PartPose.ZERO);
        return mesh;
    }

    /**
     * Recursively places one outliner entry under parentPart. A string entry is a cube uuid, and
     * an unknown uuid is ignored without a message. An object entry is a group whose children are
     * visited with a context holding its transformed pivot. A null parentContext means the entry
     * sits at root level.
     */
    private static void buildOutlinerNode(PartDefinition parentPart,
                                          JsonElement node,
                                          Map<String, JsonObject> elements,
                                          Map<String, JsonObject> groups,
                                          GroupContext parentContext,
                                          Map<String, CubeUvOverride> uvOverrides,
                                          int textureWidth,
                                          int textureHeight) {
        if (node.isJsonPrimitive()) {
            JsonObject cube = elements.get(node.getAsString());
            if (cube != null) {
                addCube(parentPart, cube, parentContext, uvOverrides, textureWidth, textureHeight);
            }
            return;
        }

        // Any other JSON shape throws here, and load catches it.
        JsonObject outlinerNode = node.getAsJsonObject();
        JsonObject group = resolveGroupNode(outlinerNode, groups);
        // Example: "Left Arm" lowercases to "left arm", and the space becomes "_", giving
        // left_arm.
        String name = sanitizePartName(getString(group, "name", "group"));

        // 根层只为标准部位 group 建立 part；其他根 group 本身不建 part，
        // 其子节点仍按根层处理。
        if (parentContext == null && !STANDARD_BONES.contains(name)) {
            // Because the context stays null, cubes inside a flattened group attach to the mesh
            // root with a zero parent pivot and the body rotation row.
            for (JsonElement child : getChildren(outlinerNode, group)) {
                buildOutlinerNode(parentPart, child, elements, groups, null, uvOverrides, textureWidth, textureHeight);
            }
            return;
        }

        // Missing vectors read as zeros, so a group without origin or rotation sits at the
        // Blockbench point (0, 0, 0), which transforms to (0, 24, 0).
        float[] origin = readVector(group, "origin");
        float[] rotation = readVector(group, "rotation");
        float[] transformedOrigin = transformPosition(origin);
        // Root-level bones are offset from the model origin, and nested groups from their parent's
        // transformed pivot. Example: a root right_arm with origin (5, 22, 0) gets offset (-5, 2,
        // 0). As for a rotated cube, the X and Y rotations are negated because those axes are flipped.
        float[] parentOrigin = parentContext == null ? new float[]{0.0F, 0.0F, 0.0F} : parentContext.transformedOrigin();
        PartPose pose = PartPose.offsetAndRotation(
                transformedOrigin[0] - parentOrigin[0],
                transformedOrigin[1] - parentOrigin[1],
                transformedOrigin[2] - parentOrigin[2],
                (float) -Math.toRadians(rotation[0]),
                (float) -Math.toRadians(rotation[1]),
                (float) Math.toRadians(rotation[2])
        );

        PartDefinition groupPart;
        if (parentContext == null) {
            if ("hat".equals(name)) {
                // `hat` 落在 `head` 子树下，随头部运动。
                groupPart = parentPart.getChild("head").addOrReplaceChild("hat", CubeListBuilder.create(), pose);
            } else {
                // 标准部位名直接替换 humanoid 中同名骨骼。
                groupPart = parentPart.addOrReplaceChild(name, CubeListBuilder.create(), pose);
            }
        } else if ("body".equals(parentContext.name()) && "waist".equals(name)) {
            // `body` 下的 `waist` 保留固定名称，不加唯一后缀。
            groupPart = parentPart.addOrReplaceChild("waist", CubeListBuilder.create(), pose);
        } else {
            // Nested groups get a hash suffix taken from their JSON, so two nested groups with the
            // same display name become separate parts.
            groupPart = parentPart.addOrReplaceChild(uniqueChildName(name, group), CubeListBuilder.create(), pose);
        }

        // Children read this pivot to make their own offsets relative to this group.
        GroupContext context = new GroupContext(transformedOrigin);
        context.name = name;
        // The root standard bone's name passes unchanged to every descendant. Contexts are created
        // only for root names in STANDARD_BONES, so this is always one of those names and always
        // has a FACE_ROTATIONS row.
        context.rotationPart = parentContext == null ? name : parentContext.rotationPart();
        for (JsonElement child : getChildren(outlinerNode, group)) {
            buildOutlinerNode(groupPart, child, elements, groups, context, uvOverrides, textureWidth, textureHeight);
        }
    }

    /**
     * An outliner node without a uuid looks up the empty key; if no group matches, the node itself
     * supplies name, origin and rotation.
     */
    private static JsonObject resolveGroupNode(JsonObject outlinerNode, Map<String, JsonObject> groups) {
        String uuid = getString(outlinerNode, "uuid", "");
        return groups.getOrDefault(uuid, outlinerNode);
    }

    /**
     * The outliner's own children take priority; the group's children are used only when the
     * outliner list is empty or missing.
     */
    private static JsonArray getChildren(JsonObject outlinerNode, JsonObject group) {
        JsonArray outlinerChildren = getArray(outlinerNode, "children");
        return outlinerChildren.isEmpty() ? getArray(group, "children") : outlinerChildren;
    }

    /**
     * Adds one Blockbench cube as its own child part of parentPart with a single box, then records
     * its face UVs. Unrotated cubes use a zero pose and a box relative to the parent pivot.
     * Rotated cubes get a pose at their own pivot and a box relative to that pivot.
     */
    private static void addCube(PartDefinition parentPart,
                                JsonObject cube,
                                GroupContext parentContext,
                                Map<String, CubeUvOverride> uvOverrides,
                                int textureWidth,
                                int textureHeight) {
        float[] from = readVector(cube, "from");
        float[] to = readVector(cube, "to");
        // The default origin (0, 24, 0) transforms to (0, 0, 0), the model origin.
        float[] origin = cube.has("origin")
                ? readVector(cube, "origin")
                : new float[]{0.0F, 24.0F, 0.0F};
        float[] rotation = readVector(cube, "rotation");
        // CubeDeformation grows the box by this amount on every side without changing its UV
        // layout.
        float inflate = getFloat(cube, "inflate", 0.0F);
        boolean mirror = getBoolean(cube, "mirror_uv", false);

        // A cube needs either a box UV offset or at least one four-value face UV; hasFaceUvs uses
        // the same test that registerUvOverride uses later.
        if (!cube.has("uv_offset") && !hasFaceUvs(cube)) {
            ArmorOverride.LOGGER.warn("Skipping cube '{}' because no uv_offset or per-face UVs were found", getString(cube, "name", "unnamed"));
            return;
        }

        // Without uv_offset, the (1, 1) offset is a placeholder. Faces that lack their own UV keep
        // the box mapping from that spot.
        float[] uv = cube.has("uv_offset") ? readUvOffset(cube) : new float[]{1.0F, 1.0F};
        float[] parentOrigin = parentContext == null ? new float[]{0.0F, 0.0F, 0.0F} : parentContext.transformedOrigin();
        float[] transformedOrigin = transformPosition(origin);
        float[] transformedFrom = transformPosition(from);
        float[] transformedTo = transformPosition(to);
        // The transform negates X and Y, which can reverse from and to. Example: from x 2 and to x
        // 6 become -2 and -6, giving min -6 and size 4.
        float minX = Math.min(transformedFrom[0], transformedTo[0]);
        float minY = Math.min(transformedFrom[1], transformedTo[1]);
        float minZ = Math.min(transformedFrom[2], transformedTo[2]);
        float maxX = Math.max(transformedFrom[0], transformedTo[0]);
        float maxY = Math.max(transformedFrom[1], transformedTo[1]);
        float maxZ = Math.max(transformedFrom[2], transformedTo[2]);
        float sizeX = maxX - minX;
        float sizeY = maxY - minY;
        float sizeZ = maxZ - minZ;

        // Both offsets pass through placeholderTexOffs, so a 0 becomes 1 and fractions are
        // truncated.
        int placeholderU = placeholderTexOffs(uv[0]);
        int placeholderV = placeholderTexOffs(uv[1]);
        // In the unrotated case the part itself sits at the parent pivot, so the box corner is
        // taken relative to that pivot.
        CubeListBuilder cubes = CubeListBuilder.create()
                .texOffs(placeholderU, placeholderV)
                .mirror(mirror)
                .addBox(
                        minX - parentOrigin[0],
                        minY - parentOrigin[1],
                        minZ - parentOrigin[2],
                        sizeX,
                        sizeY,
                        sizeZ,
                        new CubeDeformation(inflate)
                );

        String cubeName = sanitizePartName(getString(cube, "name", "cube"));
        // Only exact zeros count as no rotation; any nonzero angle takes the pivot path.
        boolean hasRotation = rotation[0] != 0.0F || rotation[1] != 0.0F || rotation[2] != 0.0F;
        String childName = uniqueChildName(cubeName, cube);
        if (!hasRotation) {
            parentPart.addOrReplaceChild(
                    childName,
                    cubes,
                    PartPose.ZERO
            );
            // Cubes outside any standard group get the body rotation row through
            // resolveRotationPart.
            registerUvOverride(childName, cube, uvOverrides, textureWidth, textureHeight, mirror, resolveRotationPart(parentContext));
            return;
        }

        // The box is placed relative to the cube's own pivot, and the pose moves that pivot
        // relative to the parent, so rotation turns about the Blockbench origin. Example: pivot
        // (0, 4, 0) under a parent pivot of (0, 2, 0) gives a pose offset of (0, 2, 0).
        CubeListBuilder rotatedCubes = CubeListBuilder.create()
                .texOffs(placeholderU, placeholderV)
                .mirror(mirror)
                .addBox(
                        minX - transformedOrigin[0],
                        minY - transformedOrigin[1],
                        minZ - transformedOrigin[2],
                        sizeX,
                        sizeY,
                        sizeZ,
                        new CubeDeformation(inflate)
                );
        // 坐标转换翻转了 X 和 Y 轴，因此这两个轴的旋转取负。
        PartPose pose = PartPose.offsetAndRotation(
                transformedOrigin[0] - parentOrigin[0],
                transformedOrigin[1] - parentOrigin[1],
                transformedOrigin[2] - parentOrigin[2],
                (float) -Math.toRadians(rotation[0]),
                (float) -Math.toRadians(rotation[1]),
                (float) Math.toRadians(rotation[2])
        );
        parentPart.addOrReplaceChild(childName, rotatedCubes, pose);
        registerUvOverride(childName, cube, uvOverrides, textureWidth, textureHeight, mirror, resolveRotationPart(parentContext));
    }

    /**
     * Converts a Blockbench point to model space: X negated, Y counted downward from 24, Z kept.
     * Example: (4, 30, -2) becomes (-4, -6, -2).
     */
    private static float[] transformPosition(float[] source) {
        return new float[]{
                -source[0],
                24.0F - source[1],
                source[2]
        };
    }

    /**
     * Walks every baked vertex with an identity pose to log the model's extent. The arrays and the
     * AtomicInteger exist because the lambda cannot assign local variables.
     */
    private static void logModelSummary(String modelName, ModelPart root) {
        float[] min = new float[]{Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] max = new float[]{Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        AtomicInteger vertexCount = new AtomicInteger();

        root.getExtentsForGui(new PoseStack(), point -> {
            vertexCount.incrementAndGet();
            min[0] = Math.min(min[0], point.x());
            min[1] = Math.min(min[1], point.y());
            min[2] = Math.min(min[2], point.z());
            max[0] = Math.max(max[0], point.x());
            max[1] = Math.max(max[1], point.y());
            max[2] = Math.max(max[2], point.z());
        });

        // A tree of empty bones, for example when every cube was skipped, produces no vertices and
        // gets a warning instead of infinite bounds.
        if (vertexCount.get() == 0) {
            ArmorOverride.LOGGER.warn("Model '{}' baked with no visible cube vertices", modelName);
            return;
        }

        ArmorOverride.LOGGER.info(
                "Model '{}' baked bounds min=({}, {}, {}), max=({}, {}, {}), sampled vertices={}",
                modelName,
                round3(min[0]),
                round3(min[1]),
                round3(min[2]),
                round3(max[0]),
                round3(max[1]),
                round3(max[2]),
                vertexCount.get()
        );
    }

    /**
     * Example: 1.23456 becomes 1.235.
     */
    private static float round3(float value) {
        return Math.round(value * 1000.0F) / 1000.0F;
    }

    /**
     * Stores the cube's face UVs under its part name, keyed by the direction of the baked polygon.
     * East and west swap, and so do up and down, because the position transform flips X and Y;
     * north and south keep their names since Z is unchanged. Nothing is stored if no face has four
     * UV values, so the cube keeps its box mapping.
     */
    private static void registerUvOverride(String childName,
                                           JsonObject cube,
                                           Map<String, CubeUvOverride> uvOverrides,
                                           int textureWidth,
                                           int textureHeight,
                                           boolean mirror,
                                           String rotationPart) {
        JsonObject facesObject = cube.getAsJsonObject("faces");
        if (facesObject == null || facesObject.isEmpty()) {
            return;
        }

        EnumMap<Direction, float[]> faceUvs = new EnumMap<>(Direction.class);
        putFaceUv(faceUvs, facesObject, "north", Direction.NORTH);
        putFaceUv(faceUvs, facesObject, "south", Direction.SOUTH);
        putFaceUv(faceUvs, facesObject, "east", Direction.WEST);
        putFaceUv(faceUvs, facesObject, "west", Direction.EAST);
        putFaceUv(faceUvs, facesObject, "up", Direction.DOWN);
        putFaceUv(faceUvs, facesObject, "down", Direction.UP);
        if (!faceUvs.isEmpty()) {
            // Texture size, cube mirror flag and rotation row are captured per cube because
            // remapCubePolygons needs them after baking.
            uvOverrides.put(childName, new CubeUvOverride(faceUvs, textureWidth, textureHeight, mirror, rotationPart));
        }
    }

    /**
     * A face with no object or fewer than four uv values is left out, and that polygon keeps its
     * baked UVs. The four values are u1, v1, u2, v2 in texture pixels.
     */
    private static void putFaceUv(EnumMap<Direction, float[]> faceUvs, JsonObject facesObject, String key, Direction direction) {
        JsonObject face = facesObject.getAsJsonObject(key);
        if (face == null) {
            return;
        }

        JsonArray uvArray = getArray(face, "uv");
        if (uvArray.size() < 4) {
            return;
        }

        faceUvs.put(direction, new float[]{
                uvArray.get(0).getAsFloat(),
                uvArray.get(1).getAsFloat(),
                uvArray.get(2).getAsFloat(),
                uvArray.get(3).getAsFloat()
        });
    }

    private static boolean hasFaceUvs(JsonObject cube) {
        JsonObject facesObject = cube.getAsJsonObject("faces");
        if (facesObject == null || facesObject.isEmpty()) {
            return false;
        }

        // Any single face with a usable uv array is enough for the cube to be kept.
        for (String key : List.of("north", "south", "east", "west", "up", "down")) {
            JsonObject face = facesObject.getAsJsonObject(key);
            if (face != null && getArray(face, "uv").size() >= 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds each overridden part by name anywhere in the baked tree. A name with no part is
     * skipped. Each cube part is built with exactly one box, so only the first cube is remapped.
     * An access failure becomes an IllegalStateException, which load catches and createModel
     * passes on.
     */
    private static void applyUvOverrides(ModelPart root, Map<String, CubeUvOverride> uvOverrides) {
        if (uvOverrides.isEmpty()) {
            return;
        }

        Function<String, ModelPart> lookup = root.createPartLookup();
        for (Map.Entry<String, CubeUvOverride> entry : uvOverrides.entrySet()) {
            ModelPart part = lookup.apply(entry.getKey());
            if (part == null) {
                continue;
            }

            try {
                @SuppressWarnings("unchecked")
                List<ModelPart.Cube> cubes = (List<ModelPart.Cube>) MODEL_PART_CUBES_FIELD.get(part);
                if (cubes.isEmpty()) {
                    continue;
                }

                remapCubePolygons(cubes.getFirst(), entry.getValue());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException("Failed to access baked cubes for part " + entry.getKey(), exception);
            }
        }
    }

    /**
     * Replaces each polygon whose direction has a stored UV rectangle, and leaves the others as
     * baked. Per face, it works out whether the UVs run right-to-left, whether the baked mirror
     * flag still applies, and how far to rotate the vertex order before building a new polygon.
     */
    private static void remapCubePolygons(ModelPart.Cube cube, CubeUvOverride override) {
        for (int i = 0; i < cube.polygons.length; i++) {
            ModelPart.Polygon polygon = cube.polygons[i];
            Direction direction = directionFromNormal(polygon.normal());
            float[] uv = override.faceUvs().get(direction);
            if (uv != null) {
                // This reverses the swap done in registerUvOverride, recovering the Blockbench
                // face name that rotation and mirror decisions use. Example: a baked WEST polygon
                // came from Blockbench "east", so it maps to EAST.
                Direction rotationDirection = toRotationControlDirection(direction);
                boolean faceMirrored = isFaceMirrored(uv, rotationDirection);
                boolean useMirror = shouldUseMirrorFlag(rotationDirection, override.mirror(), faceMirrored);
                // Rotating the vertex order changes which corner receives which UV corner, which
                // turns the image on the face. Example: a mirrored right_arm north face with uv
                // [8, 0, 0, 8] looks up 180 degrees and rotates two steps.
                ModelPart.Vertex[] vertices = rotateVertices(
                        polygon.vertices(),
                        getFaceRotation(override.rotationPart(), rotationDirection, faceMirrored)
                );

                float u1 = uv[0];
                float v1 = uv[1];
                float u2 = uv[2];
                float v2 = uv[3];

                // 值为 0 的 UV 边在对边更大时向内偏移一个极小量。
                u1 = nudgeZeroUvEdge(u1, u2);
                // Example: u1 0 with u2 8 becomes 0.01; when both are 0 neither moves, because the
                // opposite edge is not larger.
                v1 = nudgeZeroUvEdge(v1, v2);
                // This comparison uses the already nudged u1, so u1 8 with u2 0 turns u2 into
                // 0.01.
                u2 = nudgeZeroUvEdge(u2, u1);
                v2 = nudgeZeroUvEdge(v2, v1);

                // The polygon constructor assigns the rectangle corners to the vertices in array
                // order, scaled by the texture size, and applies the mirror flag. That is why the
                // rotated array above changes the result.
                cube.polygons[i] = new ModelPart.Polygon(
                        vertices,
                        u1,
                        v1,
                        u2,
                        v2,
                        override.textureWidth(),
                        override.textureHeight(),
                        useMirror,
                        direction
                );
            }
        }
    }

    /**
     * 非镜像面不旋转，镜像面按 FACE_ROTATIONS 表中的角度做 0/90/180/270 旋转。
     */
    private static int getFaceRotation(String partName, Direction direction, boolean faceMirrored) {
        // Faces whose UVs run left-to-right never rotate, whatever the table holds.
        if (!faceMirrored) {
            return 0;
        }

        // A missing row or direction falls back to 0. With the current table, every mirrored face
        // of every standard bone gets 180.
        EnumMap<Direction, Integer> rotations = FACE_ROTATIONS.get(partName);
        if (rotations == null) {
            return 0;
        }

        return rotations.getOrDefault(direction, 0);
    }

    /**
     * 把东西、上下方向互换，得到查旋转表所用的控制面。
     */
    private static Direction toRotationControlDirection(Direction direction) {
        // Example: baked UP came from Blockbench "down", so it maps to DOWN; north and south pass
        // through unchanged.
        return switch (direction) {
            case EAST -> Direction.WEST;
            case WEST -> Direction.EAST;
            case UP -> Direction.DOWN;
            case DOWN -> Direction.UP;
            default -> direction;
        };
    }

    /**
     * Only the horizontal order is tested; equal u values, or a reversed v, count as not mirrored.
     */
    private static boolean isFaceMirrored(float[] uv, Direction direction) {
        // `uv[0] > uv[2]` 表示该面横向镜像
        return uv[0] > uv[2];
    }

    /**
     * up/down 面不使用镜像标记；其余面仅在 cube 镜像且该面本身未镜像时使用。
     */
    private static boolean shouldUseMirrorFlag(Direction direction, boolean cubeMirrored, boolean faceMirrored) {
        // Example: on a mirror_uv cube, a face whose u runs 8 to 0 is already reversed, so the
        // flag is dropped to avoid flipping it back.
        return switch (direction) {
            case UP, DOWN -> false;
            default -> cubeMirrored && !faceMirrored;
        };
    }

    private static float nudgeZeroUvEdge(float value, float opposite) {
        // A negative opposite edge never triggers the nudge, and a zero is left alone when the
        // opposite is also zero.
        if (value == 0.0F && opposite > value) {
            return UV_EDGE_EPSILON;
        }
        return value;
    }

    private static int placeholderTexOffs(float value) {
        // `texOffs` 只作占位，0 替换为 1。
        return value == 0.0F ? 1 : (int) value;
    }

    private static String resolveRotationPart(GroupContext parentContext) {
        // Cubes placed at root level, directly or through a flattened group, use the body row.
        return parentContext == null ? "body" : parentContext.rotationPart();
    }

    /**
     * Shifts the vertex order left by degrees / 90 steps, with floorMod handling negatives; for
     * example, -90 gives 3 steps. For 180 degrees, [a, b, c, d] becomes [c, d, a, b]. At zero
     * steps the same array comes back, otherwise a new array is built and the input is left
     * unchanged.
     */
    private static ModelPart.Vertex[] rotateVertices(ModelPart.Vertex[] vertices, int degrees) {
        int turns = Math.floorMod(degrees / 90, 4);
        if (turns == 0) {
            return vertices;
        }

        ModelPart.Vertex[] rotated = new ModelPart.Vertex[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            rotated[i] = vertices[(i + turns) % vertices.length];
        }
        return rotated;
    }

    /**
     * Every one of the nine standard bones first gets all six directions at 0, then each of those
     * 54 entries is set to 180. Map.copyOf makes the outer map immutable, while the inner EnumMaps
     * stay private to this class.
     */
    private static Map<String, EnumMap<Direction, Integer>> createFaceRotations() {
        Map<String, EnumMap<Direction, Integer>> rotations = new HashMap<>();

        initializeFaceRotations(rotations, "head");
        initializeFaceRotations(rotations, "hat");
        initializeFaceRotations(rotations, "body");
        initializeFaceRotations(rotations, "right_arm");
        initializeFaceRotations(rotations, "left_arm");
        initializeFaceRotations(rotations, "right_leg");
        initializeFaceRotations(rotations, "left_leg");
        initializeFaceRotations(rotations, "right_boot");
        initializeFaceRotations(rotations, "left_boot");

        putFaceRotation(rotations, "head", Direction.NORTH, 180);
        putFaceRotation(rotations, "head", Direction.SOUTH, 180);
        putFaceRotation(rotations, "head", Direction.EAST, 180);
        putFaceRotation(rotations, "head", Direction.WEST, 180);
        putFaceRotation(rotations, "head", Direction.UP, 180);
        putFaceRotation(rotations, "head", Direction.DOWN, 180);

        putFaceRotation(rotations, "hat", Direction.NORTH, 180);
        putFaceRotation(rotations, "hat", Direction.SOUTH, 180);
        putFaceRotation(rotations, "hat", Direction.EAST, 180);
        putFaceRotation(rotations, "hat", Direction.WEST, 180);
        putFaceRotation(rotations, "hat", Direction.UP, 180);
        putFaceRotation(rotations, "hat", Direction.DOWN, 180);

        putFaceRotation(rotations, "body", Direction.NORTH, 180);
        putFaceRotation(rotations, "body", Direction.SOUTH, 180);
        putFaceRotation(rotations, "body", Direction.EAST, 180);
        putFaceRotation(rotations, "body", Direction.WEST, 180);
        putFaceRotation(rotations, "body", Direction.UP, 180);
        putFaceRotation(rotations, "body", Direction.DOWN, 180);

        putFaceRotation(rotations, "right_arm", Direction.NORTH, 180);
        putFaceRotation(rotations, "right_arm", Direction.SOUTH, 180);
        putFaceRotation(rotations, "right_arm", Direction.EAST, 180);
        putFaceRotation(rotations, "right_arm", Direction.WEST, 180);
        putFaceRotation(rotations, "right_arm", Direction.UP, 180);
        putFaceRotation(rotations, "right_arm", Direction.DOWN, 180);

        putFaceRotation(rotations, "right_leg", Direction.NORTH, 180);
        putFaceRotation(rotations, "right_leg", Direction.SOUTH, 180);
        putFaceRotation(rotations, "right_leg", Direction.EAST, 180);
        putFaceRotation(rotations, "right_leg", Direction.WEST, 180);
        putFaceRotation(rotations, "right_leg", Direction.UP, 180);
        putFaceRotation(rotations, "right_leg", Direction.DOWN, 180);

        putFaceRotation(rotations, "right_boot", Direction.NORTH, 180);
        putFaceRotation(rotations, "right_boot", Direction.SOUTH, 180);
        putFaceRotation(rotations, "right_boot", Direction.EAST, 180);
        putFaceRotation(rotations, "right_boot", Direction.WEST, 180);
        putFaceRotation(rotations, "right_boot", Direction.UP, 180);
        putFaceRotation(rotations, "right_boot", Direction.DOWN, 180);

        putFaceRotation(rotations, "left_arm", Direction.NORTH, 180);
        putFaceRotation(rotations, "left_arm", Direction.SOUTH, 180);
        putFaceRotation(rotations, "left_arm", Direction.EAST, 180);
        putFaceRotation(rotations, "left_arm", Direction.WEST, 180);
        putFaceRotation(rotations, "left_arm", Direction.UP, 180);
        putFaceRotation(rotations, "left_arm", Direction.DOWN, 180);

        putFaceRotation(rotations, "left_leg", Direction.NORTH, 180);
        putFaceRotation(rotations, "left_leg", Direction.SOUTH, 180);
        putFaceRotation(rotations, "left_leg", Direction.EAST, 180);
        putFaceRotation(rotations, "left_leg", Direction.WEST, 180);
        putFaceRotation(rotations, "left_leg", Direction.UP, 180);
        putFaceRotation(rotations, "left_leg", Direction.DOWN, 180);

        putFaceRotation(rotations, "left_boot", Direction.NORTH, 180);
        putFaceRotation(rotations, "left_boot", Direction.SOUTH, 180);
        putFaceRotation(rotations, "left_boot", Direction.EAST, 180);
        putFaceRotation(rotations, "left_boot", Direction.WEST, 180);
        putFaceRotation(rotations, "left_boot", Direction.UP, 180);
        putFaceRotation(rotations, "left_boot", Direction.DOWN, 180);

        return Map.copyOf(rotations);
    }

    /**
     * Explicit zeros mean a lookup for a known part always finds an entry for every direction.
     */
    private static void initializeFaceRotations(Map<String, EnumMap<Direction, Integer>> rotations, String partName) {
        EnumMap<Direction, Integer> partRotations = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            partRotations.put(direction, 0);
        }
        rotations.put(partName, partRotations);
    }

    private static void putFaceRotation(Map<String, EnumMap<Direction, Integer>> rotations,
                                        String partName,
                                        Direction direction,
                                        int degrees) {
        // A part that was never initialized gets a row containing only this direction, with no
        // zero defaults.
        rotations.computeIfAbsent(partName, ignored -> new EnumMap<>(Direction.class)).put(direction, degrees);
    }

    /**
     * Classifies a polygon by its dominant normal axis, testing Y, then Z, then X against 0.5; a
     * normal with no component above 0.5 falls back to WEST.
     */
    private static Direction directionFromNormal(Vector3fc normal) {
        float x = normal.x();
        float y = normal.y();
        float z = normal.z();

        if (y > 0.5F) {
            return Direction.UP;
        }
        if (y < -0.5F) {
            return Direction.DOWN;
        }
        if (z > 0.5F) {
            return Direction.SOUTH;
        }
        if (z < -0.5F) {
            return Direction.NORTH;
        }
        if (x > 0.5F) {
            return Direction.EAST;
        }
        return Direction.WEST;
    }

    static Field getModelPartField(String name) {
        try {
            // The private field is opened once at class load. A failure is rethrown as
            // ExceptionInInitializerError, so the class cannot be used.
            Field field = ModelPart.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Tries the texture entries in file order, and within each entry: relative_path beside the
     * model, then a search by that file name, then name plus ".png" beside the model, then a
     * search by that name, then an embedded data URL. The first hit wins. After all entries, a PNG
     * with the model's stem beside the model is tried; null means the model is skipped.
     */
    private static TextureData resolveTexture(Path modelPath, JsonObject root) {
        for (JsonElement textureElement : getArray(root, "textures")) {
            JsonObject texture = textureElement.getAsJsonObject();
            String relativePath = getString(texture, "relative_path", "");
            if (!relativePath.isBlank()) {
                // normalize removes "." and ".." segments before the existence check.
                Path resolved = modelPath.getParent().resolve(relativePath).normalize();
                if (Files.isRegularFile(resolved)) {
                    ArmorOverride.LOGGER.info("Using external texture '{}' for {}", resolved, modelPath.getFileName());
                    return new TextureData(null, resolved);
                }

                // Only the last path segment is kept, so a texture that moved within the model
                // folder tree can still be found.
                Path discovered = findTextureByFileName(modelPath.getParent(), Path.of(relativePath).getFileName().toString());
                if (discovered != null) {
                    ArmorOverride.LOGGER.info("Using discovered texture '{}' for {}", discovered, modelPath.getFileName());
                    return new TextureData(null, discovered);
                }
            }

            String name = getString(texture, "name", "");
            if (!name.isBlank()) {
                // Example: "armor" resolves to armor.png, and "armor.png" is used as given.
                Path sameFolder = modelPath.getParent().resolve(name.endsWith(".png") ? name : name + ".png");
                if (Files.isRegularFile(sameFolder)) {
                    ArmorOverride.LOGGER.info("Using sibling texture '{}' for {}", sameFolder, modelPath.getFileName());
                    return new TextureData(null, sameFolder);
                }

                String fileName = name.endsWith(".png") ? name : name + ".png";
                Path discovered = findTextureByFileName(modelPath.getParent(), fileName);
                if (discovered != null) {
                    ArmorOverride.LOGGER.info("Using discovered texture '{}' for {}", discovered, modelPath.getFileName());
                    return new TextureData(null, discovered);
                }
            }

            String source = getString(texture, "source", "");
            // The data URL is kept as text and decoded only when the texture is first registered.
            if (source.startsWith("data:image")) {
                ArmorOverride.LOGGER.info("Using embedded texture data for {}", modelPath.getFileName());
                return new TextureData(source, null);
            }
        }

        Path sameName = modelPath.resolveSibling(stripExtension(modelPath.getFileName().toString()) + ".png");
        if (Files.isRegularFile(sameName)) {
            ArmorOverride.LOGGER.info("Using same-name texture '{}' for {}", sameName, modelPath.getFileName());
            return new TextureData(null, sameName);
        }
        return null;
    }

    /**
     * Searches the folder and up to three levels below it, comparing file names without regard to
     * case. findFirst takes the first match in walk order, which depends on the file system. Walk
     * errors are logged and treated as not found.
     */
    private static Path findTextureByFileName(Path searchRoot, String fileName) {
        try (Stream<Path> paths = Files.walk(searchRoot, 3)) {
            return paths.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().equalsIgnoreCase(fileName))
                    .findFirst()
                    .orElse(null);
        } catch (IOException exception) {
            ArmorOverride.LOGGER.warn("Failed searching for texture '{}' under {}", fileName, searchRoot, exception);
            return null;
        }
    }

    private static JsonArray getArray(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // A missing or non-array value gives a new empty array, so callers can loop without null
        // checks.
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static float[] readVector(JsonObject object, String key) {
        JsonArray array = getArray(object, key);
        // A vector with fewer than three numbers reads as all zeros; extra values are ignored.
        if (array.size() < 3) {
            return new float[]{0.0F, 0.0F, 0.0F};
        }
        return new float[]{
                array.get(0).getAsFloat(),
                array.get(1).getAsFloat(),
                array.get(2).getAsFloat()
        };
    }

    private static float[] readUvOffset(JsonObject object) {
        JsonArray array = getArray(object, "uv_offset");
        // Fewer than two values read as (0, 0), which placeholderTexOffs then turns into (1, 1).
        if (array.size() < 2) {
            return new float[]{0.0F, 0.0F};
        }
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat()};
    }

    private static String getString(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        // A JSON null is treated like a missing key; a non-primitive value makes getAsString
        // throw, and load catches it.
        return element == null || element.isJsonNull() ? fallback : element.getAsString();
    }

    private static int getInt(JsonObject object, String key, int fallback) {
        // The null check exists for the optional resolution object.
        if (object == null) {
            return fallback;
        }

        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsInt();
    }

    private static float getFloat(JsonObject object, String key, float fallback) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsFloat();
    }

    private static boolean getBoolean(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
    }

    private static String stripExtension(String fileName) {
        // Only the last extension is removed: "a.b.bbmodel" becomes "a.b", and a name without a
        // dot is unchanged.
        int extensionStart = fileName.lastIndexOf('.');
        return extensionStart >= 0 ? fileName.substring(0, extensionStart) : fileName;
    }

    private static String sanitizePartName(String input) {
        // Each run of other characters becomes a single underscore: "Left Arm!" becomes
        // "left_arm_".
        return input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_");
    }

    private static String uniqueChildName(String baseName, JsonObject source) {
        // The suffix is the hash of the whole JSON text of the node; Math.abs leaves
        // Integer.MIN_VALUE negative, so in that case the suffix carries a minus sign.
        return baseName + "_" + Math.abs(source.toString().hashCode());
    }

    /**
     * Per-group walk state passed to children. The pivot is fixed at construction, while name and
     * rotationPart are set right after creation in buildOutlinerNode.
     */
    private static final class GroupContext {
        private final float[] transformedOrigin;
        private String name;
        private String rotationPart;

        private GroupContext(float[] transformedOrigin) {
            this.transformedOrigin = transformedOrigin;
        }

        private float[] transformedOrigin() {
            return transformedOrigin;
        }

        private String name() {
            return name;
        }

        private String rotationPart() {
            return rotationPart;
        }
    }

    /**
     * faceUvs is keyed by baked polygon direction, not by Blockbench face name.
     */
    private record CubeUvOverride(EnumMap<Direction, float[]> faceUvs,
                                  int textureWidth,
                                  int textureHeight,
                                  boolean mirror,
                                  String rotationPart) {
    }

    /**
     * Keeps the unbaked mesh so that each createModel call bakes a fresh part tree. Polygon
     * replacement on one instance then never touches another. The texture id is filled in lazily.
     */
    public static final class LoadedArmorModel {
        private final String modelName;
        private final MeshDefinition mesh;
        private final Map<String, CubeUvOverride> uvOverrides;
        private final int textureWidth;
        private final int textureHeight;
        private final TextureData textureData;
        private final Path sourcePath;
        private Identifier textureId;

        public LoadedArmorModel(String modelName,
                                MeshDefinition mesh,
                                Map<String, CubeUvOverride> uvOverrides,
                                int textureWidth,
                                int textureHeight,
                                TextureData textureData,
                                Path sourcePath) {
            this.modelName = modelName;
            this.mesh = mesh;
            // Map.copyOf copies the map but shares the EnumMaps and arrays inside each override.
            this.uvOverrides = Map.copyOf(uvOverrides);
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
            this.textureData = textureData;
            this.sourcePath = sourcePath;
        }

        public String modelName() {
            return modelName;
        }

        public BlockbenchHumanoidArmorModel createModel() {
            // Each call bakes again and reapplies the overrides; an IllegalStateException from
            // applyUvOverrides reaches the caller here.
            ModelPart bakedRoot = mesh.getRoot().bake(textureWidth, textureHeight);
            applyUvOverrides(bakedRoot, uvOverrides);
            return new BlockbenchHumanoidArmorModel(bakedRoot);
        }

        public Identifier textureId() {
            // Registration needs the running Minecraft client. If it throws, the field stays null
            // and the next call tries again.
            if (textureId == null) {
                textureId = textureData.register(sourcePath);
            }
            return textureId;
        }
    }

    /**
     * resolveTexture always sets exactly one of the two components, either the data URL or the
     * file path.
     */
    private record TextureData(String inlineDataUrl, Path filePath) {
        private Identifier register(Path sourcePath) {
            // The id comes from the lowercase model stem, matching the model's key in loadAll.
            Identifier textureId = ArmorOverride.id("generated/" + stripExtension(sourcePath.getFileName().toString()).toLowerCase(Locale.ROOT));
            try (InputStream inputStream = openStream()) {
                // The stream is closed by try-with-resources once the image has been read.
                NativeImage nativeImage = NativeImage.read(inputStream);
                Minecraft.getInstance().getTextureManager().register(textureId, new DynamicTexture(() -> textureId.toString(), nativeImage));
                return textureId;
            } catch (IOException exception) {
                throw new IllegalStateException("Failed to register texture for " + sourcePath, exception);
            }
        }

        private InputStream openStream() throws IOException {
            if (inlineDataUrl != null) {
                // Everything up to the first comma is the data URL header; with no comma, indexOf
                // returns -1 and the whole string is decoded.
                int separatorIndex = inlineDataUrl.indexOf(',');
                byte[] bytes = Base64.getDecoder().decode(inlineDataUrl.substring(separatorIndex + 1));
                return new ByteArrayInputStream(bytes);
            }
            return Files.newInputStream(filePath);
        }
    }
}
