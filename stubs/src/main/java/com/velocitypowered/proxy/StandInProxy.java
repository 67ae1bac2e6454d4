// Stand-in for the Velocity proxy: it loads one plug-in and plays the host's part for it, with
// players, commands and chat read from standard input, one action a line:
//   join NAME SERVER | quit NAME | NAME /ALIAS ARGS... | /ALIAS ARGS... | NAME TEXT
package com.velocitypowered.proxy;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventHandler;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInProxy implements ProxyServer, CommandManager, EventManager, Scheduler {
    private final PrintStream out;
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    private final Map<Class<?>, List<EventHandler<Object>>> handlers = new HashMap<>();
    private final Map<String, RegisteredServer> servers = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSource console = new CommandSource() {
        @Override
        public void sendMessage(Component message) {
            print("[console] ", message);
        }
    };

    public StandInProxy(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        // Under exec:java, Maven's -q would set slf4j-simple's level for this JVM too.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        StandInProxy proxy = new StandInProxy(System.out);
        proxy.load(args[0]);
        proxy.run();
    }

    /** Creates the plug-in through Guice, registers its own @Subscribe methods and initializes it. */
    public Object load(String className) throws Exception {
        Class<?> pluginClass = Class.forName(className);
        String id = pluginClass.getAnnotation(Plugin.class).id();
        Object plugin = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ProxyServer.class).toInstance(StandInProxy.this);
                bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(Path.of("plugins", id));
            }
        }).getInstance(pluginClass);
        for (Method method : pluginClass.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                register(plugin, method.getParameterTypes()[0], event -> {
                    try {
                        method.invoke(plugin, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
        fire(new ProxyInitializeEvent());
        return plugin;
    }

    /** Handles the input lines and the scheduled tasks on this one thread until the input ends. */
    private void run() throws InterruptedException {
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(Optional.of(line));
                }
            } catch (Exception ignored) {
                // The input ends here as well.
            }
            lines.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = tasks.stream().mapToLong(task -> task.due).min().orElse(Long.MAX_VALUE);
            Optional<String> line = lines.poll(Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                if (line.isEmpty()) {
                    return;
                }
                handle(line.get());
            }
            runTasks(System.currentTimeMillis());
        }
    }

    /** Runs every scheduled task that is due by the given time; Long.MAX_VALUE runs them all now. */
    public void runTasks(long now) {
        // Tasks run only when runTasks is called, on the calling thread, unlike Velocity, whose
        // scheduler runs them on its own threads.
        for (Task task : List.copyOf(tasks)) {
            if (task.due <= now) {
                if (task.repeat > 0) {
                    task.due = System.currentTimeMillis() + task.repeat;
                } else {
                    tasks.remove(task);
                }
                task.runnable.run();
            }
        }
    }

    /** One input line: join NAME SERVER, quit NAME, NAME /ALIAS ARGS..., /ALIAS ARGS... or NAME TEXT. */
    public void handle(String line) {
        String[] words = line.split(" ");
        if (words[0].equals("join") && words.length == 3) {
            Player player = getPlayer(words[1]).orElseGet(() -> new StandInPlayer(words[1]));
            players.put(player.getUniqueId(), player);
            ((StandInPlayer) player).connect(servers.computeIfAbsent(words[2], name -> {
                ServerInfo info = new ServerInfo(name);
                return () -> info;
            }));
        } else if (words[0].equals("quit") && words.length == 2 && getPlayer(words[1]).isPresent()) {
            Player player = getPlayer(words[1]).get();
            fire(new DisconnectEvent(player));
            players.remove(player.getUniqueId());
        } else if (line.startsWith("/")) {
            runCommand(console, line);
        } else if (words.length > 1 && getPlayer(words[0]).isPresent()) {
            Player player = getPlayer(words[0]).get();
            String text = line.substring(words[0].length() + 1);
            if (text.startsWith("/")) {
                runCommand(player, text);
            } else {
                PlayerChatEvent event = fire(new PlayerChatEvent(player, text));
                if (event.getResult().isAllowed()) {
                    // An allowed message is printed here, where Velocity would pass it on to the
                    // player's backend server.
                    out.println("[chat] " + player.getUsername() + ": " + text);
                }
            }
        } else {
            out.println("[proxy] Not understood: " + line);
        }
    }

    private void runCommand(CommandSource source, String command) {
        String[] words = command.substring(1).split(" ");
        SimpleCommand target = commands.get(words[0]);
        if (target == null) {
            out.println("[proxy] Unknown command: /" + words[0]);
            return;
        }
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        target.execute(new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String[] arguments() {
                return arguments;
            }
        });
    }

    private <E> E fire(E event) {
        // Handlers run at once on the calling thread and the event itself is returned, unlike
        // Velocity, whose fire returns a CompletableFuture that completes after the handlers have
        // run.
        for (EventHandler<Object> handler : List.copyOf(handlers.getOrDefault(event.getClass(), List.of()))) {
            handler.execute(event);
        }
        return event;
    }

    private void print(String prefix, Component message) {
        out.println(prefix + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return players.values().stream().filter(player -> player.getUsername().equalsIgnoreCase(username)).findFirst();
    }

    @Override
    public void register(String alias, SimpleCommand command) {
        commands.put(alias, command);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> void register(Object plugin, Class<E> eventClass, EventHandler<E> handler) {
        handlers.computeIfAbsent(eventClass, key -> new ArrayList<>()).add((EventHandler<Object>) handler);
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new Task(runnable);
    }

    private class Task implements TaskBuilder {
        private final Runnable runnable;
        private long delay;
        private long repeat;
        private long due;

        Task(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public TaskBuilder delay(long time, TimeUnit unit) {
            delay = unit.toMillis(time);
            return this;
        }

        @Override
        public TaskBuilder repeat(long time, TimeUnit unit) {
            repeat = unit.toMillis(time);
            return this;
        }

        @Override
        public void schedule() {
            due = System.currentTimeMillis() + delay;
            tasks.add(this);
        }
    }

    private class StandInPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private RegisteredServer server;

        StandInPlayer(String name) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        }

        void connect(RegisteredServer target) {
            server = target;
            out.println("[proxy] " + name + " is on " + target.getServerInfo().getName());
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server).map(current -> () -> current);
        }

        @Override
        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
            // fireAndForget connects at once and fires no events, unlike Velocity, which connects
            // asynchronously and fires connection events such as ServerPreConnectEvent.
            return () -> connect(target);
        }

        @Override
        public void sendMessage(Component message) {
            print("[" + name + "] ", message);
        }
    }
}
