/*
 * Runs the party plug-in end to end by feeding StandInProxy text lines and matching the lines it
 * prints back. JUnit builds a new test instance for each test method, so every test gets a fresh
 * proxy, plug-in and buffer, starting with Alice and Bob on lobby and Carol on hub. run and
 * runTasks both empty the shared buffer first, so each assertion sees only what one batch of lines
 * or one task sweep printed. assertSays checks substrings, not whole lines or their order, so
 * extra output never fails a test unless the test also checks that something is absent or counts
 * the lines.
 */
package com.example.velocityparty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.proxy.StandInProxy;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the plug-in as the stand-in proxy loads it, with the proxy's input lines. */
class VelocityPartyPluginTest {
    /**
     * Receives everything the proxy prints; writing and reading both use UTF-8 so symbols such as
     * ▬ and ✦ compare intact.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInProxy proxy = new StandInProxy(new PrintStream(output, true, UTF_8));
    private Object plugin;

    @BeforeEach
    void load() throws Exception {
        // load returns the instance Guice built; it is kept so the expiry test can reach the
        // plug-in's private invite map by reflection.
        plugin = proxy.load(VelocityPartyPlugin.class.getName());
        run("join Alice lobby", "join Bob lobby", "join Carol hub");
    }

    private String run(String... lines) {
        // Reset first so the returned text holds only output caused by these lines, not by earlier
        // setup.
        output.reset();
        for (String line : lines) {
            proxy.handle(line);
        }
        return output.toString(UTF_8);
    }

    /** Runs every scheduled task at once, as if its delay had passed. */
    private String runTasks() {
        output.reset();
        // Long.MAX_VALUE makes every task due whatever its delay; a repeating task is rescheduled
        // rather than removed, so it fires again on the next call.
        proxy.runTasks(Long.MAX_VALUE);
        return output.toString(UTF_8);
    }

    private static void assertSays(String output, String... expected) {
        for (String line : expected) {
            // contains matches anywhere in the text, so a fragment such as "✦ Bob has joined the
            // party!" passes even when the printed line begins with other text.
            assertTrue(output.contains(line), "expected «" + line + "» in:\n" + output);
        }
    }

    /** Alice owns a party that Bob has joined. */
    private void aliceAndBob() {
        run("Alice /p create", "Alice /p invite Bob", "Bob /p accept");
    }

    @Test
    void loadRegistersCommandsAndHelpAnswersNoOrUnknownSubcommand() {
        // With no subcommand the help list is printed; an unknown subcommand such as dance falls
        // back to the same header.
        assertSays(run("Alice /p"), "[Alice] ----- Party Commands -----", "[Alice] /p warp - Warp your party");
        assertSays(run("Alice /p dance"), "[Alice] ----- Party Commands -----");
        // /pc is registered as its own command, and it needs a party before it looks at the
        // message.
        assertSays(run("Alice /pc hi"), "[Alice] You are not in a party!");
        // A line without a slash is chat; with no party chat toggled the event stays allowed and
        // the proxy prints it under [chat].
        assertSays(run("Alice hello"), "[chat] Alice: hello");
    }

    @Test
    void createAndList() {
        assertSays(run("Alice /p create"), "[Alice] You have created a new party!");
        assertSays(run("Alice /p create"), "[Alice] You are already in a party! Leave it first.");
        run("Alice /p invite Bob", "Bob /p accept");
        // The list shows the member count and marks the owner with [LEADER].
        assertSays(run("Bob /p list"), "[Bob] Party Members (2)", "[Bob] ● Alice [LEADER]", "[Bob] ● Bob");
        assertSays(run("Carol /p list"), "[Carol] You are not in a party!");
    }

