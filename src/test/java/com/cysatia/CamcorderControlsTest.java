/*
 * Drives the camcorder through typed console actions in one shared host, then checks inventory
 * slots, item components, printed messages and the pixels of saved screenshots. The host is
 * configured with SP at 24 fps for 10 s and EP at 20 fps for 300 s. The host, the two-colour scene
 * and the screenshot path are set up once in start. Before each test, emptyInventory clears every
 * slot and the carried stack, so items never leak between tests, although the camera and the scene
 * carry over. The helpers read the server-side stacks and count exact colours in PNG files.
 */
package com.cysatia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The camcorder's controls played in the host, with non-default recording configs. */
class CamcorderControlsTest {
    static HostSession host;
    static String shot;

    @BeforeAll
    static void start() throws Exception {
        // Config lines are written before the game is built, so they are read at startup. Maximum
        // ticks are seconds times 20: SP gets 200 ticks and EP gets 6000, as the assertions below
        // expect.
        host = HostSession.start("common:recording.sp_fps=24", "common:recording.sp_max_seconds=10",
                "common:recording.ep_fps=20", "common:recording.ep_max_seconds=300");
        HostSession.writeScene(host.file("flat.png"), false, 0);
        shot = host.file("shot.png").toString();
        host.run("scene " + host.file("flat.png"));
    }

    @BeforeEach
    void emptyInventory() {
        // Slots 0 through 40 take in the whole player inventory, including slot 40, which is the
        // off hand that "swap" moves the camcorder into. The ticks after the clearing run before
        // each test's own actions.
        for (int i = 0; i <= 40; i++) host.game.serverPlayer.getInventory().setItem(i, ItemStack.EMPTY);
        host.game.serverPlayer.containerMenu.setCarried(ItemStack.EMPTY);
        host.run("tick 7");
    }

    static ItemStack slot(int i) {
        return host.game.serverPlayer.getInventory().getItem(i);
    }

    static ItemStack carried() {
        return host.game.serverPlayer.containerMenu.getCarried();
    }

    static CamcorderData cam(ItemStack stack) {
        return stack.get(CysaTia.CAMCORDER_DATA.get());
    }

    static void has(String out, String... texts) {
        // Each text is checked as a substring of the output. On failure the whole output is
        // printed, so the message shows what was actually there.
        for (String text : texts) assertTrue(out.contains(text), text + " not in:\n" + out);
    }

