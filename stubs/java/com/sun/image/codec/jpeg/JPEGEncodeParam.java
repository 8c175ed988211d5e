/*
 * Stand-in for the JPEG codec that the JDK no longer ships and no registry serves: the encoding
 * settings that MedusaWriter.saveImage sets.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

    protected float quality = 0.75f;

    /**
     * @param quality 0 (smallest file) to 1 (best image)
     * @param forceBaseline ignored: javax.imageio writes baseline JPEG
     */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }

    public float getQuality() {
        return quality;
    }
}
