// Stand-in for NeoForge's ServerStoppedEvent.
package net.neoforged.neoforge.event.server;

/**
 * Carries no server, unlike NeoForge's, which gives it through getServer.
 */
public class ServerStoppedEvent extends net.neoforged.bus.api.Event {
}
