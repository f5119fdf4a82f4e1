/*
 * Small working replacement for the material colour-picker dialog library, which no registry here
 * serves: four 0-255 sliders (alpha, red, green, blue), a swatch of the colour and a select button.
 */
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {
    void onColorChosen(int color);
}
