/*
 * Two callbacks the tick fragments implement; updateTick triggers TickViewGCK's refresh.
 */
package com.valvinor.realtimewidget;

public interface Updatable {
    void updateTick();
    void updateSortOption();
}
