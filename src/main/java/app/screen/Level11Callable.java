/*
 * Returns, when called, the number of cleared games stored in play data for level L11, keyed by
 * level number; INSTANCE is the shared stateless instance.
 */
package app.screen;

import app.level.Level;
import com.talderix.easysudokupro.core.App;

import java.util.concurrent.Callable;

public final class Level11Callable implements Callable {
    public static final Level11Callable INSTANCE = new Level11Callable();

    @Override
    public final Object call() throws InterruptedException {
        Level level = Level.L11;
        return App.getInstance().getPlayData().numberOfClearedGames(level.getLevelNo());
    }
}
