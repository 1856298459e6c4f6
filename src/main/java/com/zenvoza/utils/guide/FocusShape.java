/*
 * Selects the outline GuideView cuts into its dim overlay: a circle or a rounded rectangle.
 */
package com.zenvoza.utils.guide;

/**
 * Shape of the clear hole a GuideView cuts around its focus view.
 */
public enum FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
