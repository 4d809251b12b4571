/*
 * Builds server-internal packets and sends them straight to player connections for respawning,
 * particles, sounds, scoreboard objectives and scores, scoreboard teams and boss bars. Most
 * packets are created empty and filled through setPacketField, which writes private fields by
 * their declared names. Team changes also edit the shared TeamRegistry and go to every online
 * player, while the other packets reach only the given player. Boss bars are kept per player in
 * bossBars, so updateBossBar works only after showBossBar has stored a bar for that player.
 */
package app.core.packet;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.minecraft.server.v1_13_R1.BossBattle;
import net.minecraft.server.v1_13_R1.BossBattleServer;
import net.minecraft.server.v1_13_R1.ChatComponentText;
import net.minecraft.server.v1_13_R1.EnumChatFormat;
import net.minecraft.server.v1_13_R1.IScoreboardCriteria;
import net.minecraft.server.v1_13_R1.MinecraftKey;
import net.minecraft.server.v1_13_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_13_R1.PacketPlayOutBoss;
import net.minecraft.server.v1_13_R1.PacketPlayOutNamedSoundEffect;
import net.minecraft.server.v1_13_R1.PacketPlayOutScoreboardDisplayObjective;
import net.minecraft.server.v1_13_R1.PacketPlayOutScoreboardObjective;
import net.minecraft.server.v1_13_R1.PacketPlayOutScoreboardScore;
import net.minecraft.server.v1_13_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_13_R1.PacketPlayOutWorldParticles;
import net.minecraft.server.v1_13_R1.Particle;
import net.minecraft.server.v1_13_R1.ParticleType;
import net.minecraft.server.v1_13_R1.ScoreboardServer;
import net.minecraft.server.v1_13_R1.SoundCategory;
import net.minecraft.server.v1_13_R1.SoundEffect;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_13_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

import app.core.TeamRegistry;
import app.core.effect.ParticleType2;
import app.core.effect.SoundType;

public final class NmsPacketSender2 implements PacketSender {
	
	/**
	 * Holds at most one bar per player; showBossBar adds the entry and hideBossBar is the only
	 * place that removes it.
	 */
	private HashMap<Player, BossBattleServer> bossBars = new HashMap<>();

	/**
	 * Shared singleton whose getTeams() map, from team name to players, the team methods change
	 * alongside the packets they send.
	 */
	private TeamRegistry teams = TeamRegistry.getInstance();
	
