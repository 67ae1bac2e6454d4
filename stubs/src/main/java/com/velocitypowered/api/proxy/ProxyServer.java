// Stand-in for the Velocity proxy API: only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.scheduler.Scheduler;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
    CommandManager getCommandManager();

    EventManager getEventManager();

    Scheduler getScheduler();

    Optional<Player> getPlayer(UUID uuid);

    Optional<Player> getPlayer(String username);
}
