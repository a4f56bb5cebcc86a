// Stand-in for FML (NeoForge 21.1) net.neoforged.fml.ModContainer: a loaded mod and its event bus.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

public abstract class ModContainer {
    private final String modId;

    protected ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public abstract IEventBus getEventBus();
}