	@Override
	public final void respawnPlayer(Player player) {
		((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}
	
	@Override
	public final void spawnParticles(Player player, ParticleType2 particleType, boolean longDistance, double x, double y,
			double z, float offsetX, float offsetY, float offsetZ, float speed, int count) {
		PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles();
		// An unknown key makes findParticle throw IllegalStateException, which is not caught here,
		// so no packet is sent.
		setPacketField(packet, "j", (ParticleType) findParticle(particleType.getKey()));
		// The double coordinates are narrowed to float, so precision beyond float range is lost.
		setPacketField(packet, "a", (float) x);
		setPacketField(packet, "b", (float) y);
		setPacketField(packet, "c", (float) z);
		setPacketField(packet, "d", offsetX);
		setPacketField(packet, "e", offsetY);
		setPacketField(packet, "f", offsetZ);
		setPacketField(packet, "g", speed);
		setPacketField(packet, "h", count);
		setPacketField(packet, "i", longDistance);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public final void playSound(Player player, SoundType sound, double x, double y, double z, float volume, float pitch) {
		PacketPlayOutNamedSoundEffect packet = new PacketPlayOutNamedSoundEffect();
		// An unknown sound name throws IllegalStateException out of this method before anything is
		// sent.
		setPacketField(packet, "a", findSound(sound.getName()));
		setPacketField(packet, "b", SoundCategory.VOICE);
		// Each coordinate is scaled by 8 and truncated toward zero, for example x = 10.5 gives 84
		// and x = -0.3 gives -2.
		setPacketField(packet, "c", (int) (x * 8.0D));
		setPacketField(packet, "d", (int) (y * 8.0D));
		setPacketField(packet, "e", (int) (z * 8.0D));
		setPacketField(packet, "f", volume);
		setPacketField(packet, "g", pitch);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public final void createObjective(Player player, String name, String displayName) {
		// create
		PacketPlayOutScoreboardObjective packetCreate = new PacketPlayOutScoreboardObjective();
		setPacketField(packetCreate, "a", name);
		setPacketField(packetCreate, "b", new ChatComponentText(displayName));
		setPacketField(packetCreate, "c", IScoreboardCriteria.EnumScoreboardHealthDisplay.INTEGER);
		// The objective packet is sent before displayObjective, so the display packet names an
		// objective the client has already been sent.
		setPacketField(packetCreate, "d", 0);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetCreate);
		
		// display
		displayObjective(player, name);
	}

	private void displayObjective(Player player, String name) {
		PacketPlayOutScoreboardDisplayObjective packet = new PacketPlayOutScoreboardDisplayObjective();
		setPacketField(packet, "a", 1);
		setPacketField(packet, "b", name);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public final void removeScore(Player player, String text, String name, int score) {
		PacketPlayOutScoreboardScore packetScoreRemove = new PacketPlayOutScoreboardScore();
		setPacketField(packetScoreRemove, "a", text);
		setPacketField(packetScoreRemove, "b", name);
		setPacketField(packetScoreRemove, "c", score);
		// Matches setScore field for field and differs only in the REMOVE action.
		setPacketField(packetScoreRemove, "d", ScoreboardServer.Action.REMOVE);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetScoreRemove);
	}
	
	@Override
	public final void setScore(Player player, String text, String name, int score) {
		PacketPlayOutScoreboardScore packetScoreAdd = new PacketPlayOutScoreboardScore();
		setPacketField(packetScoreAdd, "a", text);
		setPacketField(packetScoreAdd, "b", name);
		setPacketField(packetScoreAdd, "c", score);
		setPacketField(packetScoreAdd, "d", ScoreboardServer.Action.CHANGE);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetScoreAdd);
	}
	
	@Override
	public final void createTeam(Player p, List<Player> players, String name, String tag) {
	    try {
	        PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
	        setPacketField(packet, "a", name);
	        setPacketField(packet, "b", new ChatComponentText(name));
	        setPacketField(packet, "c", new ChatComponentText(tag));
	        // The team name must be an EnumChatFormat constant name, with NONE swapped for WHITE,
	        // for example RED gives RED and NONE gives WHITE; any other name throws
	        // IllegalArgumentException, which the catch absorbs, so no packet is sent.
	        setPacketField(packet, "g", EnumChatFormat.valueOf(name.replace("NONE", "WHITE")));
	        Collection<String> col = Lists.newArrayList();
	        // Only player names go into the packet, in list order.
	        for (Player pl : players)
	            col.add(pl.getName());
	        setPacketField(packet, "h", col);
	        // mode 0: create team
	        setPacketField(packet, "i", 0);
	        setPacketField(packet, "j", 149);
	        ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
	    } catch (Exception ex) {
	    }
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final void addToTeam(Player p, String team) {
		try {
			PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
			// An unregistered team gives null here, and the resulting exception ends the method
			// before any packet is built or sent.
			teams.getTeams().get(team).add(p);
			setPacketField(packet, "a", team);
			((Collection<String>) getPacketField(packet, "h").get(packet)).add(p.getName());
			// mode 3: add players to team
			setPacketField(packet, "i", 3);
			// The same packet object is sent to every online player, the joining player included.
			setPacketField(packet, "j", 149);
			for (Player player : Bukkit.getOnlinePlayers()) {
				((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
			}
		} catch (Exception ex) {
		}
	}
	
	@Override
	public final void removeFromTeam(Player p, String team) {
	    try {
	        PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
	        setPacketField(packet, "a", team);
	        // Unlike addToTeam, this packet also carries the display name.
	        setPacketField(packet, "b", new ChatComponentText(team));
	        ((Collection<String>) getPacketField(packet, "h").get(packet)).add(p.getName());
	        // mode 4: remove players from team
	        setPacketField(packet, "i", 4);
	        setPacketField(packet, "j", 149);
	        // The registry removal happens after the packet is built but before the broadcast, so
	        // an unknown team ends the method with nothing sent.
	        teams.getTeams().get(team).remove(p);
	        for (Player player : Bukkit.getOnlinePlayers()) {
	            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	        }
	    } catch (Exception ex) {
	    }
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void switchTeam(Player p, String from, String switchTo) {
		try {
			PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
			setPacketField(packet, "a", from);
			setPacketField(packet, "b", new ChatComponentText(from));
			((Collection<String>) getPacketField(packet, "h").get(packet)).add(p.getName());
			// Removal is broadcast before the add packet is built. If switchTo is not registered,
			// the player is left out of the old team, both in the registry and on the clients.
			teams.getTeams().get(from).remove(p);
			setPacketField(packet, "i", 4);
			setPacketField(packet, "j", 149);
			for (Player player : Bukkit.getOnlinePlayers()) {
				((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
			}
			// A fresh packet is needed so the display name and member list of the removal packet
			// do not carry over into the add packet.
			packet = new PacketPlayOutScoreboardTeam();
			teams.getTeams().get(switchTo).add(p);
			setPacketField(packet, "a", switchTo);
			((Collection<String>) getPacketField(packet, "h").get(packet)).add(p.getName());
			setPacketField(packet, "i", 3);
			setPacketField(packet, "j", 149);
			for (Player player : Bukkit.getOnlinePlayers()) {
				((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public final void showBossBar(Player player, String text, float progress) {
		// Sends a remove packet for any bar this player already has, before the new bar is
		// created.
		hideBossBar(player);
		BossBattleServer bossBar = new BossBattleServer(new ChatComponentText(text), BossBattle.BarColor.PINK,
				BossBattle.BarStyle.PROGRESS);
		// The bar uses a fixed pink colour and progress style, and only its text and progress come
		// from the caller.
		bossBar.setProgress(progress);
		// Calling this again has hidden the stored bar above, and this one replaces it.
		bossBars.put(player, bossBar);
		PacketPlayOutBoss packet = new PacketPlayOutBoss(PacketPlayOutBoss.Action.ADD, bossBar);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
	}
	
	@Override
	public final void updateBossBar(Player player, String text, float progress) {
		// Expects a bar stored by showBossBar; the same object is changed in place and then feeds
		// both packets.
		BossBattleServer bossBar = bossBars.get(player);
		bossBar.a(new ChatComponentText(text));
		bossBar.setProgress(progress);
		PacketPlayOutBoss packetName = new PacketPlayOutBoss(PacketPlayOutBoss.Action.UPDATE_NAME, bossBar);
		// The name packet is sent before the percent packet, each built from the already updated
		// bar.
		PacketPlayOutBoss packetPercent = new PacketPlayOutBoss(PacketPlayOutBoss.Action.UPDATE_PCT, bossBar);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetName);
		((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPercent);
	}
	
	@Override
	public final void hideBossBar(Player player) {
		if (bossBars.containsKey(player)) {
			// The remove packet is built from the stored bar before the map entry is dropped; a
			// player with no entry gets nothing sent.
			PacketPlayOutBoss packet = new PacketPlayOutBoss(PacketPlayOutBoss.Action.REMOVE, bossBars.get(player));
			bossBars.remove(player);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Particle<?>> T findParticle(String str) {
		// Looks the string up as a registry key and casts the result to whatever type the caller
		// expects, here ParticleType in spawnParticles.
		Particle<?> particle = Particle.REGISTRY.get(new MinecraftKey(str));
		if (particle == null) {
			throw new IllegalStateException("Invalid or unknown particle type: " + str);
		}
		return (T) particle;
	}
	
	private static SoundEffect findSound(String str) {
		// Uses the sound registry held in SoundEffect.a and fails fast on a missing key instead of
		// sending a packet without a sound.
		SoundEffect soundEffect = SoundEffect.a.get(new MinecraftKey(str));
		if (soundEffect == null) {
			throw new IllegalStateException("Invalid Sound requested: " + str);
		}
		return soundEffect;
	}

	// Sets a private packet field by reflection
	private static void setPacketField(Object packet, String fieldName, Object argument) {
		try {
			// getDeclaredField searches only the packet's own class, not its superclasses.
			Field field = packet.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(packet, argument);
		} catch (Exception ex) {
			// Failures are printed and not rethrown, so the caller still sends the packet with
			// that field left at its prior value.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the accessible Field rather than its value, and callers read it with get(packet); a
	 * failed lookup returns null.
	 */
	private static Field getPacketField(Object packet, String fieldName) {
		try {
			Field field = packet.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			return field;
		} catch (Exception ex) {
			return null;
		}
	}

}
