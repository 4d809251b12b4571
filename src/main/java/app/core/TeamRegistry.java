package app.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * The teams that every sender shares: team name to its member players. A caller registers a team
 * by putting its name with an empty list; the team jobs add members to and remove them from it.
 */
public final class TeamRegistry {

    private static final TeamRegistry INSTANCE = new TeamRegistry();

    private final Map<String, List<Player>> teams = new HashMap<>();

    private TeamRegistry() {
    }

    public static TeamRegistry getInstance() {
        return INSTANCE;
    }

    public Map<String, List<Player>> getTeams() {
        return this.teams;
    }
}
