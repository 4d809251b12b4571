// Stand-in for the server's PlayerConnection, not the server itself: only what the senders use; it keeps what it is sent and handed.
package net.minecraft.server.v1_13_R1;

import java.util.ArrayList;
import java.util.List;

public class PlayerConnection {

    /** Every packet that the player was sent, in order. */
    public final List<Object> sent = new ArrayList<>();
    /** Every client command that this connection was handed, in order. */
    public final List<PacketPlayInClientCommand> commands = new ArrayList<>();

    public void sendPacket(Object packet) {
        this.sent.add(packet);
    }

    public void a(PacketPlayInClientCommand command) {
        this.commands.add(command);
    }
}
