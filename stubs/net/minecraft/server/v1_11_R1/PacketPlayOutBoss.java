// Stand-in for the server's PacketPlayOutBoss, not the server itself: only what the senders use.
package net.minecraft.server.v1_11_R1;

public class PacketPlayOutBoss {

    private final Action action;
    private final ChatComponentText title;
    private final float progress;

    /** Keeps the bar's title and progress as they are now. */
    public PacketPlayOutBoss(Action action, BossBattle bar) {
        this.action = action;
        this.title = bar.title;
        this.progress = bar.progress;
    }

    public enum Action {
        ADD, REMOVE, UPDATE_PCT, UPDATE_NAME
    }
}
