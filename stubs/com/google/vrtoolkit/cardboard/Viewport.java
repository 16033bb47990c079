// Stand-in for the Google Cardboard SDK's Viewport (a device SDK that no registry here serves):
// the screen area of a finished frame; nothing here reads it.
package com.google.vrtoolkit.cardboard;

public class Viewport {
}
