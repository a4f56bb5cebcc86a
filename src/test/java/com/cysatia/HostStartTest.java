/*
 * Starts a host with default configs and checks what the mod registers: four items, two data
 * component types, the creative tab entries in order, four network payloads, two key mappings and
 * a client command. It also checks that the mixin agent is active with no failures and that the
 * sound manager implements the mod's accessor interface. Finally it checks the status output and
 * that the common config file was written to disk.
 */
package com.cysatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import standin.MixinAgent;

class HostStartTest {
    @Test
    void hostLoadsTheModAsNeoForgeDoes() throws Exception {
        HostSession host = HostSession.start();
        for (String item : List.of("camcorder", "blank_cassette", "recorded_cassette", "debug_cassette")) {
            assertNotNull(BuiltInRegistries.ITEM.get(CysaTia.id(item)), item);
        }
        assertNotNull(BuiltInRegistries.DATA_COMPONENT_TYPE.get(CysaTia.id("camcorder_data")));
        assertNotNull(BuiltInRegistries.DATA_COMPONENT_TYPE.get(CysaTia.id("recording_data")));

        List<ItemStack> tab = host.game.loader.toolsAndUtilities;
        assertEquals(List.of(CysaTia.CAMCORDER.get(), CysaTia.BLANK_CASSETTE.get(), CysaTia.RECORDED_CASSETTE.get()),
                tab.stream().map(ItemStack::getItem).toList());
        // The third tab entry, the recorded cassette, carries custom model data 1. An ejected
        // recorded tape gets the same value in CamcorderControlsTest.
        assertEquals(1, tab.get(2).get(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA).value());

        // Set.copyOf makes this comparison ignore registration order. The key-mapping list below,
        // by contrast, must appear in exactly this order.
        assertEquals(Set.of(CysaTia.id("camcorder_control"), CysaTia.id("camcorder_recording"), CysaTia.id("tape_sync"),
                CysaTia.id("cassette_media_chunk")), Set.copyOf(PayloadRegistrar.registrations().keySet()));
        assertEquals(List.of("key.vista_camcorders.toggle_recording", "key.vista_camcorders.cycle_mode"),
                host.game.loader.keyMappings.stream().map(KeyMapping::getName).toList());
        assertTrue(host.game.loader.clientCommands.names().contains("camcorder_export"));

        assertTrue(MixinAgent.active());
        Object soundManager = host.game.client.getSoundManager();
        // The sound manager can be an instance of the accessor interface only if the mixin was
        // applied to its class.
        assertInstanceOf(com.cysatia.client.mixin.SoundManagerAccessor.class, soundManager);
        assertTrue(MixinAgent.failures().isEmpty(), MixinAgent.failures().toString());
        assertTrue(host.run("status").contains("off hand: empty"));
        assertTrue(host.file("config/vista_camcorders-common.toml").toFile().isFile());
    }
}
