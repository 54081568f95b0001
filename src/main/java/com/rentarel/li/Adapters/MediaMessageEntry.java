/*
 * Plain data holder for one media entry: name, MIME type, description, timestamp and path, all
 * public and mutable.
 */
package com.rentarel.li.Adapters;

import java.util.Date;

public final class MediaMessageEntry {
    public String  name;
    public String mimeType;
    public String  description;

    public Date timestamp;
    public String  path;
}
