/*
 * Runs each PacketSender job through all eight senders and checks what each player's connection
 * recorded: client commands, and packets sent in order. EverySender bundles the parameterized test
 * with its table, so each annotated method runs once per (version, senderName) row. Every test
 * begins with start, which builds the sender by class name, resets the shared team map and the
 * online players, and creates Alex and Sam. handed returns a connection's live recorded list, and
 * fields reads named private packet fields as strings so that they can be compared.
 */
package app.core.packet;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import app.core.TeamRegistry;
import app.core.effect.ParticleType2;
import app.core.effect.SoundType;

/**
 * Every job through each of the eight senders, as a caller uses them, on the stand-in server:
 * what each player's connection was handed tells whether the job did its work.
 */
class PacketSenderTest {

    /**
     * A composed annotation. JUnit finds ParameterizedTest and CsvSource through it, which needs
     * runtime retention. Each row pairs a version package with the simple class name of the sender
     * for it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @ParameterizedTest(name = "{0}")
    @CsvSource({ "v1_9_R1, PacketSenderV19R1", "v1_9_R2, PacketSenderV19R2", "v1_10_R1, NmsPacketSender",
            "v1_11_R1, PacketSenderV1_11", "v1_12_R1, PacketSenderV1_12", "v1_13_R1, NmsPacketSender2",
            "v1_13_R2, PlayerPacketSender", "v1_14_R1, HudPacketSender" })
    @interface EverySender {
    }

    /**
     * The same map object that the senders read and change. start clears it but never replaces it,
     * so the test always sees the senders' view.
     */
    private final Map<String, List<Player>> teams = TeamRegistry.getInstance().getTeams();
    private PacketSender sender;
    /**
     * True for the v1_13 and v1_14 rows, whose particle packet holds a registry key in a different
     * field layout.
     */
    private boolean from113;
    private Player alex;
    private Player sam;

    // A new sender for the version, with Alex and Sam online and no team registered.
    private void start(String version, String senderName) throws Exception {
        sender = (PacketSender) Class.forName("app.core.packet." + senderName).getConstructor().newInstance();
        from113 = version.startsWith("v1_13") || version.startsWith("v1_14");
        // The team map and the online collection are both static, so clearing them stops one run's
        // teams and players from carrying into the next.
        teams.clear();
        Bukkit.getOnlinePlayers().clear();
        alex = newPlayer(version, "Alex");
        sam = newPlayer(version, "Sam");
    }

    private static Player newPlayer(String version, String name) throws Exception {
        Player player = (Player) Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer")
                .getConstructor(String.class).newInstance(name);
        // Each player goes online when it is built, so Alex and Sam both receive anything
        // broadcast to online players.
        Bukkit.getOnlinePlayers().add(player);
        return player;
    }

    // What the player's stand-in connection kept under that name: "sent" or "commands".
    private static List<?> handed(Player player, String list) throws Exception {
        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        Object connection = handle.getClass().getField("playerConnection").get(handle);
        // The list is the connection's own, not a copy, so clearing it resets what later
        // assertions count.
        return (List<?>) connection.getClass().getField(list).get(connection);
    }

    private static List<String> fields(Object packet, String... names) throws Exception {
        List<String> values = new ArrayList<>();
        for (String name : names) {
            // A missing field name throws NoSuchFieldException and fails the test, which pins the
            // packet layout.
            Field field = packet.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // Comparing as text means a float field holding 64 reads 64.0 and a null reads null.
            values.add(String.valueOf(field.get(packet)));
        }
        return values;
    }

    private void registerRedAndBlue() {
        teams.put("RED", new ArrayList<>());
        teams.put("BLUE", new ArrayList<>());
    }

    @EverySender
    void respawnHandsTheConnectionTheRespawnCommand(String version, String senderName) throws Exception {
        start(version, senderName);
        sender.respawnPlayer(alex);
        assertEquals(1, handed(alex, "commands").size());
        assertEquals(asList("PERFORM_RESPAWN"), fields(handed(alex, "commands").get(0), "command"));
        assertTrue(handed(alex, "sent").isEmpty());
    }

