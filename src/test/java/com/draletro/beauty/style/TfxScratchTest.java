package com.draletro.beauty.style;

import android.os.Environment;
import com.draletro.beauty.LaunchApp;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.EffectStorage;
import com.lemon.faceu.stubs.server.LoopbackServer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import java.util.Arrays;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TfxScratchTest {
    @BeforeClass public static void s() throws Exception { LoopbackServer.start(); }
    @Before public void b() throws Exception { ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); LaunchApp.registerCameras(); LaunchApp.waitForInitThread(); }

    @Test public void a() throws Exception { dump(); }
    @Test public void b2() throws Exception { dump(); }

    void dump() throws Exception {
        for (int i = 0; i < 30; i++) { shadowOf(getMainLooper()).idle(); Thread.sleep(100); }
        AppContext c = AppContext.getInstance();
        System.out.println("REQ " + LoopbackServer.getInstance().requests());
        for (String n : new String[]{"effect","filter","extra"}) {
            EffectStorage s = n.equals("effect") ? c.getEffectStorage() : n.equals("filter") ? c.getFilterStorage() : c.getExtraEffectStorage();
            for (long id : new long[]{101, 201, 500001}) {
                EffectInfo e = s.getById(id);
                System.out.println("DB " + n + " " + id + " " + (e == null ? null : e.getType() + " st=" + e.getStatus() + " lv=" + e.getLevel() + " p=" + e.getUnzipPath() + " name=" + e.getName()));
            }
        }
        System.out.println("GROUPS effect=" + c.getEffectGroupStorage().getAll().size() + " filter=" + c.getFilterGroupStorage().getAll().size() + " extra=" + c.getExtraGroupStorage().getAll().size());
        System.out.println("SEL28=" + c.getSettings().getString(28, "") + " mk=" + c.getAccount().getSettings().getString("user_makeups_select_id", ""));
    }
}
