/*
 * Queues string data as events and copies files into a per-app upload directory under the files
 * dir. When a session is active, a copied file is uploaded at once with that session's token. In
 * both cases the copy stays until PendingUploads.upload sees success.
 */
package com.lanviza.modules.extras;

import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.modules.upload.PendingUploads;
import com.lanviza.util.SessionModule;
import java.io.*;
import java.nio.file.*;

public class ExtrasModule extends SessionModule {
    static final int DATA = 38;
    private final SessionEnvironment env;

    public ExtrasModule(SessionEnvironment e) {
        env = e;
    }

    @Override
    public void addData(String data) {
        env.getEventQueue().addStringEvent(DATA, "data", data);
    }

    /** Waits for PendingUploads unless a session takes it now. */
    @Override
    public void addFile(File file) {
        File dir = new File(env.getFilesDir(), PendingUploads.DIR + env.getAppToken()),
                copy = new File(dir, file.getName());
        dir.mkdirs();
        try {
            // REPLACE_EXISTING means a later file with the same name overwrites a copy that is
            // still waiting. A failed copy or read drops the file without notice.
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (env.isSessionActive())
                PendingUploads.upload(
                        env.getEndpoint(), copy, env.getAppToken(), env.getSession().getToken());
        } catch (IOException ignored) {
        }
    }
}
