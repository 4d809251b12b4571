// Stand-in for the server's BossBattle, not the server itself: only what the senders use.
package net.minecraft.server.v1_9_R2;

public abstract class BossBattle {

    public ChatComponentText title;
    protected float progress;

    public enum BarColor {
        PINK
    }

    public enum BarStyle {
        PROGRESS
    }
}
