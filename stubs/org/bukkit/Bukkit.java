// Stand-in for the server's Bukkit, not the server itself: only what the senders use; the online players are a list that a caller fills.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public final class Bukkit {

    private static final List<Player> onlinePlayers = new ArrayList<>();

    private Bukkit() {
    }

    public static List<Player> getOnlinePlayers() {
        return onlinePlayers;
    }
}
