/*
 * Creates worker threads named after the job they serve, with kind picking the name: 0 speech
 * state notifications, 1 settings sync, 2 session switch, 3 conversation list, and any other value
 * image I/O.
 */
package app.ui2;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) { this.kind = kind; }

    @Override
    public final Thread newThread(Runnable r) {
        switch (kind) {
            case 0: {
                Thread t = new Thread(r, "CysaRel-TtsStateNotify");
                // Daemon threads do not keep the JVM running, so a pending job on them never
                // blocks process exit.
                t.setDaemon(true);
                return t;
            }
            case 1: {
                Thread t = new Thread(r, "CysaRel-SettingsSync");
                t.setDaemon(true);
                return t;
            }
            case 2: {
                Thread t = new Thread(r, "CysaRel-SessionSwitch");
                t.setDaemon(true);
                return t;
            }
            case 3: {
                Thread t = new Thread(r, "CysaRel-ConvList");
                t.setDaemon(true);
                return t;
            }
            default: {
                Thread t = new Thread(r, "CysaRel-ImgIO");
                t.setDaemon(true);
                return t;
            }
            }
        }
}
