/*
 * Returns, when called, how many games the play data records as cleared for level L01, looked up
 * by level number; INSTANCE is a shared stateless instance.
 */
package app.screen;

import app.level.Level;
import com.talderix.easysudokupro.core.App;

import java.util.concurrent.Callable;

public final class Level01Callable implements Callable {
    public static final Level01Callable INSTANCE = new Level01Callable();

    @Override
    public final Object call() throws InterruptedException {
        Level level = Level.L01;
        return App.getInstance().getPlayData().numberOfClearedGames(level.getLevelNo());
    }
}
