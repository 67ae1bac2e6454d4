/*
 * Runs a party system on a Velocity proxy: players form groups, invite and kick each other, chat
 * inside the group and move the whole group onto one backend server. All state sits in memory in
 * four concurrent maps on the plugin instance: parties keyed by owner UUID, pending invites and
 * their timestamps keyed by the invited player, and a per-player party-chat flag. The /p command
 * sends each subcommand to a PartyCommand method, and /pc and the chat listener send messages
 * through Party.broadcastMessage. The disconnect listener and a 30-second sweep remove stale
 * invites and parties. Commands, listeners and scheduled tasks may touch the maps from different
 * threads, and the maps and each party's member set are concurrent collections.
 */
package com.example.velocityparty;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.slf4j.Logger;

@Plugin(
        id = "velocityparty",
        name = "VelocityParty",
        version = "1.0.0",
        description = "A party system for Velocity proxy",
        authors = {"PartyAuthor"}
)
public class VelocityPartyPlugin {
    // Proxy handle used throughout to register commands and listeners, look up online players by
    // UUID or name, and schedule tasks.
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // Party storage
    private final Map<UUID, Party> parties = new ConcurrentHashMap<>();
    // Holds at most one pending invite per invited player, because invitePlayer turns away a
    // target that already has an entry. Accept, decline, disconnect and the expiry sweep each
    // remove the entry.
    private final Map<UUID, UUID> partyInvites = new ConcurrentHashMap<>(); // Invited -> Inviter
    // Written together with partyInvites in invitePlayer and removed with it elsewhere. The sweep
    // walks only this map, so an invite without a timestamp would never expire.
    private final Map<UUID, Long> inviteTimestamps = new ConcurrentHashMap<>(); // Invited -> Timestamp
    // A missing key counts as off. Leave and kick store false instead of removing the key, while
    // disconnect removes it.
    private final Map<UUID, Boolean> partyChatToggle = new ConcurrentHashMap<>(); // Player -> PartyChat toggle

    // Constants
    private static final long INVITE_EXPIRY_TIME = 60 * 1000; // 1 minute in milliseconds

    // Velocity's Guice injector calls this with the proxy, a logger and the plugin's data folder.
    // No proxy service is used until the initialize event.
    @Inject
    public VelocityPartyPlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    // Runs once at proxy start. Velocity delivers this event to the main plugin instance because
    // of @Subscribe, so it is where every command, listener and task gets wired up.
    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Register commands
        server.getCommandManager().register("p", new PartyCommand());
        // Both commands use bare aliases. The SimpleCommand objects are inner classes and share
        // this plugin's maps.
        server.getCommandManager().register("pc", new PartyChatCommand());

        // Register chat event listener for party chat
        server.getEventManager().register(this, PlayerChatEvent.class, this::onPlayerChat);

        // Register disconnect event listener
        server.getEventManager().register(this, DisconnectEvent.class, this::onPlayerDisconnect);

        // Schedule a task to clear expired invites
        server.getScheduler().buildTask(this, this::clearExpiredInvites)
                .repeat(30, TimeUnit.SECONDS)
                .schedule();