    @Test
    void inviteRemindsAndAcceptJoins() {
        run("Alice /p create");
        // Bob's notice comes as several lines, a ▬ banner among them, so its parts are matched one
        // at a time.
        assertSays(run("Alice /p invite Bob"), "[Alice] You invited Bob to your party!",
                "[Bob] ▬", "Alice has invited you to join their party!", "[ACCEPT]   [DECLINE]");
        // Running all tasks at once fires the reminder without waiting; the accept that follows
        // shows the invite is still pending.
        assertSays(runTasks(), "[Bob] This party invite will expire in 30 seconds.");
        assertSays(run("Bob /p accept"), "[Alice] ▬", "✦ Bob has joined the party!");
        assertSays(run("Bob /p accept"), "[Bob] You don't have any pending party invites!");
        // Carol creates her own party after being invited, so her accept is refused and Alice's
        // party stays at two members.
        run("Alice /p invite Carol", "Carol /p create");
        assertSays(run("Carol /p accept"), "[Carol] You are already in a party! Leave it first.");
        assertSays(run("Alice /p list"), "[Alice] Party Members (2)");
    }

    @Test
    void declineTellsBoth() {
        run("Alice /p create", "Alice /p invite Bob");
        assertSays(run("Bob /p decline"), "[Bob] You declined the party invite.", "[Alice] Bob declined your party invite.");
        assertSays(run("Bob /p decline"), "[Bob] You don't have any pending party invites!");
        String swept = runTasks();
        // A declined invite must leave nothing for the scheduled tasks to report as expiring.
        assertFalse(swept.contains("expire"), swept);
    }

    @Test
    void memberLeavesAndOwnerLeavingDisbands() {
        aliceAndBob();
        assertSays(run("Bob /p leave"), "[Bob] You left the party!", "[Alice] Bob has left the party!");
        assertSays(run("Bob /p leave"), "[Bob] You are not in a party!");
        run("Alice /p invite Bob", "Bob /p accept");
        // When the owner leaves, every member is told the party is disbanded.
        assertSays(run("Alice /p leave"), "[Bob] The party has been disbanded because the owner left!",
                "[Alice] You disbanded your party!");
        // Bob's earlier invite was used when he accepted, so nothing is left to accept after the
        // disband.
        assertSays(run("Bob /p accept"), "[Bob] You don't have any pending party invites!");
        assertSays(run("Alice /p list"), "[Alice] You are not in a party!");
    }

    @Test
    void kickRemovesMember() {
        aliceAndBob();
        // The checks run in this order: only the owner may kick, the owner may not kick himself,
        // and the target must be a member.
        assertSays(run("Bob /p kick Alice"), "[Bob] Only the party owner can kick players!");
        assertSays(run("Alice /p kick Alice"), "[Alice] You cannot kick yourself! Use /p leave instead.");
        assertSays(run("Alice /p kick Carol"), "[Alice] Carol is not in your party!");
        String kicked = run("Alice /p kick Bob");
        assertSays(kicked, "[Alice] You kicked Bob from the party!", "[Bob] You were kicked from the party!",
                "[Alice] Bob was kicked from the party!");
        // Bob gets only his own wording; no line addressed to him reads "Bob was kicked".
        assertFalse(kicked.contains("[Bob] Bob was kicked"), kicked);
        assertSays(run("Bob /p list"), "[Bob] You are not in a party!");
    }

    @Test
    void warpMovesEachMemberToTheOwnersServer() {
        aliceAndBob();
        // Moving Alice to survival makes it the owner's server, which warp targets.
        run("join Alice survival");
        assertSays(run("Bob /p warp"), "[Bob] Only the party owner can warp the party!");
        // Each member is connected through createConnectionRequest, which the proxy reports as
        // "[proxy] NAME is on SERVER"; Alice is moved too, although she is already there.
        assertSays(run("Alice /p warp"), "[proxy] Bob is on survival", "[proxy] Alice is on survival",
                "[Bob] ▬", "The party has been warped to survival!");
        assertSays(run("Carol /p warp"), "[Carol] You are not in a party!");
    }

    @Test
    void partyChatCommand() {
        aliceAndBob();
        assertSays(run("Bob /pc hello there"), "[Alice] [PartyChat] Bob: hello there", "[Bob] [PartyChat] Bob: hello there");
        assertSays(run("Bob /pc"), "[Bob] Usage: /pc <message>");
        assertSays(run("Carol /pc"), "[Carol] You are not in a party!");
        // A line that starts with a slash runs as the console, and both commands refuse a source
        // that is not a player.
        assertSays(run("/pc hi"), "[console] This command can only be used by players!");
        assertSays(run("/p list"), "[console] This command can only be used by players!");
    }

