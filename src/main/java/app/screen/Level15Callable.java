/*
 * Returns, when called, the cleared-game count that play data holds for level L15, by level
 * number; INSTANCE is the one shared stateless instance.
 */
package app.screen;

import app.level.Level;
import com.talderix.easysudokupro.core.App;

import java.util.concurrent.Callable;

public final class Level15Callable implements Callable {
    public static final Level15Callable INSTANCE = new Level15Callable();

    @Override
    public final Object call() throws InterruptedException {
        Level level = Level.L15;
        return App.getInstance().getPlayData().numberOfClearedGames(level.getLevelNo());
    }
}
