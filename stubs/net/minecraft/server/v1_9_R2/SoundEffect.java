// Stand-in for the server's SoundEffect, not the server itself: only what the senders use.
package net.minecraft.server.v1_9_R2;

import java.util.HashMap;
import java.util.Map;

public class SoundEffect {

    /** The sound registry, holding a few sounds. */
    public static final Map<MinecraftKey, SoundEffect> a = new HashMap<>();

    static {
        for (String key : new String[] { "entity.player.levelup", "entity.experience_orb.pickup", "ui.button.click" }) {
            a.put(new MinecraftKey(key), new SoundEffect(new MinecraftKey(key)));
        }
    }

    private final MinecraftKey key;

    public SoundEffect(MinecraftKey key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return this.key.toString();
    }
}
