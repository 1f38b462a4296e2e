/*
 * Turns a non-null consent object into a ConsentFrame of kind 1 and passes it to c1_2.a().b. A
 * null consent is logged at level 2 and dropped.
 */
package analytics.core;

public final class ConsentHandler
        implements Handler2 {

    @Override
    public final void handle(Object obj) {
        // An argument of any other type fails this cast with ClassCastException.
        y3.Consent consent = (y3.Consent) obj;
        if (consent == null) {
            ConsoleLog.log(2, "ConsentFrame", "Consent is null, do not send the frame.");
            return;
        }
        com.flurry.sdk.l2_2 payload = new com.flurry.sdk.l2_2(false, null);
        ConsentFrame consentFrame = new ConsentFrame(payload, 1);
        com.flurry.sdk.c1_2.a().b(consentFrame);
    }
}
