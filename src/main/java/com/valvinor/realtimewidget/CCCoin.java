/*
 * Holds a coin's numeric id, display name, full name and image URL as a serializable record.
 */
package com.valvinor.realtimewidget;

import java.io.Serializable;

public class CCCoin implements Serializable {
    int id;   
    String dispName;
    String fullName;
    String imgURL;

    public CCCoin(int id, String displayName, String fullName, String imgURL) {
        this.id=id;
        this.dispName=displayName;
        this.fullName=fullName;
        this.imgURL=imgURL;
    }
}
