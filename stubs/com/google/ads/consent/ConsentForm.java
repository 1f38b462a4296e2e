// Stand-in for the Google Consent SDK's consent form. It shows nothing: opened, it closes at once
// with the choice that shares no personal data (NON_PERSONALIZED), which is stored.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private boolean loaded;
    private boolean showing;
    private final Handler main = new Handler(Looper.getMainLooper());

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    public void load() {
        main.post(() -> {
            loaded = true;
            if (listener != null) listener.onConsentFormLoaded();
        });
    }

    public void show() {
        if (!loaded) {
            if (listener != null) main.post(() -> listener.onConsentFormError("Consent form is not ready to be displayed."));
            return;
        }
        showing = true;
        main.post(() -> {
            if (listener != null) listener.onConsentFormOpened();
            showing = false;
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            if (listener != null) listener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false);
        });
    }

    public boolean isShowing() {
        return showing;
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;

        /**
         * The privacy URL is ignored here, while the real form shows it as a link.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This option and the one below do nothing in this stub, while the real form offers only
         * the choices added this way.
         */
        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
