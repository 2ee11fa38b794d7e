/*
 * Receives a measured keyboard height and the orientation it was measured in.
 */
package com.fenritix.maunzi.maunzilab.util;

public interface KeyboardHeightListener {
    void onKeyboardHeightChanged(int height, int orientation);
}
