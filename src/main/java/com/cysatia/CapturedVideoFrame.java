/*
 * Holds one captured video frame: its tick, width, height and pixel values.
 */
package com.cysatia;

public record CapturedVideoFrame(int tick, int width, int height, int[] pixels) {
}
