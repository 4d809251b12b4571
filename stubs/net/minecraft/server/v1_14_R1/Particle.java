// Stand-in for the server's Particle, not the server itself: only what the senders use.
package net.minecraft.server.v1_14_R1;

public class Particle<T> {

    private final MinecraftKey key;

    public Particle(MinecraftKey key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return this.key.toString();
    }
}
