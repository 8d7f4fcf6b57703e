package com.cydeto.Icons;

/**
 * Listener of a drop target. Both calls get the drag layer the icon belongs to, then the dragged
 * view.
 */
public interface IDropSpotEvents {
    void OnDrop(Object... params);

    void OnDragExit(Object... params);
}
