package com.rentarel.li;

import android.graphics.drawable.Drawable;

// Defines the structure of a media list card data item.
public final class MediaListAdapter {

    // Title of the media
    public String title;

    // Path of the media.
    public String path;

    // Icon to be displayed with the card.
    public Drawable icon;

}
