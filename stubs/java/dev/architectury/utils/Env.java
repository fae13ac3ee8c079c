// Stand-in for Architectury's Env (not on Maven Central): the logical side, client or server.
package dev.architectury.utils;

public enum Env {
    CLIENT, SERVER
}
