package com.norratia.android;

/**
 * One captured frame waiting to be encoded: the renderer that holds it and the index of its
 * framebuffer slot. The packet goes through the encoder thread's message queue and is handed
 * back to the renderer once the frame is encoded.
 */
final class EncodedPacket {
    final OffscreenGlRenderer receiver;
    /**
     * Index of the renderer's framebuffer slot, not pixel data. The slot stays taken until the
     * packet comes back.
     */
    final int payload;

    EncodedPacket(OffscreenGlRenderer receiver, int payload) {
        this.receiver = receiver;
        this.payload = payload;
    }
}
