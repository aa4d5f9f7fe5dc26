package com.valrofen.tgv.lib;

/**
 * This class is intended to support the storing and retrieval of colour values
 * expressed in rgba format i.e. 8 bits of red followed by 8 bits of green, 8
 * bits of blue and 8 bits of alpha.
 */
public class TGVColourRgba {

    // member declarations
    private int colourRgba;

    /**
     * Constructor for rgba colour object, accepts a colour expressed as a 32
     * bit signed integer value
     * 
     * @param       colourRgba  colour in rgba signed integer format, opaque 
     *                          black equates to 0xff
     */
    public TGVColourRgba(int colourRgba) {
        // Stored as given with no masking, so any 32-bit value is a valid colour. Red sits in the
        // top byte, so opaque black is 0x000000ff, not 0xff000000.
        this.colourRgba = colourRgba;
    }

    /**
     * Constructor for rgba colour object
     * 
     * @param       red         red component of colour to be set, represented
     *                          as a 32-bit signed integer, however accepted in
     *                          the range 0->255
     * @param       green       green component of colour to be set, represented
     *                          as a 32-bit signed integer, however accepted in
     *                          the range 0->255
     * @param       blue        blue component of colour to be set, represented
     *                          as a 32-bit signed integer, however accepted in
     *                          the range 0->255
     * @param       alpha       alpha component of colour to be set, represented
     *                          as a 32-bit signed integer, however accepted in
     *                          the range 0->255
     */
    public TGVColourRgba(int red, int green, int blue, int alpha) {
        // Delegates to the packing setter, so out-of-range components are cut to their low byte
        // rather than rejected. For example, 256 becomes 0 and -1 becomes 255.
        setRgba(red, green, blue, alpha);
    }

    /**
     * Public method to determine rgba colour of object
     * 
     * @return          rgba colour in 32-bit signed integer format
     */
    public int getRgba() {
        // When red is 128 or more, the top bit is set and the returned int is negative; opaque
        // white 0xffffffff reads back as -1. The component getters use a sign-extending >> shift,
        // and the & 0xff after it removes the copied sign bits. For example, red 0xff shifted by
        // 24 gives 0xffffffff, and masking leaves 0xff.
        return colourRgba;
    }

    /**
     * Public method to set the rgba colour of object
     * 
     * @param       colourRgba  rgba colour of object, using 32-bit signed 
     *                          integer, where each byte represents an 
     *                          individual colour component, the least 
     *                          significant byte corresponding to the alpha
     *                          channel
     */
    public void setRgba(final int colourRgba) {
        // Replaces all four components at once. There is no validation, because every int is a
        // valid packed colour.
        this.colourRgba = colourRgba;
    }

    /**
     * Public method to set the rgba colour of an object
     * 
     * @param       red             red component of colour to be set, 
     *                              represented as a 32-bit signed integer,
     *                              however only least significant byte is
     *                              used, other values are masked out
     * @param       green           green component of colour to be set, 
     *                              represented as a 32-bit signed integer,
     *                              however only least significant byte is
     *                              used, other values are masked out
     * @param       blue            blue component of colour to be set, 
     *                              represented as a 32-bit signed integer,
     *                              however only least significant byte is
     *                              used, other values are masked out
     * @param       alpha           alpha component of colour to be set, 
     *                              represented as a 32-bit signed integer,
     *                              however only least significant byte is
     *                              used, other values are masked out
     */
    public void setRgba(final int red, final int green, final int blue, final int alpha) {
        // Each component is masked before shifting so a negative or oversized argument cannot
        // spill into the bytes above it. Without the mask, -1 as blue would set every bit from 8
        // to 31 and overwrite red and green. For example, red=255, green=0, blue=0, alpha=128
        // packs to 0xff000080.
        this.colourRgba = ((red & 0xff) << 24) |
                          ((green & 0xff) << 16) |
                          ((blue & 0xff) << 8) |
                          (alpha & 0xff);
    }

    /**
     * Public method to determine red component of colour object
     * 
     * @return          red component of colour object represented as a 32-bit
     *                  signed integer in the range 0->255
     */
    public int getRed() {
        // shift along by 24 bits so that red component sits at bottom byte
        return (colourRgba >> 24) & 0xff;
    }
    
    /**
     * Public method to set the red component of colour object
     * 
     * @param       red             red component of colour to be set, 
     *                              represented as a 32-bit signed integer,
     *                              however only least significant byte is
     *                              used, other values are masked out
     */
    public void setRed(int red) {
        // clear out any pre-existing red component in member variable and apply
        // new value, shifting so that it sits correctly in the byte
        colourRgba = (colourRgba & 0xffffff) | ((red & 0xff)<<24);
    }
    
    /**
     * Public method to determine green component of colour object
     * 
     * @return          green component of colour object represented as a 32-bit
     *                  signed integer in the range 0->255
     */
    public int getGreen() {
        // shift along by 16 bits so that green component sits at bottom byte
        return (colourRgba >> 16) & 0xff;
    }
    
    /**
     * Public method to set the green component of colour object
     * 
     * @param       green           green component of colour to be set, 
     *                              represented as a 32-bit signed integer,
     *                              however only least significant byte is
     *                              used, other values are masked out
     */
    public void setGreen(int green) {
        // clear out any pre-existing green component in member variable and 
        // apply new value, shifting so that it sits correctly in the byte
        colourRgba = (colourRgba & 0xff00ffff) | ((green & 0xff) << 16);
    }
    
    /**
     * Public method to determine blue component of colour object
     * 
     * @return          blue component of colour object represented as a 32-bit
     *                  signed integer in the range 0->255
     */
    public int getBlue() {
        // shift along by 8 bits so that blue component sits at bottom byte
        return (colourRgba >> 8) & 0xff;
    }
    
    /**
     * Public method to set the blue component of colour object
     *
     * @param       blue            blue component of colour to be set, 
     *                              represented as a 32-bit signed integer,
     *                              however only least significant byte is
     *                              used, other values are masked out
     */
    public void setBlue(int blue) {
        // clear out any pre-existing blue component in member variable  and
        // apply new value, shifting so that it sits correctly in the byte
        colourRgba = (colourRgba & 0xffff00ff) | ((blue & 0xff) << 8);
    }
    
    /**
     * Public method to determine alpha component of colour object
     *
     * @return          alpha component of colour object represented as a 
     *                  32-bit signed integer in the range 0->255
     */
    public int getAlpha() {
        // bottom most byte accessed no shifting required
        return (colourRgba) & 0xff;
    }
    
    /**
     * Public method to set the alpha component of colour object
     *
     * @param       alpha           alpha component of colour to be set, 
     *                              represented as a 32-bit signed integer,
     *                              however only least significant byte is
     *                              used, other values are masked out
     */
    public void setAlpha(int alpha) {
        // clear out any pre-existing alpha component in member variable and
        // apply new value, no shifting required as sits correctly in the byte
        colourRgba = (colourRgba & 0xffffff00) | (alpha & 0xff);
    }
    
}
