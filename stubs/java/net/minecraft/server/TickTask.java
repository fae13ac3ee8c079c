// Stand-in for Minecraft's TickTask (not on Maven Central): a task the server runs once it reaches the given tick.
package net.minecraft.server;

public record TickTask(int tick, Runnable runnable) implements Runnable {
    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
