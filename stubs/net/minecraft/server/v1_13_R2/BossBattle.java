// Stand-in for the server's BossBattle, not the server itself: only what the senders use.
package net.minecraft.server.v1_13_R2;

public abstract class BossBattle {

    protected ChatComponentText title;
    protected float progress;

    public enum BarColor {
        PINK
    }

    public enum BarStyle {
        PROGRESS
    }
}
