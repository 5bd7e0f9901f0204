/*
 * ParentFragment casts its host context to this type in onAttach to reach the shared PubNub client
 * and the title bar.
 */
package com.nordara.onstation.views;

import com.pubnub.api.PubNub;

/**
 * What a fragment may ask of the activity that hosts it.
 */
public interface ParentActivityImpl {

    PubNub getPubNub();

    void setTitle(String title);

    void setSubtitle(String subtitle);

    void enableBackButton(boolean enable);

    void backPress();
}
