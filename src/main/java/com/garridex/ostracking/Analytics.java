/*
 * Sends tracking requests as explicit broadcasts to one receiver. Each public method builds its
 * intent through getTrackingIntent, which sets the action and the target component. It then adds
 * extras and broadcasts with the caller's context. A custom variable carries an index, name, value
 * and scope; an event carries a name, an attribute map and an optional extra bundle.
 */
package com.garridex.ostracking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public  class Analytics {

    public static void setCustomVariable(Context aContext, int aIndex, String aName, String aValue, int aScope) {
        Intent customVarIntent = getCustomVariableIntent(aIndex, aName, aValue);
        customVarIntent.putExtra("com.garridex.ostracking.EXTRA_VARIABLE_SCOPE", aScope);

        aContext.sendBroadcast(customVarIntent);
    }

    public static void trackGenericEvent(Context aContext, String aEventName, HashMap<String, String> aAttributes, Bundle aExtras) {
        Intent eventIntent = getTrackingIntent("com.garridex.ostracking.ACTION_TRACK_EVENT");
        eventIntent.putExtra("com.garridex.ostracking.EXTRA_EVENT_NAME", aEventName);
        eventIntent.putExtra("com.garridex.ostracking.EXTRA_EVENT_ATTRIBUTES", aAttributes);
        if (aExtras != null) {
            // putExtras merges after the event name and attributes are set, so a bundle key equal
            // to either extra key replaces it.
            eventIntent.putExtras(aExtras);
        }

        aContext.sendBroadcast(eventIntent);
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
        // Setting the component makes the intent explicit, so only the named receiver class in
        // that package gets the broadcast.
        intent.setComponent(new ComponentName("com.garridex.ostracking", "com.garridex.ostracking.EventReceiver"));

        return intent;
    }

}
