package com.cydeto.Icons;

/**
 * Something a drag can start from. DragController hands it to its DragListener and to the drop
 * target that takes the drop.
 */
public interface DragSource {
}
