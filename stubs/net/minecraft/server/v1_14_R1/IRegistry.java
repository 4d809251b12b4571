// Stand-in for the server's IRegistry, not the server itself: only what the senders use; it holds a few particles and sounds.
package net.minecraft.server.v1_14_R1;

import java.util.HashMap;
import java.util.Map;

public final class IRegistry<T> {

    public static final IRegistry<Particle<?>> PARTICLE_TYPE = new IRegistry<>();
    public static final IRegistry<SoundEffect> SOUND_EVENT = new IRegistry<>();

    static {
        for (String key : new String[] { "flame", "heart", "crit" }) {
            PARTICLE_TYPE.entries.put(new MinecraftKey(key), new Particle<>(new MinecraftKey(key)));
        }
        for (String key : new String[] { "entity.player.levelup", "entity.experience_orb.pickup", "ui.button.click" }) {
            SOUND_EVENT.entries.put(new MinecraftKey(key), new SoundEffect(new MinecraftKey(key)));
        }
    }

    private final Map<MinecraftKey, T> entries = new HashMap<>();

    public T get(MinecraftKey key) {
        return this.entries.get(key);
    }
}
