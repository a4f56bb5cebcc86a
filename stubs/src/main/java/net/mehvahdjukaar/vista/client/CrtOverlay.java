// Stand-in for Vista's net.mehvahdjukaar.vista.client.CrtOverlay: what a TV draws over its picture.
package net.mehvahdjukaar.vista.client;

public enum CrtOverlay {
    NONE,
    PAUSE
}