    @Test
    void toggledPartyChatReachesEachMemberOnceInsteadOfGlobalChat() {
        // Toggling is refused before any party exists.
        assertSays(run("Carol /p chat"), "[Carol] You are not in a party!");
        aliceAndBob();
        assertSays(run("Bob /p chat"), "[Bob] Party chat is now enabled!");
        String chat = run("Bob hi");
        assertSays(chat, "[Alice] [PartyChat] Bob: hi", "[Bob] [PartyChat] Bob: hi");
        // Exactly two lines, one for each member and no [chat] line: the chat event was denied and
        // each member got the message once.
        assertEquals(2, chat.lines().count(), chat);
        assertSays(run("Bob /p chat"), "[Bob] Party chat is now disabled!");
        // Once the toggle is off, the same text goes back to global chat and nothing else is
        // printed.
        assertEquals("[chat] Bob: hi", run("Bob hi").strip());
    }

    @Test
    void quittingMemberLeavesAndQuittingOwnerDisbands() {
        aliceAndBob();
        // quit fires DisconnectEvent before the proxy drops the player, and the plug-in reports a
        // member's quit as leaving.
        assertSays(run("quit Bob"), "[Alice] Bob has left the party (disconnected)!");
        // Bob must join again because quit removed him from the proxy's player list, and invite
        // looks players up there.
        run("join Bob lobby", "Alice /p invite Bob", "Bob /p accept");
        assertSays(run("quit Alice"), "[Bob] The party has been disbanded because the owner disconnected!");
        assertSays(run("Bob /p list"), "[Bob] You are not in a party!");
    }

    @Test
    @SuppressWarnings("unchecked")
    void sweepExpiresOldInvitesAndTellsBoth() throws Exception {
        run("Alice /p create", "Alice /p invite Bob");
        // Reads the plug-in's private inviteTimestamps map and moves each stored time 61 000 ms
        // back: a time t becomes t − 61000, so the next sweep sees the invite as over a minute old
        // without any waiting.
        Field field = VelocityPartyPlugin.class.getDeclaredField("inviteTimestamps");
        field.setAccessible(true);
        Map<UUID, Long> inviteTimestamps = (Map<UUID, Long>) field.get(plugin);
        inviteTimestamps.replaceAll((invited, time) -> time - 61_000);
        String swept = runTasks();
        assertSays(swept, "[Bob] Your party invite has expired.", "[Alice] Your party invite to Bob has expired.");
        // In the same sweep an expired invite gets the expiry notices, not the 30-second reminder.
        assertFalse(swept.contains("expire in 30 seconds"), swept);
        assertSays(run("Bob /p accept"), "[Bob] You don't have any pending party invites!");
    }

    @Test
    void inviteRules() {
        // Without a party of his own, Alice's invite is refused.
        assertSays(run("Alice /p invite Bob"), "[Alice] You need to create a party first with /p create");
        run("Alice /p create", "Carol /p create");
        // A missing player name gives the usage line, for invite and kick alike.
        assertSays(run("Alice /p invite"), "[Alice] Usage: /p invite <player>");
        assertSays(run("Alice /p kick"), "[Alice] Usage: /p kick <player>");
        // Dave never joined the proxy, so the name lookup fails for both commands.
        assertSays(run("Alice /p invite Dave"), "[Alice] Player not found!");
        assertSays(run("Alice /p kick Dave"), "[Alice] Player not found!");
        assertSays(run("Alice /p invite Carol"), "[Alice] Carol is already in a party!");
        run("Alice /p invite Bob");
        // While Alice's invite to Bob is pending, Carol's invite to him is refused: a player holds
        // one pending invite at most.
        assertSays(run("Carol /p invite Bob"), "[Carol] Bob already has a pending party invite!");
        run("Bob /p accept");
        // After accepting, Bob is a member, not the owner, so he may not invite.
        assertSays(run("Bob /p invite Carol"), "[Bob] Only the party owner can invite players!");
    }
}
