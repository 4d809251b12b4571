// Stand-in for the server's ScoreboardServer, not the server itself: only what the senders use.
package net.minecraft.server.v1_13_R1;

public class ScoreboardServer {

    public enum Action {
        CHANGE, REMOVE
    }
}
