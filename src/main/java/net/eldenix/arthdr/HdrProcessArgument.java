/*
 * Serializable record of one HDR job: capture time, optional location, source and saved picture
 * paths, HDR and LDR output paths, rotation, a message and source or trial flags.
 */
package net.eldenix.arthdr;

import java.io.Serializable;

public class HdrProcessArgument implements Serializable {
    private static final long serialVersionUID = -4383046764737179823L;

    public long dateTaken;
    public String gpsProvider = null;
    public double longitude = 0, latitude = 0;
    public String originalPictures[];
    public String savedOriginalPictures[] = null;
    public String hdrPicture;
    public String ldrPicture;
    public int degree;
    public String message = null;
    public boolean fromFile = false;
    public boolean trial = false;
}
