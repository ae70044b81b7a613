package com.zennelio.miya.adapter;

/** Holder of the listener a choice list reports the chosen row to. */
public final class ListenerHolder {
    private ListenerHolder() {
    }

    public interface OnGroupSelectListener {
        void onItemClick(int position);
    }
}
