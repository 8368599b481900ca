// Stand-in for the Paper API: an online player; what it is sent and its kick are printed.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {

    public Player(Server server, UUID uuid, String name) {
        super(server, uuid, name);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + getName() + "] " + message);
    }

    public void kick(Component reason) {
        server.print(getName() + " was kicked: " + (reason instanceof TextComponent text ? text.content() : reason));
        server.quit(getName());
    }
}
