/*
 * Declares per-player client effects (respawn, particles, sounds, boss bars, scoreboard objectives
 * and scores, and teams) so that callers need no server packet classes; NmsPacketSender implements
 * it by building packets through reflection.
 */
package app.core.packet;

import java.util.List;

import org.bukkit.entity.Player;

import app.core.effect.ParticleType2;
import app.core.effect.SoundType;

public interface PacketSender
{
  public void respawnPlayer(Player player);

  /**
   * The particle's name selects the effect type up to 1.12, and its key from 1.13.
   */
  public void spawnParticles(Player player, ParticleType2 particle, boolean longRange, double x, double y, double z, float offsetX, float offsetY, float offsetZ, float speed, int count);

  public void playSound(Player player, SoundType sound, double x, double y, double z, float volume, float pitch);

  public void showBossBar(Player player, String title, float percentage);

  /**
   * In NmsPacketSender this needs a bar from an earlier showBossBar for the same player.
   */
  public void updateBossBar(Player player, String title, float percentage);

  public void hideBossBar(Player player);

  public void createObjective(Player player, String name, String displayName);

  public void setScore(Player player, String playerName, String table, int score);

  public void removeScore(Player player, String playerName, String table, int score);

  /**
   * The first player receives the packet, while players supplies the member names.
   */
  public void createTeam(Player player, List<Player> players, String teamName, String prefix);

  public void addToTeam(Player player, String teamName);

  public void removeFromTeam(Player player, String teamName);

  public void switchTeam(Player player, String from, String to);
}
