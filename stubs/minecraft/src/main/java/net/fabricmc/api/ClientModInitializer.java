// Stand-in for Fabric API's ClientModInitializer: the "client" entrypoint interface.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
