// Stand-in for the server's PacketPlayOutWorldParticles, not the server itself: only what the senders use.
package net.minecraft.server.v1_13_R2;

public class PacketPlayOutWorldParticles {

    private float a;
    private float b;
    private float c;
    private float d;
    private float e;
    private float f;
    private float g;
    private int h;
    private boolean i;
    private Particle<?> j;
}
