/*
 * Pairs a camera flash mode string with a button drawable that shows one image when pressed and
 * another otherwise. GetFlashStateList builds the three modes once, in the order on, off, auto,
 * and caches them in a static list. Later calls return those same objects, built from the
 * resources of the first Context passed in.
 */
package com.cydeto.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.cydeto.R;

import java.util.ArrayList;

public class FlashState {

    private String m_FlashParam;

    public String getFlashParam() {
        return m_FlashParam;
    }

    private StateListDrawable m_StateListDrawable = new StateListDrawable();

    public StateListDrawable getStateListDrawable() {
        return m_StateListDrawable;
    }

    // Cache the flash states.
    private static ArrayList<FlashState> m_FlashStates = null;

    // Return the flash states in the order they're expected to be cycled through by the user.
    public static ArrayList<FlashState> GetFlashStateList(Context context) {
        // The list is built only once, so any later Context argument is ignored.
        if (m_FlashStates == null) {
            m_FlashStates = new ArrayList<>();

            m_FlashStates.add (new FlashState(context.getResources().getDrawable(R.drawable.device_access_flash_on), context.getResources().getDrawable(R.drawable.device_access_flash_on_tap), "on"));
            m_FlashStates.add(new FlashState(context.getResources().getDrawable(R.drawable.device_access_flash_off), context.getResources().getDrawable(R.drawable.device_access_flash_off_tap), "off"));
            m_FlashStates.add(new FlashState(context.getResources().getDrawable(R.drawable.device_access_flash_automatic), context.getResources().getDrawable(R.drawable.device_access_flash_automatic_tap), "auto"));

        }

        return m_FlashStates;
    }

    /**
     * Order matters, because StateListDrawable uses the first entry that matches. Pressed is
     * checked before focused, and the empty state set comes last to catch every other state.
     */
    public FlashState(Drawable normal, Drawable pressed,String param) {
        m_StateListDrawable.addState(new int[]{android.R.attr.state_pressed }, pressed);
        m_StateListDrawable.addState(new int[]{android.R.attr.state_focused }, normal);
        m_StateListDrawable.addState(new int[] {}, normal);

        this.m_FlashParam = param;

    }
}
