// Stand-in for the server's BossBattleServer, not the server itself: only what the senders use.
package net.minecraft.server.v1_14_R1;

public class BossBattleServer extends BossBattle {

    public BossBattleServer(ChatComponentText title, BarColor color, BarStyle style) {
        this.title = title;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void a(ChatComponentText title) {
        this.title = title;
    }
}
