/*
 * Returns, when called, the play data's cleared-game count for level L13, looked up by level
 * number; INSTANCE is one shared stateless instance.
 */
package app.screen;

import app.level.Level;
import com.talderix.easysudokupro.core.App;

import java.util.concurrent.Callable;

public final class Level13Callable implements Callable {
    public static final Level13Callable INSTANCE = new Level13Callable();

    @Override
    public final Object call() throws InterruptedException {
        Level level = Level.L13;
        return App.getInstance().getPlayData().numberOfClearedGames(level.getLevelNo());
    }
}
