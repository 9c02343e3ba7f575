package com.alsavex.gallery.search.events;

/**
 * Posted when the gallery's tag search is cancelled.
 */
public class SearchCancelEvent {
}
