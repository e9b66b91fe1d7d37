// Stand-in for Fabric Loader's API: the game directory comes from the standin.gameDir system property (the launcher
// sets it from --gameDir), else the current directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private FabricLoader() {
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getGameDir() {
		return Path.of(System.getProperty("standin.gameDir", ".")).toAbsolutePath().normalize();
	}
}
