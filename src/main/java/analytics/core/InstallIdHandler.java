/*
 * Handles an AdType. When its value map is non-empty, it wraps the map and flag in an s2_2 payload
 * and sends an InstallIdFrame of kind 1 to c1_2.a().b. It then builds a copy of the map keyed by
 * each enum constant's name.
 */
package analytics.core;

import android.util.Base64;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class InstallIdHandler
        implements Handler2 {

    @Override
    public final void handle(Object obj) {
        AdType adType = (AdType) obj;
        boolean flag = adType.flag;
        Map<com.flurry.sdk.h_2, String> values = adType.values;
        // A null or empty map sends no frame, and the later loop then runs over an empty map.
        if (values != null && values.size() != 0) {
            com.flurry.sdk.s2_2 payload = new com.flurry.sdk.s2_2(values, flag);
            InstallIdFrame installIdFrame = new InstallIdFrame(payload, 1);
            com.flurry.sdk.c1_2.a().b(installIdFrame);
        }
        Map<com.flurry.sdk.h_2, String> allValues =
                adType.values != null ? adType.values : new HashMap<com.flurry.sdk.h_2, String>();
        HashMap<String, String> namedValues = new HashMap<>();
        for (Map.Entry<com.flurry.sdk.h_2, String> entry : allValues.entrySet()) {
            if (entry.getKey().equals(com.flurry.sdk.h_2.AndroidInstallationId)) {
                // The installation id is stored as Base64 and reported as upper-case hex
                byte[] bytes = Base64.decode(entry.getValue(), 2);
                StringBuilder sb = new StringBuilder(bytes.length * 2);
                char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
                for (byte value : bytes) {
                    sb.append(hexDigits[(byte) ((value & 0xf0) >> 4)]);
                    sb.append(hexDigits[(byte) (value & 0xf)]);
                }
                String hex = sb.toString().toUpperCase(Locale.getDefault());
                namedValues.put(entry.getKey().name(), hex);
                continue;
            }
            namedValues.put(entry.getKey().name(), entry.getValue());
        }
        com.flurry.sdk.w_2.a();
        Map<com.flurry.sdk.h_2, String> currentValues = adType.values;
        if (currentValues != null) {
            currentValues.toString();
        }
    }
}
