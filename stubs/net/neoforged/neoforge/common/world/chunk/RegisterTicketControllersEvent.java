// Stand-in for NeoForge's RegisterTicketControllersEvent.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

public class RegisterTicketControllersEvent extends Event {
    private final List<TicketController> controllers = new ArrayList<>();

    public void register(final TicketController controller) {
        this.controllers.add(controller);
    }

    public List<TicketController> getControllers() {
        return this.controllers;
    }
}
