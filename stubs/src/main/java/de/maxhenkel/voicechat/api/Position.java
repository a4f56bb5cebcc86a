// Stand-in for the Simple Voice Chat API's de.maxhenkel.voicechat.api.Position.
package de.maxhenkel.voicechat.api;

public interface Position {
    double getX();

    double getY();

    double getZ();
}
