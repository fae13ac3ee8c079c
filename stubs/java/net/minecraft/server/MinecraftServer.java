// Stand-in for Minecraft's MinecraftServer (not on Maven Central): the integrated server: its levels, players, commands, ticks and task queue.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    private final Deque<Runnable> pendingTasks = new ArrayDeque<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Thread serverThread;
    private int tickCount;

    /** Creates the server on the calling thread, which becomes its server thread, and makes it the current server. */
    public MinecraftServer() {
        this.serverThread = Thread.currentThread();
        for (ResourceKey<Level> dimension : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dimension, new ServerLevel(dimension));
        }
        ServerLifecycleHooks.setCurrentServer(this);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(null, 4);
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Runs the task now on the server thread, else queues it. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tell(task);
        }
    }

    /** Always queues the task for the next runAllTasks(). */
    public void tell(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /** Runs queued tasks, in order, including those they queue; a TickTask waits until its tick is reached. */
    public void runAllTasks() {
        Deque<Runnable> waiting = new ArrayDeque<>();
        while (true) {
            Runnable task;
            synchronized (pendingTasks) {
                task = pendingTasks.poll();
            }
            if (task == null) {
                break;
            }
            // This stub runs later tasks past a TickTask that is not yet due. Minecraft stops at
            // the first such task, so everything queued behind it waits too.
            if (task instanceof TickTask tickTask && tickTask.getTick() > tickCount) {
                waiting.add(task);
            } else {
                task.run();
            }
        }
        synchronized (pendingTasks) {
            waiting.descendingIterator().forEachRemaining(pendingTasks::addFirst);
        }
    }

    /** One game tick: the tick counter advances, every player ticks, then the queued tasks run. */
    public void tickServer() {
        tickCount++;
        playerList.getPlayers().forEach(player -> player.tick());
        runAllTasks();
    }
}
