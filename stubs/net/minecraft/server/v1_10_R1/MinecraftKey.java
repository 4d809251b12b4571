// Stand-in for the server's MinecraftKey, not the server itself: only what the senders use.
package net.minecraft.server.v1_10_R1;

public class MinecraftKey {

    private final String namespace;
    private final String path;

    /** Reads namespace:path; a key with no namespace is in minecraft. */
    public MinecraftKey(String key) {
        int colon = key.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : key.substring(0, colon);
        this.path = key.substring(colon + 1);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MinecraftKey && this.namespace.equals(((MinecraftKey) other).namespace)
                && this.path.equals(((MinecraftKey) other).path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
