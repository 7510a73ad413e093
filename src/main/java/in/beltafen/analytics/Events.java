/*
 * Groups the string constants used for analytics and push handling. They cover the keys that
 * detect a WebEngage push, the Firebase push event names and intent extras, and the device type
 * sent to the backend.
 */
package in.beltafen.analytics;

public interface Events {

    interface WebEngage{
        String SOURCE="source";
        String WEBENGAGE="webengage";

        String EVENT_APP_START_MINTPRO="app_start_mintpro";
    }

    interface Firebase{
        String APP_OPEN_FROM_PUSH = "app_open_from_push";
        String EVENT_PUSH_RECEIVED="push_received";
        String EVENT_PUSH_OPEN="push_open";
        String META_DATA_TITLE="title";
        String META_DATA_BODY="body";
        String META_DATA_PUSH_HEADER = "push_header";
    }
    interface Turtlemint{
        String APP="app";
    }
}
