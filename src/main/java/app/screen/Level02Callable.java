/*
 * Returns, when called, the play data's count of cleared games for level L02, looked up by its
 * level number; INSTANCE is one shared stateless object.
 */
package app.screen;

import app.level.Level;
import com.talderix.easysudokupro.core.App;

import java.util.concurrent.Callable;

public final class Level02Callable implements Callable {
    public static final Level02Callable INSTANCE = new Level02Callable();

    @Override
    public final Object call() throws InterruptedException {
        Level level = Level.L02;
        return App.getInstance().getPlayData().numberOfClearedGames(level.getLevelNo());
    }
}
