// Stand-in for the server's PacketPlayInClientCommand, not the server itself: only what the senders use.
package net.minecraft.server.v1_13_R1;

public class PacketPlayInClientCommand {

    private final EnumClientCommand command;

    public PacketPlayInClientCommand(EnumClientCommand command) {
        this.command = command;
    }

    public enum EnumClientCommand {
        PERFORM_RESPAWN
    }
}
