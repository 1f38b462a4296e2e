/*
 * Payload that adds one string to the parent's JSON. The constructor turns a null value into an
 * empty string, and a() puts the value under a key chosen by kind only when the value is
 * non-empty.
 */
package analytics.core;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoFrame extends com.flurry.sdk.w2_2 {
    public final int kind;
    public final String value;

    public UserInfoFrame(String value, int kind) {
        this.kind = kind;
        this.value = value == null ? "" : value;
    }

    // kind 0 carries the time zone, any other kind the user id
    @Override
    public final JSONObject a() throws JSONException {
        switch (kind) {
            case 0: {
                // With an empty value, as in new UserInfoFrame(null, 0), the parent's JSON is
                // returned unchanged.
                JSONObject json = super.a();
                if (!TextUtils.isEmpty(this.value)) {
                    json.put("fl.timezone.value", this.value);
                }
                return json;
            }
            default: {
                JSONObject json = super.a();
                if (!TextUtils.isEmpty(this.value)) {
                    json.put("fl.demo.userid", this.value);
                }
                return json;
            }
        }
    }
}
