// Stand-in for the Google Cardboard SDK's CardboardActivity (a device SDK that no registry here serves):
// a plain Activity that keeps its CardboardView and never reports a trigger by itself.
package com.google.vrtoolkit.cardboard;

import android.app.Activity;

public class CardboardActivity extends Activity {
    private CardboardView cardboardView;

    public void setCardboardView(CardboardView cardboardView) {
        this.cardboardView = cardboardView;
    }

    public void onCardboardTrigger() {
    }
}
