// Stand-in for FML (NeoForge 21.1) net.neoforged.fml.ModContainer: a loaded mod and its event bus.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

public abstract class ModContainer {
    public abstract IEventBus getEventBus();
}
