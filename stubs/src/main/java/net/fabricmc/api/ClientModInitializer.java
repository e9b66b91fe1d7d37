// Stand-in for Fabric Loader's client entrypoint type: the launcher calls onInitializeClient() on each client entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
