/*
 * Runs the in-game /linkcode command. A player with exactly one argument has it passed to
 * WhitelistService.redeemLinkCode along with their UUID and name, and the returned result's
 * message is sent back to them. The console and wrong argument counts get a language text instead.
 */
package de.miririx.mysimplediscordwhitelist.minecraft.commands;

import de.miririx.mysimplediscordwhitelist.util.Lang;
import de.miririx.mysimplediscordwhitelist.util.WhitelistService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Löst einen in Discord erzeugten Code ein: {@code /linkcode <code>}. */
public final class LinkCodeCommand implements CommandExecutor {

    private final Lang lang;
    private final WhitelistService whitelistService;

    public LinkCodeCommand(Lang lang, WhitelistService whitelistService) {
        this.lang = lang;
        this.whitelistService = whitelistService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(lang.get("ingame.linkcode.players-only"));
            return true;
        }
        // No argument and two or more arguments both get the usage text. Every path returns true,
        // so Bukkit never adds the plugin.yml usage line.
        if (args.length != 1) {
            sender.sendMessage(lang.get("ingame.linkcode.usage"));
            return true;
        }
        player.sendMessage(whitelistService.redeemLinkCode(args[0], player.getUniqueId(), player.getName()).message());
        return true;
    }
}
