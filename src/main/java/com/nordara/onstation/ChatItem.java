/*
 * Base type for chat list entries, each tagged with one of the view-type constants: 1–4 for own
 * messages, 5–8 for received messages, and 9 for a date row.
 */
package com.nordara.onstation;

public abstract class ChatItem {

    // for chat
    public static final int TYPE_OWN_HEADER_FULL = 1;
    public static final int TYPE_OWN_HEADER_SERIES = 2;
    public static final int TYPE_OWN_MIDDLE = 3;
    public static final int TYPE_OWN_END = 4;

    public static final int TYPE_REC_HEADER_FULL = 5;
    public static final int TYPE_REC_HEADER_SERIES = 6;
    public static final int TYPE_REC_MIDDLE = 7;
    public static final int TYPE_REC_END = 8;
    public static final int TYPE_DATE = 9;

    /**
     * Being transient, the view type is left out of serialized state and must be set again after
     * deserialization.
     */
    private transient int viewType;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
