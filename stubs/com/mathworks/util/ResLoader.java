/*
 * Stand-in for the host maker's resource loader, written for this project: it can't be had.
 */
package com.mathworks.util;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/** Loads resources that lie beside a class's package on the class path. */
public class ResLoader {
    private final Class owner;

    public ResLoader(Class owner) {
        this.owner = owner;
    }

    /** The image at path, relative to the owner's package, or null when there is none. */
    public Image loadImage(String path) {
        URL url = owner.getResource(path);
        try {
            return url == null ? null : ImageIO.read(url);
        } catch (IOException e) {
            return null;
        }
    }
}
