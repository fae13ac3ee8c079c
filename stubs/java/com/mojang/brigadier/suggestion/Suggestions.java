// Stand-in for Mojang's Brigadier Suggestions (not on Maven Central): the completions offered for a typed line.
package com.mojang.brigadier.suggestion;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(0, List.of());
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** Where the replaced text starts in the line. */
    public int getStart() {
        return start;
    }

    public List<String> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    /** All the given suggestions, without duplicates, sorted ignoring case. */
    public static Suggestions merge(int start, Collection<Suggestions> all) {
        TreeSet<String> texts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        all.forEach(suggestions -> texts.addAll(suggestions.list));
        return new Suggestions(start, List.copyOf(texts));
    }
}
