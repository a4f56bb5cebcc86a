/*
 * Starts a separate host with the client OSD turned off and records into the off-hand camcorder.
 * It then checks that a screenshot taken during recording has no pixels of the OSD text colour or
 * the REC dot colour.
 */
package com.cysatia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CamcorderOsdOffTest {
    @Test
    void noOsdWhenTurnedOff() throws Exception {
        HostSession host = HostSession.start("client:display.show_osd=false");
        HostSession.writeScene(host.file("flat.png"), false, 0);
        String shot = host.file("shot.png").toString();
        host.run("scene " + host.file("flat.png"), "give vista_camcorders:camcorder", "give vista_camcorders:blank_cassette",
                "click 1 left", "click 0 right", "swap", "key R", "tick 3", "screenshot " + shot);
        assertEquals(true, CamcorderControlsTest.cam(host.game.serverPlayer.getOffhandItem()).recording());
        assertEquals(0, CamcorderControlsTest.pixels(shot, 0xF4F4F4) + CamcorderControlsTest.pixels(shot, 0xE23636));
    }
}