        // Reached after the chat and disconnect handlers and the repeating sweep are in place. The
        // handlers are registered by method reference because neither carries @Subscribe.
        logger.info("VelocityParty plugin has been initialized!");
    }

    // Sends a chat line to the sender's party when their toggle is on. The event is denied before
    // the party lookup, so a player found to have no party loses that one message instead of it
    // reaching global chat. The toggle is then turned off, so their next message goes through
    // normally.
    public void onPlayerChat(PlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Check if player has party chat enabled
        if (partyChatToggle.getOrDefault(playerId, false)) {
            // Cancel the event so the message doesn't go to global chat
            event.setResult(PlayerChatEvent.ChatResult.denied());

            // Get player's party
            Party party = getPlayerParty(playerId);
            if (party != null) {
                // Format and send the message to party members
                Component partyMessage = Component.text("[", NamedTextColor.GRAY)
                        .append(Component.text("PartyChat", NamedTextColor.AQUA, TextDecoration.BOLD))
                        .append(Component.text("] ", NamedTextColor.GRAY))
                        .append(Component.text(player.getUsername(), NamedTextColor.YELLOW))
                        .append(Component.text(": ", NamedTextColor.GRAY))
                        .append(Component.text(event.getMessage(), NamedTextColor.WHITE));

                // The sender is a member, so the broadcast also shows them their own message.
                party.broadcastMessage(partyMessage);
            } else {
                // Player is not in a party but has party chat enabled - turn it off
                player.sendMessage(Component.text("You are not in a party! Party chat has been disabled.", NamedTextColor.RED));
                partyChatToggle.put(playerId, false);
            }
        }
    }

    // Cleans up after a departing player: their incoming invite and chat flag are dropped, a party
    // they own is dissolved, and otherwise they are removed from their party. Invites this player
    // sent to others stay in partyInvites until accepted, declined or swept; accepting one after
    // the party was disbanded reports that the party no longer exists.
    public void onPlayerDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Clear any pending invite to this player
        partyInvites.remove(playerId);
        inviteTimestamps.remove(playerId);

        // Clear party chat toggle
        partyChatToggle.remove(playerId);

        // Check if player is in a party and handle accordingly
        Party party = getPlayerParty(playerId);
        // A null result means the player was in no party, so only the map cleanup above applies.
        if (party != null) {
            if (party.isOwner(playerId)) {
                // Disband party if owner leaves
                for (UUID memberId : party.getMembers()) {
                    if (!memberId.equals(playerId)) {
                        // Only members who are online get the notice and have their chat flag
                        // removed.
                        server.getPlayer(memberId).ifPresent(member -> {
                            member.sendMessage(Component.text("The party has been disbanded because the owner disconnected!", NamedTextColor.YELLOW));
                            // Also clear party chat for all members
                            partyChatToggle.remove(memberId);
                        });
                    }
                }
                // Removing the owner's map entry is what disbands the party. The Party object
                // keeps its member set, so code still holding it sees the old members.
                parties.remove(party.getOwnerId());
            } else {
                // Remove member from party
                party.removeMember(playerId);

                // Notify party members
                party.broadcastMessage(Component.text(player.getUsername() + " has left the party (disconnected)!", NamedTextColor.YELLOW));
            }
        }
    }

    // Runs every 30 seconds on the proxy scheduler. An invite expires once strictly more than
    // INVITE_EXPIRY_TIME has passed, and this is only checked at sweep times, so its real lifetime
    // falls between 60 and 90 seconds. Example: sent at 0 s with sweeps at 20 s, 50 s and 80 s,
    // the 50 s sweep sees 50000 ms and keeps it, and the 80 s sweep sees 80000 ms and expires it.
    private void clearExpiredInvites() {
        long currentTime = System.currentTimeMillis();
        // Iterating a ConcurrentHashMap view does not throw when commands add or remove invites at
        // the same time, and iterator.remove deletes the entry from the map itself.
        Iterator<Map.Entry<UUID, Long>> iterator = inviteTimestamps.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            UUID playerId = entry.getKey();
            long inviteTime = entry.getValue();

            if (currentTime - inviteTime > INVITE_EXPIRY_TIME) {
                // remove returns the stored inviter and clears the invite in one call.
                UUID inviterId = partyInvites.remove(playerId);
                // Null when a command has just accepted or declined this invite; it did not expire.
                if (inviterId == null) {
                    continue;
                }
                // The timestamp is removed only after an inviter was found. When a command took
                // the invite, that command removes the timestamp as well.
                iterator.remove();

                // Notify both players that the invite expired
                server.getPlayer(playerId).ifPresent(player -> {
                    player.sendMessage(Component.text("Your party invite has expired.", NamedTextColor.YELLOW));
                });

                server.getPlayer(inviterId).ifPresent(inviter -> {
                    // Only UUIDs are stored, so the invited player's name is looked up again here
                    // and falls back to "a player" if they are offline.
                    inviter.sendMessage(Component.text("Your party invite to " + server.getPlayer(playerId).map(Player::getUsername).orElse("a player") + " has expired.", NamedTextColor.YELLOW));
                });
            }
        }
    }

    // One party's owner and member set. It is non-static so broadcastMessage and warpToServer can
    // reach the plugin's ProxyServer. The owner is added to members at construction, and no caller
    // ever removes the owner, so isMember is true for the owner.
    public class Party {
        private UUID ownerId;
        private Set<UUID> members;

        public Party(UUID ownerId) {
            this.ownerId = ownerId;
            // A concurrent key set, so members can be added or removed while another thread is
            // iterating it in broadcastMessage or warpToServer.
            this.members = ConcurrentHashMap.newKeySet();
            this.members.add(ownerId);
        }

        public UUID getOwnerId() {
            return ownerId;
        }

        public Set<UUID> getMembers() {
            // Returns a read-only view rather than a copy: callers see later additions and
            // removals but cannot change the set through it.
            return Collections.unmodifiableSet(members);
        }

        public boolean addMember(UUID playerId) {
            // Returns false when the player was already a member.
            return members.add(playerId);
        }

        public boolean removeMember(UUID playerId) {
            // Returns false when the player was not a member; the callers here ignore the result.
            return members.remove(playerId);
        }

        public boolean isOwner(UUID playerId) {
            return ownerId.equals(playerId);
        }

        public boolean isMember(UUID playerId) {
            return members.contains(playerId);
        }

        /**
         * Members with no online Player for their UUID are skipped without notice.
         */
        public void broadcastMessage(Component message) {
            for (UUID memberId : members) {
                server.getPlayer(memberId).ifPresent(player -> player.sendMessage(message));
            }
        }

        public void warpToServer(RegisteredServer targetServer) {
            for (UUID memberId : members) {
                server.getPlayer(memberId).ifPresent(player -> {
                    // fireAndForget starts each connection without waiting for its outcome, so a
                    // refused or failed move is never reported to the caller.
                    player.createConnectionRequest(targetServer).fireAndForget();
                });
            }
        }
    }

    // The /p route for sending one message to the party. It does not read or change the chat
    // toggle, so it works whether party chat is on or off.
    class PartyChatCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            String[] args = invocation.arguments();

            // Console and other sources that are not players have no party, so they are turned
            // away first.
            if (!(source instanceof Player)) {
                source.sendMessage(Component.text("This command can only be used by players!", NamedTextColor.RED));
                return;
            }

            Player player = (Player) source;
            UUID playerId = player.getUniqueId();

            // Check if player is in a party
            Party party = getPlayerParty(playerId);
            if (party == null) {
                player.sendMessage(Component.text("You are not in a party!", NamedTextColor.RED));
                return;
            }

            // A message is required
            if (args.length == 0) {
                player.sendMessage(Component.text("Usage: /pc <message>", NamedTextColor.RED));
                return;
            }

            // Send message to party chat
            String message = String.join(" ", args);

            // Same format as in onPlayerChat. The command's arguments are joined back together
            // with single spaces to form the text.
            Component partyMessage = Component.text("[", NamedTextColor.GRAY)
                    .append(Component.text("PartyChat", NamedTextColor.AQUA, TextDecoration.BOLD))
                    .append(Component.text("] ", NamedTextColor.GRAY))
                    .append(Component.text(player.getUsername(), NamedTextColor.YELLOW))
                    .append(Component.text(": ", NamedTextColor.GRAY))
                    .append(Component.text(message, NamedTextColor.WHITE));

            party.broadcastMessage(partyMessage);
        }
    }

    // Routes /p subcommands to the methods below. Each handler reads party state from the shared
    // maps again and sends its own feedback, so nothing is returned to execute.
    class PartyCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            String[] args = invocation.arguments();

            if (!(source instanceof Player)) {
                source.sendMessage(Component.text("This command can only be used by players!", NamedTextColor.RED));
                return;
            }

            Player player = (Player) source;

            if (args.length == 0) {
                sendHelpMessage(player);
                return;
            }

            // Only the subcommand is lower-cased, so "/p KICK <name>" works while the name is
            // passed on as typed. An unknown word shows the help.
            switch (args[0].toLowerCase()) {
                case "create":
                    createParty(player);
                    break;
                case "invite":
                    // Invite and kick need a second argument; anything after it is ignored.
                    if (args.length < 2) {
                        player.sendMessage(Component.text("Usage: /p invite <player>", NamedTextColor.RED));
                        return;
                    }
                    invitePlayer(player, args[1]);
                    break;
                case "accept":
                    acceptInvite(player);
                    break;
                case "decline":
                    declineInvite(player);
                    break;
                case "leave":
                    leaveParty(player);
                    break;
                case "kick":
                    if (args.length < 2) {
                        player.sendMessage(Component.text("Usage: /p kick <player>", NamedTextColor.RED));
                        return;
                    }
                    kickPlayer(player, args[1]);
                    break;
                case "list":
                    listPartyMembers(player);
                    break;
                case "warp":
                    warpParty(player);
                    break;
                case "chat":
                    togglePartyChat(player);
                    break;
                default:
                    sendHelpMessage(player);
                    break;
            }
        }

        /**
         * Static text only. A new case in the switch needs a line added here by hand.
         */
        private void sendHelpMessage(Player player) {
            player.sendMessage(Component.text("----- Party Commands -----", NamedTextColor.GOLD));
            player.sendMessage(Component.text("/p create - Create a new party", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p invite <player> - Invite a player to your party", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p accept - Accept a party invitation", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p decline - Decline a party invitation", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p leave - Leave your current party", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p kick <player> - Kick a player from your party", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p list - List all party members", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p warp - Warp your party to your current server", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p chat - Toggle party chat for your messages", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/pc <message> - send a message in party chat", NamedTextColor.YELLOW));
        }

        /**
         * The creator becomes owner, and the party is stored under their UUID, which
         * getPlayerParty and acceptInvite rely on. The isMember scan also catches a player who
         * already owns a party, since owners are members.
         */
        private void createParty(Player player) {
            UUID playerId = player.getUniqueId();

            // Check if player is already in a party
            for (Party party : parties.values()) {
                if (party.isMember(playerId)) {
                    player.sendMessage(Component.text("You are already in a party! Leave it first.", NamedTextColor.RED));
                    return;
                }
            }

            // Create new party
            Party party = new Party(playerId);
            // put would replace an existing entry, but the scan above returns first for any owner,
            // so no party is overwritten.
            parties.put(playerId, party);

            player.sendMessage(Component.text("You have created a new party!", NamedTextColor.GREEN));
        }

        /**
         * Checks in order that the sender owns a party, that the target is online, is in no party
         * and has no pending invite, then records the invite and messages both players. Only
         * owners get this far, so the stored inviter UUID is also the key of the party in parties.
         */
        private void invitePlayer(Player player, String targetName) {
            UUID playerId = player.getUniqueId();
            Party party = getPlayerParty(playerId);

            // Check if player is in a party they own
            if (party == null) {
                player.sendMessage(Component.text("You need to create a party first with /p create", NamedTextColor.RED));
                return;
            }

            if (!party.isOwner(playerId)) {
                player.sendMessage(Component.text("Only the party owner can invite players!", NamedTextColor.RED));
                return;
            }

            // Find the player to invite
            Optional<Player> optionalTarget = server.getPlayer(targetName);
            if (optionalTarget.isEmpty()) {
                player.sendMessage(Component.text("Player not found!", NamedTextColor.RED));
                return;
            }

            Player target = optionalTarget.get();
            UUID targetId = target.getUniqueId();

            // Check if the target is already in a party
            Party targetParty = getPlayerParty(targetId);
            if (targetParty != null) {
                player.sendMessage(Component.text(targetName + " is already in a party!", NamedTextColor.RED));
                return;
            }

            // Check if target already has a pending invite
            if (partyInvites.containsKey(targetId)) {
                player.sendMessage(Component.text(targetName + " already has a pending party invite!", NamedTextColor.RED));
                return;
            }

            // Send invite
            partyInvites.put(targetId, playerId);
            // Starts the expiry clock that clearExpiredInvites reads.
            inviteTimestamps.put(targetId, System.currentTimeMillis());

            player.sendMessage(Component.text("You invited " + targetName + " to your party!", NamedTextColor.GREEN));

            // Create and send the party invitation message with clickable buttons
            TextComponent inviteMessage = Component.text()
                    .append(Component.text("▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬", NamedTextColor.AQUA))
                    .append(Component.newline())
                    .append(Component.text("Party Invitation", NamedTextColor.GOLD, TextDecoration.BOLD))
                    .append(Component.newline())
                    .append(Component.text(player.getUsername(), NamedTextColor.YELLOW))
                    .append(Component.text(" has invited you to join their party!", NamedTextColor.WHITE))
                    .append(Component.newline())
                    .append(Component.newline())
                    .append(Component.text("[", NamedTextColor.DARK_GRAY))
                    .append(Component.text("ACCEPT", NamedTextColor.GREEN, TextDecoration.BOLD)
                            .clickEvent(ClickEvent.runCommand("/p accept"))
                            .hoverEvent(HoverEvent.showText(Component.text("Click to accept invitation", NamedTextColor.GREEN))))
                    .append(Component.text("]", NamedTextColor.DARK_GRAY))
                    .append(Component.text("   "))
                    .append(Component.text("[", NamedTextColor.DARK_GRAY))
                    .append(Component.text("DECLINE", NamedTextColor.RED, TextDecoration.BOLD)
                            .clickEvent(ClickEvent.runCommand("/p decline"))
                            .hoverEvent(HoverEvent.showText(Component.text("Click to decline invitation", NamedTextColor.RED))))
                    .append(Component.text("]", NamedTextColor.DARK_GRAY))
                    .append(Component.newline())
                    .append(Component.text("▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬", NamedTextColor.AQUA))
                    .build();

            target.sendMessage(inviteMessage);

            // Remind the target 30 seconds before the invite expires
            server.getScheduler().buildTask(VelocityPartyPlugin.this, () -> {
                // Runs 30 seconds after the invite. The inviter check skips the reminder if the
                // invite was accepted, declined, swept or dropped on disconnect by then.
                if (playerId.equals(partyInvites.get(targetId))) {
                    target.sendMessage(Component.text("This party invite will expire in 30 seconds.", NamedTextColor.GRAY));
                }
            }).delay(30, TimeUnit.SECONDS).schedule();
        }

        /**
         * Uses up the pending invite first, so it is gone even when joining then fails. The party
         * is found by using the inviter's UUID as the owner key. The player is added before the
         * join message is broadcast, so the new member also receives it.
         */
        private void acceptInvite(Player player) {
            UUID playerId = player.getUniqueId();

            // Check if player has a pending invite
            if (!partyInvites.containsKey(playerId)) {
                player.sendMessage(Component.text("You don't have any pending party invites!", NamedTextColor.RED));
                return;
            }

            // containsKey, get and remove are separate calls, so the sweep can take the entry in
            // between and leave inviterId null.
            UUID inviterId = partyInvites.get(playerId);
            partyInvites.remove(playerId);
            inviteTimestamps.remove(playerId);

            // Find the party
            Party party = inviterId == null ? null : parties.get(inviterId);
            // The inviter was the owner when inviting, and parties is keyed by owner. Null means
            // that party has since been disbanded, or the sweep took the invite first.
            if (party == null) {
                player.sendMessage(Component.text("The party no longer exists!", NamedTextColor.RED));
                return;
            }

            // The player may have created a party of their own since the invite was sent.
            if (getPlayerParty(playerId) != null) {
                player.sendMessage(Component.text("You are already in a party! Leave it first.", NamedTextColor.RED));
                return;
            }

            // Add player to party
            party.addMember(playerId);

            // Get player's username for better messaging
            String playerName = player.getUsername();

            // Create a nicer join message
            Component joinMessage = Component.text()
                    .append(Component.text("▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬", NamedTextColor.AQUA))
                    .append(Component.newline())
                    .append(Component.text("✦ ", NamedTextColor.YELLOW))
                    .append(Component.text(playerName, NamedTextColor.YELLOW, TextDecoration.BOLD))
                    .append(Component.text(" has joined the party!", NamedTextColor.GREEN))
                    .append(Component.newline())
                    .append(Component.text("▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬", NamedTextColor.AQUA))
                    .build();

            // Notify all party members
            party.broadcastMessage(joinMessage);
        }

        /**
         * Uses up the invite the same way acceptInvite does, with no party lookup.
         */
        private void declineInvite(Player player) {
            UUID playerId = player.getUniqueId();

            // Check if player has a pending invite
            if (!partyInvites.containsKey(playerId)) {
                player.sendMessage(Component.text("You don't have any pending party invites!", NamedTextColor.RED));
                return;
            }

            UUID inviterId = partyInvites.get(playerId);
            partyInvites.remove(playerId);
            inviteTimestamps.remove(playerId);

            // The decliner is told first. The inviter is told only when the stored UUID is
            // non-null and that player is online.
            player.sendMessage(Component.text("You declined the party invite.", NamedTextColor.YELLOW));

            // Notify inviter
            Optional.ofNullable(inviterId).flatMap(server::getPlayer).ifPresent(inviter -> {
                inviter.sendMessage(Component.text(player.getUsername() + " declined your party invite.", NamedTextColor.YELLOW));
            });
        }

        /**
         * An owner leaving disbands the whole party; a member leaving only removes themselves. The
         * member is removed before the broadcast, so the leaver gets only their own confirmation
         * and not the "has left" line.
         */
        private void leaveParty(Player player) {
            UUID playerId = player.getUniqueId();
            Party party = getPlayerParty(playerId);

            // Check if player is in a party
            if (party == null) {
                player.sendMessage(Component.text("You are not in a party!", NamedTextColor.RED));
                return;
            }

            // Turn off party chat
            partyChatToggle.put(playerId, false);

            if (party.isOwner(playerId)) {
                // Disband party if owner leaves
                for (UUID memberId : party.getMembers()) {
                    if (!memberId.equals(playerId)) {
                        // Only online members get the notice and have their flag set to false.
                        server.getPlayer(memberId).ifPresent(member -> {
                            member.sendMessage(Component.text("The party has been disbanded because the owner left!", NamedTextColor.YELLOW));
                            // Also clear party chat for all members
                            partyChatToggle.put(memberId, false);
                        });
                    }
                }
                // Disbands the party the same way onPlayerDisconnect does, by removing the
                // owner-keyed map entry.
                parties.remove(party.getOwnerId());
                player.sendMessage(Component.text("You disbanded your party!", NamedTextColor.YELLOW));
            } else {
                // Remove member from party
                party.removeMember(playerId);
                player.sendMessage(Component.text("You left the party!", NamedTextColor.YELLOW));

                // Notify party members
                party.broadcastMessage(Component.text(player.getUsername() + " has left the party!", NamedTextColor.YELLOW));
            }
        }

        /**
         * Lets the owner remove an online member by name. The membership check comes before the
         * self check, and the owner is always a member, so an owner naming themselves reaches the
         * self-kick message.
         */
        private void kickPlayer(Player player, String targetName) {
            UUID playerId = player.getUniqueId();
            Party party = getPlayerParty(playerId);

            // Check if player is in a party
            if (party == null) {
                player.sendMessage(Component.text("You are not in a party!", NamedTextColor.RED));
                return;
            }

            if (!party.isOwner(playerId)) {
                player.sendMessage(Component.text("Only the party owner can kick players!", NamedTextColor.RED));
                return;
            }

            // Find the player to kick
            Optional<Player> optionalTarget = server.getPlayer(targetName);
            if (optionalTarget.isEmpty()) {
                player.sendMessage(Component.text("Player not found!", NamedTextColor.RED));
                return;
            }

            Player target = optionalTarget.get();
            UUID targetId = target.getUniqueId();

            // Check if the target is in the party
            if (!party.isMember(targetId)) {
                player.sendMessage(Component.text(targetName + " is not in your party!", NamedTextColor.RED));
                return;
            }

            // Can't kick self
            if (targetId.equals(playerId)) {
                player.sendMessage(Component.text("You cannot kick yourself! Use /p leave instead.", NamedTextColor.RED));
                return;
            }

            // Kick player
            party.removeMember(targetId);
            // Without this, the kicked player's next chat line would be denied and answered with
            // the not-in-a-party notice instead of reaching global chat.
            partyChatToggle.put(targetId, false); // Turn off party chat for kicked player

            // The target was removed before the broadcast below, so they get only this direct
            // message.
            player.sendMessage(Component.text("You kicked " + targetName + " from the party!", NamedTextColor.YELLOW));
            target.sendMessage(Component.text("You were kicked from the party!", NamedTextColor.RED));

            // Notify party members
            party.broadcastMessage(Component.text(targetName + " was kicked from the party!", NamedTextColor.YELLOW));
        }

        /**
         * The header count includes offline members, but only online members get a line. A party
         * of three with one member offline shows "Party Members (3)" above two names.
         */
        private void listPartyMembers(Player player) {
            UUID playerId = player.getUniqueId();
            Party party = getPlayerParty(playerId);

            // Check if player is in a party
            if (party == null) {
                player.sendMessage(Component.text("You are not in a party!", NamedTextColor.RED));
                return;
            }

            player.sendMessage(Component.text("▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬", NamedTextColor.AQUA));
            player.sendMessage(Component.text("Party Members (" + party.getMembers().size() + ")", NamedTextColor.GOLD, TextDecoration.BOLD));

            // A concurrent set gives no iteration order, so the leader need not be listed first.
            for (UUID memberId : party.getMembers()) {
                Optional<Player> optionalMember = server.getPlayer(memberId);
                if (optionalMember.isPresent()) {
                    Player member = optionalMember.get();
                    if (party.isOwner(memberId)) {
                        player.sendMessage(Component.text("● ", NamedTextColor.GOLD)
                                .append(Component.text(member.getUsername(), NamedTextColor.GOLD))
                                .append(Component.text(" [LEADER]", NamedTextColor.YELLOW)));
                    } else {
                        player.sendMessage(Component.text("● ", NamedTextColor.AQUA)
                                .append(Component.text(member.getUsername(), NamedTextColor.AQUA)));
                    }
                }
            }

            player.sendMessage(Component.text("▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬", NamedTextColor.AQUA));
        }

        /**
         * Sends every member, owner included, to the owner's current backend server, then
         * announces the warp. The announcement goes out as soon as the requests are started, not
         * after they succeed.
         */
        private void warpParty(Player player) {
            UUID playerId = player.getUniqueId();
            Party party = getPlayerParty(playerId);

            // Check if player is in a party
            if (party == null) {
                player.sendMessage(Component.text("You are not in a party!", NamedTextColor.RED));
                return;
            }

            if (!party.isOwner(playerId)) {
                player.sendMessage(Component.text("Only the party owner can warp the party!", NamedTextColor.RED));
                return;
            }

            // Get player's current server
            Optional<RegisteredServer> optionalServer = player.getCurrentServer()
                    .map(serverConnection -> serverConnection.getServer());

            // Empty when the owner is on the proxy but not yet connected to any backend server.
            if (optionalServer.isEmpty()) {
                player.sendMessage(Component.text("Failed to get your current server!", NamedTextColor.RED));
                return;
            }

            RegisteredServer targetServer = optionalServer.get();

            // Warp party to server
            party.warpToServer(targetServer);

            // Create a nicer warp message
            Component warpMessage = Component.text()
                    .append(Component.text("▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬", NamedTextColor.AQUA))
                    .append(Component.newline())
                    .append(Component.text("Party Warp", NamedTextColor.GOLD, TextDecoration.BOLD))
                    .append(Component.newline())
                    .append(Component.text("The party has been warped to ", NamedTextColor.YELLOW))
                    .append(Component.text(targetServer.getServerInfo().getName(), NamedTextColor.GREEN, TextDecoration.BOLD))
                    .append(Component.text("!", NamedTextColor.YELLOW))
                    .append(Component.newline())
                    .append(Component.text("▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬", NamedTextColor.AQUA))
                    .build();

            // Reaches every online member, including any whose move was refused.
            party.broadcastMessage(warpMessage);
        }

        /**
         * Flips the flag. A player with no entry starts from false, so their first /p chat turns
         * party chat on.
         */
        private void togglePartyChat(Player player) {
            UUID playerId = player.getUniqueId();

            // Check if player is in a party
            if (getPlayerParty(playerId) == null) {
                player.sendMessage(Component.text("You are not in a party!", NamedTextColor.RED));
                return;
            }

            boolean enabled = !partyChatToggle.getOrDefault(playerId, false);
            partyChatToggle.put(playerId, enabled);
            player.sendMessage(Component.text("Party chat is now " + (enabled ? "enabled!" : "disabled!"), enabled ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        }
    }

    // Utility method to get a player's party
    private Party getPlayerParty(UUID playerId) {
        // First check if player is an owner
        Party ownedParty = parties.get(playerId);
        // The parties map is keyed by owner UUID, so an owner is found in one lookup and an
        // ordinary member needs a scan over every party. The first match is returned, which relies
        // on each player being in at most one party; createParty, invitePlayer and acceptInvite
        // check this.
        if (ownedParty != null) {
            return ownedParty;
        }

        // If not, check all parties for membership
        for (Party party : parties.values()) {
            if (party.isMember(playerId)) {
                return party;
            }
        }

        // Every caller checks for null before using the result, and null means the player belongs
        // to no party.
        return null; // Player is not in any party
    }
}
