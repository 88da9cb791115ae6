package com.garridex.ostracking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sends tracking events as explicit broadcasts. Nothing is returned, so delivery is never
 * confirmed to the caller.
 */
public  class Analytics {

    public static void setCustomVariable(Context aContext, int aIndex, String aName, String aValue, int aScope) {
        Intent customVarIntent = getCustomVariableIntent(aIndex, aName, aValue);
        customVarIntent.putExtra("com.garridex.ostracking.EXTRA_VARIABLE_SCOPE", aScope);

        aContext.sendBroadcast(customVarIntent);
    }

    private static Intent getCustomVariableIntent(int aIndex, String aName, String aValue) {
        Intent intent = getTrackingIntent("com.garridex.ostracking.ACTION_SET_CUSTOM_VAR");
        intent.putExtra("com.garridex.ostracking.EXTRA_VARIABLE_INDEX", aIndex);
        intent.putExtra("com.garridex.ostracking.EXTRA_VARIABLE_NAME", aName);
        intent.putExtra("com.garridex.ostracking.EXTRA_VARIABLE_VALUE", aValue);

        return intent;
    }

    private static Intent getTrackingIntent(String aAction) {
        Intent intent = new Intent(aAction);
        // The explicit component means only this receiver class gets the broadcast. If either name
        // stops matching, events are dropped without an error.
        intent.setComponent(new ComponentName("com.garridex.ostracking", "com.garridex.ostracking.EventReceiver"));

        return intent;
    }

}
