/*
 * Selection states of an icons frame, passed to IconsImageView.setSelectedImage.
 */
package com.cydeto.Icons;

public enum  ImageSelectedType {
    GIVE, SHOW, NONE;
}