    /** Pixels of the given colour in the saved screenshot. */
    static int pixels(String png, int rgb) throws Exception {
        // Only the low 24 bits are compared, so the alpha of the read pixel never matters. The
        // count covers the whole image.
        BufferedImage image = javax.imageio.ImageIO.read(Path.of(png).toFile());
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    @Test
    void cassetteGoesInAndOut() {
        host.run("give vista_camcorders:camcorder", "give vista_camcorders:blank_cassette 3");
        // The camcorder goes into slot 0 and the three cassettes into slot 1. Picking the stack up
        // and right-clicking the camcorder loads one tape, which leaves two carried.
        has(host.run("click 1 left", "click 0 right"), "the slot's item took the click", "carried: 2x vista_camcorders:blank_cassette");
        RecordingData tape = cam(slot(0)).loadedTape();
        // A fresh tape takes its settings from the SP config: 24 fps and 200 maximum ticks, with
        // both counters at zero and an empty list.
        assertEquals(new RecordingData(tape.id(), RecordingMode.SP, 0, 0, java.util.List.of(), 24, 200), tape);

        // With a tape already loaded, right-clicking swaps the stacks instead. The camcorder ends
        // up carried, and the two cassettes end up in slot 0.
        assertFalse(host.run("click 0 right").contains("took the click"), "a second tape went in");
        assertEquals(tape, cam(carried()).loadedTape());
        assertEquals(2, slot(0).getCount());

        // The camcorder is put down in slot 3. Right-clicking it with an empty hand ejects the
        // tape. The tape has no recorded time, so it comes out as a blank cassette.
        host.run("click 3 left", "click 3 right");
        assertTrue(carried().is(CysaTia.BLANK_CASSETTE.get()), "unrecorded tape ejects as a blank cassette");
        assertFalse(cam(slot(3)).hasLoadedTape());
        // These actions load the blank tape again, move the camcorder into the off hand (slot 40)
        // and record for about six ticks.
        host.run("click 3 right", "click 3 left", "click 40 left", "key R", "tick 6", "key R", "tick 2");
        tape = cam(slot(40)).loadedTape();
        assertTrue(tape.durationTicks() > 0);

        // Ejecting a tape that has recorded time turns it into a recorded cassette. It keeps the
        // same RecordingData and carries custom model data 1.
        host.run("click 40 right");
        assertTrue(carried().is(CysaTia.RECORDED_CASSETTE.get()));
        assertEquals(tape, carried().get(CysaTia.RECORDING_DATA.get()));
        assertEquals(1, carried().get(DataComponents.CUSTOM_MODEL_DATA).value());
        assertFalse(cam(slot(40)).hasLoadedTape());

        // The recorded cassette is put into slot 2 and the camcorder is picked up. Right-clicking
        // slot 2 with the camcorder carried loads the cassette from that slot.
        has(host.run("click 2 left", "click 40 left", "click 2 right"), "the carried item took the click");
        assertTrue(slot(2).isEmpty());
        assertEquals(tape, cam(carried()).loadedTape());
    }

    @Test
    void viewfinderZoomsInFirstPersonAndShowsTheOsd() throws Exception {
        host.run("give vista_camcorders:camcorder");
        String out = host.run("key F5", "swap", "tick 2", "status", "screenshot " + shot);
        // In first person, with the camcorder in the off hand, the FOV modifier is 0.556. Since 70
        // × 0.556 ≈ 38.9, the printed fov matches.
        has(out, "camera: FIRST_PERSON, fov: 38.9 (modifier 0.556), scoping: false", "off hand SPYGLASS");
        assertTrue(cam(slot(40)).viewfinderOpen());
        // 0xF4F4F4 is the OSD text colour and 0xE23636 is the REC dot colour.
        // RecordingPipelineTest uses the same two colours in ABGR form.
        assertTrue(pixels(shot, 0xF4F4F4) > 200, "white OSD text");
        assertEquals(0, pixels(shot, 0xE23636), "REC dot while not recording");

        // While the viewfinder is open, the scroll wheel zooms instead of changing the hotbar
        // selection. Three steps move the modifier from 0.556 to 0.444.
        host.game.client.mouseHandler.onScroll(0L, 0, 3);
        assertEquals(0, host.game.client.player.getInventory().selected, "the wheel moved the hotbar");
        has(host.run("tick 1", "status"), "modifier 0.444");

        // Swapping the camcorder out of the off hand brings back third person at the unmodified 70
        // fov. Swapping it back returns to the starting zoom of 0.556, not the scrolled one.
        has(host.run("swap", "tick 2", "status"), "camera: THIRD_PERSON_BACK, fov: 70.0 (modifier 1.000)", "off hand EMPTY");
        has(host.run("swap", "tick 2", "status"), "camera: FIRST_PERSON, fov: 38.9 (modifier 0.556)");
    }

    @Test
    void modeSwitchesWithConfiguredValuesUntilATapeIsIn() {
        host.run("give vista_camcorders:camcorder", "swap", "tick 2");
        // Three presses from the default SP go EP, SP, EP, so EP is selected when the tape is
        // loaded. Both printed mode lines must appear somewhere in the output.
        has(host.run("key M", "tick 2", "key M", "tick 2", "key M", "tick 2"),
                "Mode: EP 400x400, 20 fps, 300 s per cassette", "Mode: SP 400x400, 24 fps, 10 s per cassette");
        host.run("give vista_camcorders:blank_cassette", "click 0 left", "click 40 right");
        RecordingData tape = cam(slot(40)).loadedTape();
        assertEquals(RecordingMode.EP, tape.mode());
        assertEquals(20, tape.frameRate());
        // 6000 ticks is 300 s at 20 ticks per second.
        assertEquals(6000, tape.maxTicks());

        // Once a tape is loaded, the camcorder's mode is locked to the tape's mode.
        has(host.run("key M", "tick 2"), "Eject the cassette to change the mode");
        assertEquals(RecordingMode.EP, cam(slot(40)).mode());

        // A short EP recording is made, ejected and tooltipped from slot 0. The tooltip shows 20
        // fps and signal strength 8. The duration is only checked up to its whole seconds.
        has(host.run("key R", "tick 4", "key R", "tick 2", "click 40 right", "click 0 left", "tooltip 0"),
                "Mode: EP\n  Resolution: 400x400 at 20 fps\n  Duration: 0.", "TV signal strength: 8");
    }

    @Test
    void recordingStartsReportsAndStops() throws Exception {
        host.run("give vista_camcorders:camcorder", "swap");
        // Starting a recording without a cassette is refused with a message.
        has(host.run("tick 2", "key R", "tick 2"), "No cassette loaded");
        host.run("give vista_camcorders:blank_cassette", "click 0 left", "click 40 right");
        // Both the starting report of 10.0 s and a later 9.0 s report must appear during the 22
        // ticks.
        has(host.run("key R", "tick 22"), "REC SP 400x400, 24 fps, 10.0 s left", "9.0 s left");

        // A recording camcorder keeps its tape, so the click picks up the camcorder, which is
        // still recording.
        assertFalse(host.run("click 40 right").contains("took the click"), "ejected while recording");
        assertTrue(cam(carried()).recording() && cam(carried()).hasLoadedTape());
        // Once it is back in the off hand, the recording camcorder draws the red REC dot on
        // screen.
        host.run("click 40 left", "screenshot " + shot);
        assertTrue(pixels(shot, 0xE23636) > 20, "red REC dot");

        // The used and remaining times add up to the tape length: 1.1 s + 8.9 s = 10 s.
        has(host.run("key R", "tick 2"), "Recording stopped: 1.1 s used, 8.9 s left");
        assertFalse(cam(slot(40)).recording());

        // Swapping a recording camcorder out of the off hand does not stop it at once. After five
        // ticks it is still recording, and one tick later both recording and the viewfinder are
        // off.
        host.run("key R", "tick 2", "swap", "tick 5");
        assertTrue(cam(slot(0)).recording(), "stopped within the grace ticks");
        host.run("tick 1");
        assertFalse(cam(slot(0)).recording() || cam(slot(0)).viewfinderOpen());
    }

    @Test
    void fullTapeStopsAndTooltipsTellTheTapes() {
        host.run("give vista_camcorders:camcorder", "swap", "give vista_camcorders:blank_cassette", "click 0 left", "click 40 right");
        // 202 ticks run past the 200-tick tape, so recording stops on its own with the tape
        // exactly full.
        has(host.run("key R", "tick 202"), "Tape full: recording stopped at 10.0 s (0.0 s left)");
        assertEquals(200, cam(slot(40)).usedTicks());
        // Pressing R on a full tape refuses to start a recording and draws no REC.
        String out = host.run("key R", "tick 2");
        has(out, "The tape is full");
        assertFalse(out.contains("REC") || cam(slot(40)).recording());

        // The camcorder tooltip lists the used and remaining tape time, and lists the loaded tape
        // as one bundle-style content line.
        has(host.run("tooltip 40"), "SP 400x400, 24 fps, 10 s\n  Tape: 10.0 s used, 0.0 s left\n  [bundle] 1x vista_camcorders:recorded_cassette");
        has(host.run("click 40 right", "click 0 left", "tooltip 0", "tooltip 40"),
                "Mode: SP\n  Resolution: 400x400 at 24 fps\n  Duration: 10.0 s\n  TV signal strength: 15",
                "Camcorder\n  SP 400x400, 24 fps, 10 s\n  No tape\n");
        // The regex cuts away everything printed before the tooltip action, so the whole tooltip
        // of slot 1 after switching to creative must match exactly.
        assertEquals("> tooltip 1\nRecorded Cassette\n  TV signal strength: 1\n", host.run("creative 2", "tooltip 1").replaceAll("(?s).*(?=> tooltip)", ""));
        has(host.run("give vista_camcorders:debug_cassette", "tooltip 2"), "Debug Cassette\n  TV signal strength: 15");
    }
}