    @EverySender
    void spawnParticlesSendsTheLookedUpParticleWithTheCallersValues(String version, String senderName) throws Exception {
        start(version, senderName);
        sender.spawnParticles(alex, new ParticleType2("FLAME", "flame"), false, 10.5, 64, -3.25, 0.5f, 0.25f, 2f, 0.1f, 12);
        List<?> sent = handed(alex, "sent");
        assertEquals(1, sent.size());
        if (from113) {
            // From 1.13 the particle goes in j as a registry key with minecraft: added,
            // coordinates in a to c, and the count in h.
            assertEquals(asList("minecraft:flame", "10.5", "64.0", "-3.25", "12"), fields(sent.get(0), "j", "a", "b", "c", "h"));
            assertEquals(asList("0.5", "0.25", "2.0", "0.1", "false"), fields(sent.get(0), "d", "e", "f", "g", "i"));
        } else {
            // Before 1.13 the particle goes in a as the EnumParticle constant, coordinates in b to
            // d, and the count in i.
            assertEquals(asList("FLAME", "10.5", "64.0", "-3.25", "12"), fields(sent.get(0), "a", "b", "c", "d", "i"));
            assertEquals(asList("0.5", "0.25", "2.0", "0.1", "false"), fields(sent.get(0), "e", "f", "g", "h", "j"));
        }
    }

    @EverySender
    void playSoundSendsTheRegisteredSoundInEighthsOfABlock(String version, String senderName) throws Exception {
        start(version, senderName);
        sender.playSound(alex, new SoundType("entity.player.levelup"), 10.5, 64, -3.25, 1f, 1f);
        List<?> sent = handed(alex, "sent");
        assertEquals(1, sent.size());
        // Coordinates are sent as whole eighths of a block: 10.5 × 8 = 84, 64 × 8 = 512, -3.25 × 8
        // = -26. The category is VOICE.
        assertEquals(asList("minecraft:entity.player.levelup", "VOICE", "84", "512", "-26"),
                fields(sent.get(0), "a", "b", "c", "d", "e"));
    }

    @EverySender
    void bossBarIsShownUpdatedAndHiddenForThatPlayerOnly(String version, String senderName) throws Exception {
        start(version, senderName);
        sender.showBossBar(alex, "Wave 1", 1f);
        sender.updateBossBar(alex, "Wave 2", 0.5f);
        sender.hideBossBar(alex);
        List<?> sent = handed(alex, "sent");
        // Three calls give four packets because updateBossBar sends two, UPDATE_NAME then
        // UPDATE_PCT, and both carry the new title and progress.
        assertEquals(4, sent.size());
        assertEquals(asList("ADD", "Wave 1", "1.0"), fields(sent.get(0), "action", "title", "progress"));
        assertEquals(asList("UPDATE_NAME", "Wave 2", "0.5"), fields(sent.get(1), "action", "title", "progress"));
        assertEquals(asList("UPDATE_PCT", "Wave 2", "0.5"), fields(sent.get(2), "action", "title", "progress"));
        assertEquals(asList("REMOVE"), fields(sent.get(3), "action"));
        assertTrue(handed(sam, "sent").isEmpty());
    }

    @EverySender
    void objectiveIsCreatedAndShownThenScoresAreSetAndRemoved(String version, String senderName) throws Exception {
        start(version, senderName);
        sender.createObjective(alex, "kills", "Kills");
        sender.setScore(alex, "Sam", "kills", 3);
        sender.removeScore(alex, "Sam", "kills", 3);
        List<?> sent = handed(alex, "sent");
        assertEquals(4, sent.size());
        // The objective packet has mode 0. The display packet that follows holds the value 1 and
        // the objective name.
        assertEquals(asList("kills", "Kills", "INTEGER", "0"), fields(sent.get(0), "a", "b", "c", "d"));
        assertEquals(asList("1", "kills"), fields(sent.get(1), "a", "b"));
        assertEquals(asList("Sam", "kills", "3", "CHANGE"), fields(sent.get(2), "a", "b", "c", "d"));
        assertEquals(asList("Sam", "kills", "3", "REMOVE"), fields(sent.get(3), "a", "b", "c", "d"));
    }

    @EverySender
    void createTeamSendsTheTeamWithItsMembersToThatPlayerOnly(String version, String senderName) throws Exception {
        start(version, senderName);
        sender.createTeam(alex, asList(alex, sam), "RED", "[Red] ");
        List<?> sent = handed(alex, "sent");
        assertEquals(1, sent.size());
        // a and b both hold the team name, c holds the prefix, h holds the member names, and i is
        // 0.
        assertEquals(asList("RED", "RED", "[Red] ", "[Alex, Sam]", "0"), fields(sent.get(0), "a", "b", "c", "h", "i"));
        assertTrue(handed(sam, "sent").isEmpty());
        assertTrue(teams.isEmpty());
    }

