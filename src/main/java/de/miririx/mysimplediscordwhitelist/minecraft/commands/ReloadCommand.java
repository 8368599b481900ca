/*
 * Handles a command that takes exactly one argument, "reload". It re-reads the plugin settings,
 * then reloads the language texts for whatever language those fresh settings name, and answers the
 * sender in that language.
 */
package de.miririx.mysimplediscordwhitelist.minecraft.commands;

import de.miririx.mysimplediscordwhitelist.util.Lang;
import de.miririx.mysimplediscordwhitelist.util.PluginSettings;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/** Reloads settings and language files without restarting the server. */
public final class ReloadCommand implements CommandExecutor {

    private final PluginSettings settings;
    private final Lang lang;

    public ReloadCommand(PluginSettings settings, Lang lang) {
        this.settings = settings;
        this.lang = lang;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other argument count or word (matched case-insensitively) only gets the usage text.
        // Returning true in both branches keeps Bukkit from printing its own usage message.
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            sender.sendMessage(lang.get("ingame.reload.usage"));
            return true;
        }
        settings.reload();
        // Must run after settings.reload() so that a changed language setting takes effect in the
        // same command.
        lang.load(settings.language());
        sender.sendMessage(lang.get("ingame.reload.success"));
        return true;
    }
}
