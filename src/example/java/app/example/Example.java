/*
 * Runs every PacketSender job once against the server classes of one version and prints what each
 * online player's connection recorded. The single command-line argument picks a sender factory
 * from SENDERS, and newPlayer builds two players of that version by reflection. main registers RED
 * and BLUE in the shared TeamRegistry map before the team jobs run, and members prints that map
 * after each team change. describe renders each recorded client command and packet by reading its
 * instance fields through reflection.
 */
package app.example;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import app.core.TeamRegistry;
import app.core.effect.ParticleType2;
import app.core.effect.SoundType;
import app.core.packet.HudPacketSender;
import app.core.packet.NmsPacketSender;
import app.core.packet.NmsPacketSender2;
import app.core.packet.PacketSender;
import app.core.packet.PacketSenderV19R1;
import app.core.packet.PacketSenderV19R2;
import app.core.packet.PacketSenderV1_11;
import app.core.packet.PacketSenderV1_12;
import app.core.packet.PlayerPacketSender;

/**
 * A caller of the library on the stand-in server: it picks the sender for the version given as
 * its argument, puts two players online, registers two teams, calls every job once and prints
 * what each player's connection was handed.
 */
public final class Example {

    /**
     * Maps a server version package to a factory for its sender, and each get builds a new sender.
     * LinkedHashMap keeps insertion order, so the usage line lists versions in the order they are
     * put below.
     */
    private static final Map<String, Supplier<PacketSender>> SENDERS = new LinkedHashMap<>();

    static {
        SENDERS.put("v1_9_R1", PacketSenderV19R1::new);
        SENDERS.put("v1_9_R2", PacketSenderV19R2::new);
        SENDERS.put("v1_10_R1", NmsPacketSender::new);
        SENDERS.put("v1_11_R1", PacketSenderV1_11::new);
        SENDERS.put("v1_12_R1", PacketSenderV1_12::new);
        SENDERS.put("v1_13_R1", NmsPacketSender2::new);
        SENDERS.put("v1_13_R2", PlayerPacketSender::new);
        SENDERS.put("v1_14_R1", HudPacketSender::new);
    }

    public static void main(String[] args) throws Exception {
        // No argument or more than one becomes the empty string, which is never a key, so the
        // program prints the usage line and stops.
        String version = args.length == 1 ? args[0] : "";
        if (!SENDERS.containsKey(version)) {
            System.out.println("Give one server version: " + String.join(" ", SENDERS.keySet()));
            return;
        }
        PacketSender sender = SENDERS.get(version).get();
        Player alex = newPlayer(version, "Alex");
        Player sam = newPlayer(version, "Sam");
        // Both players go online here because the test expects addToTeam, switchTeam and
        // removeFromTeam to send to every online player, so Sam's team changes also reach Alex.
        Bukkit.getOnlinePlayers().addAll(Arrays.asList(alex, sam));
        Map<String, List<Player>> teams = TeamRegistry.getInstance().getTeams();
        // Teams must be put with empty lists before addToTeam runs; the test expects adding to a
        // name missing from this map to send nothing and change nothing.
        teams.put("RED", new ArrayList<>());
        teams.put("BLUE", new ArrayList<>());

        sender.respawnPlayer(alex);
        sender.spawnParticles(alex, new ParticleType2("FLAME", "flame"), false, 10.5, 64, -3.25, 0.5f, 0.5f, 0.5f, 0.1f, 12);
        sender.playSound(alex, new SoundType("entity.player.levelup"), 10.5, 64, -3.25, 1f, 1f);
        sender.showBossBar(alex, "Wave 1", 1f);
        sender.updateBossBar(alex, "Wave 2", 0.5f);
        sender.hideBossBar(alex);
        sender.createObjective(alex, "kills", "Kills");
        sender.setScore(alex, "Sam", "kills", 3);
        sender.removeScore(alex, "Sam", "kills", 3);
        // The test expects createTeam to send only to Alex and to leave the registry alone, so RED
        // stays empty until addToTeam.
        sender.createTeam(alex, Arrays.asList(alex, sam), "RED", "[Red] ");
        sender.addToTeam(sam, "RED");
        System.out.println("Teams after addToTeam(Sam, RED): " + members(teams));
        sender.switchTeam(sam, "RED", "BLUE");
        System.out.println("Teams after switchTeam(Sam, RED, BLUE): " + members(teams));
        sender.removeFromTeam(sam, "BLUE");
        System.out.println("Teams after removeFromTeam(Sam, BLUE): " + members(teams));

        for (Player player : Bukkit.getOnlinePlayers()) {
            // The player and connection classes live in a package named after the version, so
            // getHandle and playerConnection are found on the runtime classes rather than through
            // fixed types.
            Object handle = player.getClass().getMethod("getHandle").invoke(player);
            Object connection = handle.getClass().getField("playerConnection").get(handle);
            System.out.println();
            System.out.println(player.getName() + " was handed, as client commands:");
            // Client commands, such as the respawn request, are kept in a separate list from the
            // packets sent to the player.
            for (Object command : (List<?>) connection.getClass().getField("commands").get(connection)) {
                System.out.println("  " + describe(command));
            }
            System.out.println(player.getName() + " was sent:");
            for (Object packet : (List<?>) connection.getClass().getField("sent").get(connection)) {
                System.out.println("  " + describe(packet));
            }
        }
    }

    // The stand-in server's player for this version.
    private static Player newPlayer(String version, String name) throws Exception {
        // The version must match a package name exactly, such as v1_12_R1. Otherwise Class.forName
        // throws ClassNotFoundException.
        return (Player) Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer")
                .getConstructor(String.class).newInstance(name);
    }

    // Each team's name with the names of its members.
    private static String members(Map<String, List<Player>> teams) {
        // Prints text such as RED=[], BLUE=[Sam]; the team order follows the registry's HashMap
        // iteration.
        return teams.entrySet().stream()
                .map(team -> team.getKey() + "=" + team.getValue().stream().map(Player::getName).collect(Collectors.toList()))
                .collect(Collectors.joining(", "));
    }

    // A packet's class and the values of its fields.
    private static String describe(Object packet) throws IllegalAccessException {
        StringBuilder text = new StringBuilder(packet.getClass().getSimpleName()).append(" {");
        String separator = "";
        // Reflection gives the fields in its own order. For a score packet the output reads like
        // PacketPlayOutScoreboardScore {a=Sam, b=kills, c=3, d=CHANGE}.
        for (Field field : packet.getClass().getDeclaredFields()) {
            // Static fields such as enum tables are skipped, and setAccessible is needed because
            // packet fields are private.
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                text.append(separator).append(field.getName()).append('=').append(field.get(packet));
                separator = ", ";
            }
        }
        return text.append('}').toString();
    }
}
