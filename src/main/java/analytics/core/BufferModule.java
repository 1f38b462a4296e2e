/*
 * Registers under the name "BufferModule" with a parent module. k does not call o directly: it
 * wraps a call to this module's o with the same frame in a y0_2 and passes that to e.
 */
package analytics.core;

public final class BufferModule extends com.flurry.sdk.k1_2 {
    public BufferModule(com.flurry.sdk.g1_2 parentModule) {
        super("BufferModule", parentModule);
    }

    @Override
    public final void k(final Frame frame) {
        e(new com.flurry.sdk.y0_2() {
            @Override
            public final void b() {
                BufferModule.this.o(frame);
            }
        });
    }
}
