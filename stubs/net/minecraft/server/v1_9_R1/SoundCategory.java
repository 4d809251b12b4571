// Stand-in for the server's SoundCategory, not the server itself: only what the senders use.
package net.minecraft.server.v1_9_R1;

public enum SoundCategory {
    VOICE
}
