// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.state.BlockState: property values and map colour.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

import java.util.HashMap;
import java.util.Map;

public class BlockState {
    public static final BlockState AIR = new BlockState(MapColor.NONE);

    private final MapColor mapColor;
    private final Map<Property<?>, Object> values = new HashMap<>();

    public BlockState(MapColor mapColor) {
        this.mapColor = mapColor;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        // An unset property gives its default here; Minecraft throws for a property the block does
        // not define.
        return (T) values.getOrDefault(property, property.defaultValue());
    }

    public <T> BlockState setValue(Property<T> property, T value) {
        BlockState next = new BlockState(mapColor);
        next.values.putAll(values);
        next.values.put(property, value);
        return next;
    }

    public MapColor getMapColor(Level level, BlockPos pos) {
        return mapColor;
    }
}
