// Stand-in for the server's SoundEffect, not the server itself: only what the senders use.
package net.minecraft.server.v1_14_R1;

public class SoundEffect {

    private final MinecraftKey key;

    public SoundEffect(MinecraftKey key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return this.key.toString();
    }
}
