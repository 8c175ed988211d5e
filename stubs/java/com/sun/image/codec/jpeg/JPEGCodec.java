/*
 * Stand-in for the JPEG codec that the JDK no longer ships and no registry serves: only the
 * members that MedusaWriter.saveImage calls, handing the work on to javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
