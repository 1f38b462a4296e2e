/*
 * Returns, when called, how many games the play data counts as cleared for level L12, by level
 * number; INSTANCE is a single shared stateless instance.
 */
package app.screen;

import app.level.Level;
import com.talderix.easysudokupro.core.App;

import java.util.concurrent.Callable;

public final class Level12Callable implements Callable {
    public static final Level12Callable INSTANCE = new Level12Callable();

    @Override
    public final Object call() throws InterruptedException {
        Level level = Level.L12;
        return App.getInstance().getPlayData().numberOfClearedGames(level.getLevelNo());
    }
}
