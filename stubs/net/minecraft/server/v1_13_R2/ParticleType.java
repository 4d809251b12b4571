// Stand-in for the server's ParticleType, not the server itself: only what the senders use.
package net.minecraft.server.v1_13_R2;

public class ParticleType extends Particle<ParticleType> {

    public ParticleType(MinecraftKey key) {
        super(key);
    }
}
