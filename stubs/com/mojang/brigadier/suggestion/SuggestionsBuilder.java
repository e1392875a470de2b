/* Stand-in for Brigadier's suggestion builder. */
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder suggest(String text) { result.add(text); return this; }

    public CompletableFuture<Suggestions> buildFuture() {
        // Keeps insertion order and duplicates, where Brigadier sorts and deduplicates.
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result)));
    }
}
