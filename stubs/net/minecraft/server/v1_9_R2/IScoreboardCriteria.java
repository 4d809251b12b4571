// Stand-in for the server's IScoreboardCriteria, not the server itself: only what the senders use.
package net.minecraft.server.v1_9_R2;

public interface IScoreboardCriteria {

    public enum EnumScoreboardHealthDisplay {
        INTEGER
    }
}
