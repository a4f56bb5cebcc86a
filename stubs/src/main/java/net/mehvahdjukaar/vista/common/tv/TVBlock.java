// Stand-in for Vista's net.mehvahdjukaar.vista.common.tv.TVBlock: the TV block and its power state property.
package net.mehvahdjukaar.vista.common.tv;

import net.minecraft.world.level.block.state.properties.Property;

public class TVBlock {
    public static final Property<PowerState> POWER_STATE = new Property<>("power_state", PowerState.OFF);

    public enum PowerState {
        OFF,
        ON;

        public boolean isOn() {
            return this == ON;
        }
    }
}
