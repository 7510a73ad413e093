/*
 * Holds a force-update response that Gson deserializes, and exposes the update flags, latest
 * version code and dialog texts through read-only getters.
 */
package in.beltafen.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseForceUpdate {

    /**
     * The flags are ints, not booleans; a key missing from the JSON leaves Gson's default of 0.
     */
    @SerializedName("isLastAppUpdate")
    @Expose
    private int isLastAppUpdate;
    @SerializedName("isForceUpdate")
    @Expose
    private int isForceUpdate;
    /**
     * The JSON key latestAppVersionCode maps to a field and getter spelled "lastest".
     */
    @SerializedName("latestAppVersionCode")
    @Expose
    private int lastestAppVersionCode;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("button")
    @Expose
    private String button;

    public int getIsLastAppUpdate() {
        return isLastAppUpdate;
    }

    public int getIsForceUpdate() {
        return isForceUpdate;
    }

    public int getLastestAppVersionCode() {
        return lastestAppVersionCode;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getButton() {
        return button;
    }

}
