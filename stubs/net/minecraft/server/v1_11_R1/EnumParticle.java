// Stand-in for the server's EnumParticle, not the server itself: only what the senders use.
package net.minecraft.server.v1_11_R1;

public enum EnumParticle {
    FLAME, HEART, CRIT
}
