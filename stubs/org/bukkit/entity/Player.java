// Stand-in for the server's Player, not the server itself: only what the senders use.
package org.bukkit.entity;

public interface Player {

    String getName();
}
