/*
 * Copies or deletes a file located by an AppCredentials, with appId as the parent path and
 * appSignature as the child name. It also acts as a Provider that creates ProviderImpl objects,
 * and its int constructor argument is ignored.
 */
package analytics.core;

import ads.mediation.AppCredentials;
import e7.ProviderImpl;
import f7.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public final class FileCopier implements Provider {

    public static FileCopier instance = null;

    public FileCopier(int kind) {
    }

    public static boolean deleteFile(AppCredentials cachedSignature) {
        return new File(cachedSignature.appId, cachedSignature.appSignature).delete();
    }

    public static boolean copyFile(AppCredentials appCredentials, AppCredentials previousFile) {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            File sourceFile = new File(appCredentials.appId, appCredentials.appSignature);
            File file = new File(previousFile.appId, previousFile.appSignature);
            // The target's directories are created and any existing target is removed before the
            // channels open, so the copy starts on a fresh file.
            file.getParentFile().mkdirs();
            file.delete();
            inputChannel = new FileInputStream(sourceFile).getChannel();
            outputChannel = new FileOutputStream(file).getChannel();
            outputChannel.transferFrom(inputChannel, 0L, inputChannel.size());
            return true;
        } catch (Exception e) {
            e.getMessage();
            return false;
        } finally {
            com.flurry.sdk.v0_2.e(inputChannel);
            com.flurry.sdk.v0_2.e(outputChannel);
        }
    }

    @Override
    public Object createInstance() {
        return new ProviderImpl();
    }
}
