/*
 * Copies each list into a fresh array of the same length, so later changes to the lists don't
 * reach the result; the four arrays stay parallel only if the lists had equal sizes.
 */
package com.Syneza.Twain.Songs;

import java.util.List;

/**
 * The entries of a loaded playlist as the four parallel arrays that PlaylistExpander.expand takes.
 */
final class PlaylistLoadResult {
    final String[] urls;
    final String[] titles;
    final String[] descriptions;
    final String[] types;

    PlaylistLoadResult(List<String> urls, List<String> titles, List<String> descriptions, List<String> types) {
        this.urls = urls.toArray(new String[0]);
        this.titles = titles.toArray(new String[0]);
        this.descriptions = descriptions.toArray(new String[0]);
        this.types = types.toArray(new String[0]);
    }
}
