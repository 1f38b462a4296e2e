/*
 * Returns, when called, how many cleared games play data records for level L14, using its level
 * number; INSTANCE is a shared stateless instance.
 */
package app.screen;

import app.level.Level;
import com.talderix.easysudokupro.core.App;

import java.util.concurrent.Callable;

public final class Level14Callable implements Callable {
    public static final Level14Callable INSTANCE = new Level14Callable();

    @Override
    public final Object call() throws InterruptedException {
        Level level = Level.L14;
        return App.getInstance().getPlayData().numberOfClearedGames(level.getLevelNo());
    }
}