    @EverySender
    void addSwitchAndRemoveChangeTheRegistryAndTellEveryOnlinePlayer(String version, String senderName) throws Exception {
        start(version, senderName);
        registerRedAndBlue();
        sender.addToTeam(sam, "RED");
        assertEquals(singletonList(sam), teams.get("RED"));
        sender.switchTeam(sam, "RED", "BLUE");
        assertEquals(asList(emptyList(), singletonList(sam)), asList(teams.get("RED"), teams.get("BLUE")));
        sender.removeFromTeam(sam, "BLUE");
        assertEquals(emptyList(), teams.get("BLUE"));
        for (Player player : asList(alex, sam)) {
            List<?> sent = handed(player, "sent");
            assertEquals(4, sent.size());
            // The pattern traces the calls: RED with 3 from addToTeam, then RED with 4 and BLUE
            // with 3 from switchTeam, then BLUE with 4 from removeFromTeam. So 3 goes with adding
            // a member and 4 with removing one.
            assertEquals(asList("RED", "[Sam]", "3"), fields(sent.get(0), "a", "h", "i"));
            assertEquals(asList("RED", "[Sam]", "4"), fields(sent.get(1), "a", "h", "i"));
            assertEquals(asList("BLUE", "[Sam]", "3"), fields(sent.get(2), "a", "h", "i"));
            assertEquals(asList("BLUE", "[Sam]", "4"), fields(sent.get(3), "a", "h", "i"));
        }
    }

    @EverySender
    void unknownParticleOrSoundThrowsAndSendsNothing(String version, String senderName) throws Exception {
        start(version, senderName);
        // An unknown particle throws some RuntimeException and an unknown sound throws
        // IllegalStateException. Both throw before anything is sent.
        assertThrows(RuntimeException.class, () -> sender.spawnParticles(alex, new ParticleType2("FOG", "fog"), false, 0, 0, 0, 0f, 0f, 0f, 0f, 1));
        assertThrows(IllegalStateException.class, () -> sender.playSound(alex, new SoundType("entity.fog.horn"), 0, 0, 0, 1f, 1f));
        assertTrue(handed(alex, "sent").isEmpty());
    }

    @EverySender
    void addToUnregisteredTeamSendsNothingAndThrowsNothing(String version, String senderName) throws Exception {
        start(version, senderName);
        // RED is not registered, so the call returns quietly without changing the map or sending
        // any packet.
        assertDoesNotThrow(() -> sender.addToTeam(sam, "RED"));
        assertTrue(handed(alex, "sent").isEmpty());
        assertTrue(handed(sam, "sent").isEmpty());
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource({ "v1_13_R1, NmsPacketSender2", "v1_13_R2, PlayerPacketSender", "v1_14_R1, HudPacketSender" })
    void from113TeamNamesAreColoursAndNoneIsWhite(String version, String senderName) throws Exception {
        start(version, senderName);
        // From 1.13 a team whose name is not a colour name sends nothing. NONE is sent, with WHITE
        // in g.
        sender.createTeam(alex, asList(alex), "Builders", "");
        assertTrue(handed(alex, "sent").isEmpty());
        sender.createTeam(alex, asList(alex), "NONE", "");
        assertEquals(1, handed(alex, "sent").size());
        assertEquals(asList("NONE", "WHITE"), fields(handed(alex, "sent").get(0), "a", "g"));
    }

    @EverySender
    void bossBarUpdateWithoutABarThrowsAndHideSendsNothing(String version, String senderName) throws Exception {
        start(version, senderName);
        // Updating before any bar is shown throws NullPointerException, and hiding with no bar
        // sends nothing.
        assertThrows(NullPointerException.class, () -> sender.updateBossBar(alex, "Wave 2", 0.5f));
        sender.hideBossBar(alex);
        assertTrue(handed(alex, "sent").isEmpty());
    }

    @EverySender
    void switchToUnregisteredTeamHasSentTheRemovalAndLeavesThePlayerInNoTeam(String version, String senderName) throws Exception {
        start(version, senderName);
        registerRedAndBlue();
        sender.addToTeam(sam, "RED");
        // Clearing the live lists leaves only the packets from switchTeam to count.
        handed(alex, "sent").clear();
        handed(sam, "sent").clear();
        assertDoesNotThrow(() -> sender.switchTeam(sam, "RED", "GREEN"));
        // With GREEN unregistered, the removal from RED is still applied and sent, but no add
        // follows, so Sam ends in no team.
        assertEquals(asList(emptyList(), emptyList()), asList(teams.get("RED"), teams.get("BLUE")));
        for (Player player : asList(alex, sam)) {
            assertEquals(1, handed(player, "sent").size());
            assertEquals(asList("RED", "[Sam]", "4"), fields(handed(player, "sent").get(0), "a", "h", "i"));
        }
    }
}
