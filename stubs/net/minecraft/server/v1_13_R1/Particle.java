// Stand-in for the server's Particle, not the server itself: only what the senders use.
package net.minecraft.server.v1_13_R1;

import java.util.HashMap;
import java.util.Map;

public class Particle<T> {

    /** The particle registry, holding a few particles. */
    public static final Map<MinecraftKey, Particle<?>> REGISTRY = new HashMap<>();

    static {
        for (String key : new String[] { "flame", "heart", "crit" }) {
            REGISTRY.put(new MinecraftKey(key), new ParticleType(new MinecraftKey(key)));
        }
    }

    private final MinecraftKey key;

    public Particle(MinecraftKey key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return this.key.toString();
    }
}
