package com.belririx.rmb;

/**
 * The app's constants: the app's files name Constants unqualified, so this brings the common
 * constants (e.g. card_image_height, one_line_row_height) into the app package.
 */
public abstract class Constants extends net.dorrilin.common.Constants {
}
