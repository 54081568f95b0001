package com.rentarel.li;

import java.util.Date;

// Data object for holding media messages information.
public final class MediaMessagesDatabaseFormat {

    // Sender of the media message
    public String sender;

    // File name of the media file.
    public String mediaFileName;

    // Defines the type of the file.
    public int mediaFileType;

    // Date of the media file
    public Date fileDate;

    // Date of the corresponding message
    public Date messageDate;

    // Set to true when the file is found to have been deleted. Default to false
    public Boolean deleted = false;

}
