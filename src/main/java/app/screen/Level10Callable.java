/*
 * Returns, when called, how many cleared games the play data holds for level L10, found by level
 * number; INSTANCE is a shared stateless instance.
 */
package app.screen;

import app.level.Level;
import com.talderix.easysudokupro.core.App;

import java.util.concurrent.Callable;

public final class Level10Callable implements Callable {
    public static final Level10Callable INSTANCE = new Level10Callable();

    @Override
    public final Object call() throws InterruptedException {
        Level level = Level.L10;
        return App.getInstance().getPlayData().numberOfClearedGames(level.getLevelNo());
    }
}
