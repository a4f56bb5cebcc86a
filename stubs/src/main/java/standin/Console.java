// Stand-in for the person at Minecraft's keyboard and mouse: the host's typed actions, one per line (see README),
// each run against the game; what the mod or the host refuses is reported, not thrown.
package standin;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.events.Event;
import net.mehvahdjukaar.vista.common.cassette.ITvCassette;
import net.mehvahdjukaar.vista.common.tv.TVBlock;
import net.mehvahdjukaar.vista.common.tv.TVBlockEntity;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.BundleTooltip;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Console {
    private final Game game;
    private boolean muted;

    public Console(Game game) {
        this.game = game;
    }

    /** Runs one typed action; blank lines and lines starting with # are skipped. */
    public void run(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        game.out.println("> " + trimmed);
        try {
            perform(trimmed.split("\\s+"), trimmed);
        } catch (Exception e) {
            game.out.println("refused: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    private void perform(String[] a, String line) throws Exception {
        Inventory inventory = game.serverPlayer.getInventory();
        switch (a[0]) {
            case "scene" -> {
                try (InputStream in = Files.newInputStream(Path.of(a[1]))) {
                    game.scene = NativeImage.read(in);
                }
            }
            case "give" -> {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[1]));
                if (item == null) {
                    throw new IllegalArgumentException("unknown item " + a[1]);
                }
                give(new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1));
            }
            case "creative" -> {
                List<ItemStack> tab = game.loader.toolsAndUtilities;
                if (a.length > 1) {
                    give(tab.get(Integer.parseInt(a[1])).copy());
                } else {
                    for (int i = 0; i < tab.size(); i++) {
                        game.out.println(i + ": " + Game.describe(tab.get(i)));
                    }
                }
            }
            case "select" -> {
                int slot = Integer.parseInt(a[1]);
                if (slot < 0 || slot > 8) {
                    throw new IllegalArgumentException("the hotbar has slots 0 to 8");
                }
                inventory.selected = slot;
            }
            case "click" -> click(Integer.parseInt(a[1]), a[2].equals("right"));
            case "swap" -> {
                ItemStack main = inventory.getSelected();
                // Swaps the hands directly on the server, unlike Minecraft with NeoForge, whose
                // server first fires LivingSwapItemsEvent.Hands, which can cancel or change the
                // swap.
                inventory.setItem(inventory.selected, inventory.getItem(Inventory.SLOT_OFFHAND));
                inventory.setItem(Inventory.SLOT_OFFHAND, main);
            }
            case "key" -> {
                if (a[1].equalsIgnoreCase("F5")) {
                    CameraType[] types = CameraType.values();
                    game.client.options.setCameraType(types[(game.client.options.getCameraType().ordinal() + 1) % types.length]);
                } else {
                    KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(switch (a[1].toUpperCase(Locale.ROOT)) {
                        case "R" -> GLFW.GLFW_KEY_R;
                        case "M" -> GLFW.GLFW_KEY_M;
                        default -> throw new IllegalArgumentException("no key mapping on " + a[1]);
                    }));
                }
            }
            case "scroll" -> game.client.mouseHandler.onScroll(0L, 0.0D, Double.parseDouble(a[1]));
            case "tick" -> game.advance(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "tooltip" -> tooltip(clientInventory().getItem(Integer.parseInt(a[1])));
            case "sound" -> {
                ResourceLocation id = ResourceLocation.parse(a[1]);
                float volume = a.length > 5 ? Float.parseFloat(a[5]) : 1.0F;
                float pitch = a.length > 6 ? Float.parseFloat(a[6]) : 1.0F;
                Vec3 at = Game.vec(a[2], a[3], a[4]);
                game.client.getSoundManager().play(new SimpleSoundInstance(id, new Sound(id, 16), SoundSource.BLOCKS,
                        volume, pitch, at.x, at.y, at.z));
            }
            case "voice" -> {
                List<Event> frames = new ArrayList<>();
                VoicechatClientApi api = Voice.api(game.gameDirectory, muted);
                Voice.frames(Path.of(a[1])).forEach(frame -> frames.add(new Voice.Microphone(frame, api)));
                game.queueVoice(frames);
            }
            case "hear" -> {
                Vec3 at = Game.vec(a[2], a[3], a[4]);
                List<Event> frames = new ArrayList<>();
                VoicechatClientApi api = Voice.api(game.gameDirectory, muted);
                Voice.frames(Path.of(a[1])).forEach(frame -> frames.add(new Voice.Heard(frame, api,
                        new Voice.At(at.x, at.y, at.z), Float.parseFloat(a[5]))));
                game.queueVoice(frames);
            }
            case "mute" -> muted = a[1].equals("on");
            case "command" -> game.loader.clientCommands.execute(line.substring("command".length()).strip(), new CommandSourceStack());
            case "tv" -> tv(a);
            case "screenshot" -> {
                if (game.lastFrame == null) {
                    throw new IllegalStateException("nothing rendered yet: tick first");
                }
                game.lastFrame.writeToFile(Path.of(a[1]));
                game.out.println("saved " + a[1]);
            }
            case "status" -> status();
            case "relog" -> {
                game.logout();
                game.login();
            }
            case "stop" -> game.stop();
            default -> throw new IllegalArgumentException("unknown action " + a[0]);
        }
        game.syncInventory();
    }

    private Inventory clientInventory() {
        if (game.client.player == null) {
            throw new IllegalStateException("not logged in");
        }
        return game.client.player.getInventory();
    }

    private void give(ItemStack stack) {
        String description = Game.describe(stack);
        if (!game.serverPlayer.getInventory().add(stack)) {
            throw new IllegalStateException("inventory full");
        }
        game.out.println("gave " + description);
    }

    /** A click on an inventory slot with the carried stack, as Minecraft's menu handles a pickup click. */
    private void click(int index, boolean right) {
        // The index is the inventory's own container index, with the hotbar at 0 to 8, not the
        // menu slot number that Minecraft's clicks carry, and the server inventory is changed
        // directly rather than through a click packet.
        Inventory inventory = game.serverPlayer.getInventory();
        if (index < 0 || index >= inventory.getContainerSize()) {
            throw new IllegalArgumentException("no slot " + index);
        }
        AbstractContainerMenu menu = game.serverPlayer.containerMenu;
        Slot slot = new Slot(inventory, index);
        ClickAction action = right ? ClickAction.SECONDARY : ClickAction.PRIMARY;
        ItemStack slotStack = slot.getItem();
        ItemStack carried = menu.getCarried();
        SlotAccess cursor = new SlotAccess() {
            @Override
            public ItemStack get() {
                return menu.getCarried();
            }

            @Override
            public boolean set(ItemStack stack) {
                menu.setCarried(stack);
                return true;
            }
        };
        // The item overrides are called directly, without NeoForge's ItemStackedOnOtherEvent,
        // which Minecraft's menu fires before them and which can take the click first.
        if (!carried.isEmpty() && carried.getItem().overrideStackedOnOther(carried, slot, action, game.serverPlayer)) {
            game.out.println("the carried item took the click");
        } else if (!slotStack.isEmpty() && slotStack.getItem().overrideOtherStackedOnMe(slotStack, carried, slot, action, game.serverPlayer, cursor)) {
            game.out.println("the slot's item took the click");
        } else if (slotStack.isEmpty()) {
            if (!carried.isEmpty()) {
                int moved = right ? 1 : Math.min(carried.getCount(), carried.getMaxStackSize());
                slot.set(carried.copyWithCount(moved));
                carried.shrink(moved);
            }
        } else if (carried.isEmpty()) {
            int taken = right ? (slotStack.getCount() + 1) / 2 : slotStack.getCount();
            menu.setCarried(slotStack.copyWithCount(taken));
            slotStack.shrink(taken);
        } else if (ItemStack.isSameItemSameComponents(slotStack, carried)) {
            int moved = Math.min(right ? 1 : carried.getCount(), slotStack.getMaxStackSize() - slotStack.getCount());
            slotStack.grow(Math.max(0, moved));
            carried.shrink(Math.max(0, moved));
        } else {
            // Swaps whatever the counts, unlike Minecraft's menu, which swaps only when the
            // carried stack fits the slot's stack limit and otherwise leaves both as they are.
            slot.set(carried);
            menu.setCarried(slotStack);
        }
        if (slot.getItem().isEmpty()) {
            slot.set(ItemStack.EMPTY);
        }
        if (menu.getCarried().isEmpty()) {
            menu.setCarried(ItemStack.EMPTY);
        }
        game.out.println("slot " + index + ": " + Game.describe(slot.getItem()) + " | carried: " + Game.describe(menu.getCarried()));
    }

    private void tooltip(ItemStack stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("the slot is empty");
        }
        List<Component> lines = new ArrayList<>();
        // Prints only the name, the item's own hover text and its tooltip image, with an empty
        // tooltip context, unlike ItemStack.getTooltipLines, which also lists component lines and
        // fires NeoForge's ItemTooltipEvent.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        game.out.println(stack.getHoverName().getString());
        lines.forEach(line -> game.out.println("  " + line.getString()));
        stack.getItem().getTooltipImage(stack).ifPresent(image -> {
            if (image instanceof BundleTooltip bundle) {
                bundle.contents().items().forEach(item -> game.out.println("  [bundle] " + Game.describe(item)));
            } else {
                game.out.println("  [image] " + image);
            }
        });
        if (stack.getItem() instanceof ITvCassette cassette) {
            game.out.println("  TV signal strength: " + cassette.getAnalogSignalStrengthInTv(stack));
        }
    }

    private void tv(String[] a) throws Exception {
        TVBlockEntity tv = game.tv;
        switch (a[1]) {
            case "insert" -> {
                int slot = Integer.parseInt(a[2]);
                ItemStack stack = clientInventory().getItem(slot);
                if (!(stack.getItem() instanceof ITvCassette)) {
                    throw new IllegalArgumentException("the TV only takes cassettes");
                }
                tv = game.placeTv();
                if (!tv.getDisplayedItem().isEmpty()) {
                    give(tv.getDisplayedItem());
                }
                game.serverPlayer.getInventory().getItem(slot).shrink(1);
                if (game.serverPlayer.getInventory().getItem(slot).isEmpty()) {
                    game.serverPlayer.getInventory().setItem(slot, ItemStack.EMPTY);
                }
                tv.setDisplayedItem(stack.copyWithCount(1));
                game.out.println("the TV shows " + Game.describe(tv.getDisplayedItem()));
            }
            case "eject" -> {
                requireTv(tv);
                if (tv.getDisplayedItem().isEmpty()) {
                    throw new IllegalStateException("the TV holds no cassette");
                }
                give(tv.getDisplayedItem());
                tv.setDisplayedItem(ItemStack.EMPTY);
            }
            case "pause" -> requireTv(tv).setPaused(true);
            case "play" -> requireTv(tv).setPaused(false);
            case "power" -> requireTv(tv).setBlockState(tv.getBlockState().setValue(TVBlock.POWER_STATE,
                    a[2].equals("on") ? TVBlock.PowerState.ON : TVBlock.PowerState.OFF));
            case "remove" -> {
                requireTv(tv).setRemoved();
                game.tv = null;
            }
            case "screenshot" -> {
                requireTv(tv);
                game.render();
                Game.TvScreen screen = game.lastTvScreen;
                if (screen == null) {
                    throw new IllegalStateException("the TV shows no picture (static)");
                }
                AbstractTexture texture = game.client.getTextureManager().getTexture(screen.texture());
                if (!(texture instanceof DynamicTexture dynamic)) {
                    throw new IllegalStateException("the TV's texture " + screen.texture() + " is not loaded");
                }
                dynamic.uploadedImage().writeToFile(Path.of(a[2]));
                game.out.println("saved " + a[2] + " (texture " + screen.texture() + ", overlay " + screen.overlay() + ")");
            }
            default -> throw new IllegalArgumentException("unknown tv action " + a[1]);
        }
    }

    private static TVBlockEntity requireTv(TVBlockEntity tv) {
        if (tv == null) {
            throw new IllegalStateException("there is no TV: tv insert SLOT places one");
        }
        return tv;
    }

    private void status() {
        LocalPlayer player = game.client.player;
        if (player == null) {
            throw new IllegalStateException("not logged in");
        }
        game.out.printf(Locale.ROOT, "camera: %s, fov: %.1f (modifier %.3f), scoping: %s%n", game.client.options.getCameraType(),
                game.client.options.fov * game.fovModifier, game.fovModifier, player.isScoping());
        game.out.println("arm pose: main " + PlayerRenderer.getArmPose(player, InteractionHand.MAIN_HAND)
                + ", off hand " + PlayerRenderer.getArmPose(player, InteractionHand.OFF_HAND));
        for (InteractionHand hand : InteractionHand.values()) {
            game.out.println((hand == InteractionHand.MAIN_HAND ? "main hand (slot " + player.getInventory().selected + "): " : "off hand: ")
                    + Game.describe(player.getItemInHand(hand)));
            player.getItemInHand(hand).getComponents().forEach((type, value) ->
                    game.out.println("  " + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type) + ": " + value));
        }
        TVBlockEntity tv = game.tv;
        game.out.println(tv == null ? "tv: none" : "tv: " + Game.describe(tv.getDisplayedItem()) + ", power "
                + tv.getBlockState().getValue(TVBlock.POWER_STATE) + (tv.isPaused() ? ", paused" : ", playing")
                + ", playback tick " + tv.getPlaybackTicks() + ", source " + tv.getVideoSource().getClass().getSimpleName());
        game.client.getSoundManager().engine().channels().executeOnChannels(channels ->
                channels.forEach(channel -> game.out.println("channel: " + channel.describe())));
    }
}
